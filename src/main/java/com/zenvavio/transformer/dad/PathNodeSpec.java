/*
 * Holds one node specification: a spec type, an optional context name and context position
 * specifier, and a path literal, all stored as XML attributes through the descriptor list. At
 * design time, buildDesignTime checks the spec against its enclosing NamedActionSet. It then
 * resolves the spec into two PathSpecifications, one for the NAS and a copy resolved for the
 * referee, and records problems on the path literal and a display path. At run time, makeRunTime
 * binds the referee spec's absolute parts to NAS parameter indexes, which rgetMomPath then uses.
 * buildDesignTime must run before makeRunTime or rgetMomPath, because only it sets
 * d_pathSpecInReferee.
 */
package com.zenvavio.transformer.dad;

import com.zenvavio.transformer.configfiles.ConfigDecodable;
import com.zenvavio.transformer.configfiles.ConfigDecodableDecoder;
import com.zenvavio.transformer.configfiles.ConfigFileStructureException;
import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.configfiles.ConfigUpdater;
import com.zenvavio.transformer.configfiles.DescriptorsContainer;
import com.zenvavio.transformer.configfiles.OrderedXMLFieldDescriptors;
import com.zenvavio.transformer.configfiles.SmartReference;
import com.zenvavio.transformer.configfiles.XMLFieldDescriptor;
import com.zenvavio.transformer.dad.simpletypes.Literal;
import com.zenvavio.transformer.dad.simpletypes.NodeSpecType;
import com.zenvavio.transformer.dad.simpletypes.Path;
import com.zenvavio.transformer.dad.simpletypes.PathParsedStringStructure;
import com.zenvavio.transformer.mom.AbstractMomPath;
import com.zenvavio.transformer.tbeans.propertyeditors.MappingNodeSpecEditor;
import com.zenvavio.transformer.util.LazyList;
import com.zenvavio.transformer.util.TransformerTruncatablePathString;
import com.zenvavio.truncation.Truncatable;
import com.zenvavio.validation.StringValidation;
import com.zenvavio.validation.ValidatedValue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class PathNodeSpec extends ConfigObject {
    private NodeSpecType _specType;
    private String _contextName;
    private String _contextPosnSpec;
    /**
     * Path literal. For FROM_DATA and TO_DATA specs made by newPathNodeSpec, it holds the path
     * left after the context part is split off into the context fields.
     */
    private com.zenvavio.transformer.dad.simpletypes.Literal _pathString;

    public NodeSpecType getSpecType() {
        return _specType;
    }

    /**
     * Each setter captures the old value, stores the new one, then fires a change notification
     * with index -1 and the given originator, which may be null as in newPathNodeSpec.
     */
    public void setSpecType(NodeSpecType aValue, ConfigUpdater originator) {
        NodeSpecType existing = getSpecType();
        _specType = aValue;
        fireChangedNotification("specType", -1, existing, aValue, originator);
    }

    public String getContextName() {
        return _contextName;
    }

    public void setContextName(String aValue, ConfigUpdater originator) {
        String existing = getContextName();
        _contextName = aValue;
        fireChangedNotification("contextName", -1, existing, aValue, originator);
    }
    public String getContextPosnSpec() {
        return _contextPosnSpec;
    }

    public void setContextPosnSpec(String aValue, ConfigUpdater originator) {
        String existing = getContextPosnSpec();
        _contextPosnSpec = aValue;
        fireChangedNotification("contextPosnSpec", -1, existing, aValue, originator);
    }

    public com.zenvavio.transformer.dad.simpletypes.Literal getPathString() {
        return _pathString;
    }

    public void setPathString(com.zenvavio.transformer.dad.simpletypes.Literal aValue, ConfigUpdater originator) {
        com.zenvavio.transformer.dad.simpletypes.Literal existing = getPathString();
        _pathString = aValue;
        fireChangedNotification("pathString", -1, existing, aValue, originator);
    }

    /**
     * Clears only the four persisted fields; the d_ design-time fields are left as they are.
     */
    public void init() {
        _specType = null;
        _contextName = null;
        _contextPosnSpec = null;
        _pathString = null;
    }

    /**
     * Runs the superclass step first, then finishes construction against this class's local
     * descriptors, passing false.
     */
    protected void endConstructionImpl(ConfigDecodableDecoder decoder, ConfigDecodable parent) throws ConfigFileStructureException {
        super.endConstructionImpl(decoder, parent);
        ConfigObject.endConstruction(PathNodeSpecDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptors(), PathNodeSpecDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptorsOffset(), false, this);
    }

    /**
     * Holder idiom: the descriptor container is built only when this nested class is first
     * touched, which happens on the first call that needs descriptors.
     */
    private static class PathNodeSpecDescriptorsHolder {
        private static final DescriptorsContainer DESCRIPTORS_CONTAINER = new DescriptorsContainer(PathNodeSpec.class, null, PathNodeSpec.makePathNodeSpecDescriptors(), null);
    }

    /**
     * Order matters for the ordered descriptors. specType and pathString are required (min 1, max
     * 1), and the two context strings are optional (min 0). All four are written as attributes.
     */
    private static Collection<XMLFieldDescriptor> makePathNodeSpecDescriptors() {
        List<XMLFieldDescriptor> l = new ArrayList<XMLFieldDescriptor>();
        l.add(new XMLFieldDescriptor("specType", "tmd:NodeSpecType", XMLFieldDescriptor.ATTRIBUTE_REP, 1, 1));
        l.add(new XMLFieldDescriptor("contextName", "xs:string", XMLFieldDescriptor.ATTRIBUTE_REP, 0, 1));
        l.add(new XMLFieldDescriptor("contextPosnSpec", "xs:string", XMLFieldDescriptor.ATTRIBUTE_REP, 0, 1));
        l.add(new XMLFieldDescriptor("pathString", "tmd:Literal", XMLFieldDescriptor.ATTRIBUTE_REP, 1, 1));
        return l;
    }

    protected static OrderedXMLFieldDescriptors getPathNodeSpecDescriptors() {
        return PathNodeSpecDescriptorsHolder.DESCRIPTORS_CONTAINER.getDescriptors();
    }

    protected OrderedXMLFieldDescriptors getDescriptors() {
        return getPathNodeSpecDescriptors();
    }

    /**
     * Returns the superclass's simple values plus specType and pathString when they are non-null;
     * the context fields are plain Strings and are not included. An empty result gives the shared
     * EMPTY_SIMPLE_ARRAY. A LazyList that is already a ValidatedValue[] is returned directly, and
     * any other form is copied element by element.
     */
    protected ValidatedValue[] getFieldValuesOfTypeSimple() {
        Object list = super.getFieldValuesOfTypeSimple();
        if (_specType != null) {
            list = LazyList.add(list, _specType);
        }
        if (_pathString != null) {
            list = LazyList.add(list, _pathString);
        }
        int size = LazyList.size(list);
        if (size == 0) return EMPTY_SIMPLE_ARRAY;
        if (list instanceof ValidatedValue[]) return (ValidatedValue[]) list;
        ValidatedValue[] result = new ValidatedValue[size];
        for (int i = 0; i < size; i++) result[i] = (ValidatedValue) LazyList.get(list, i);
        return result;
    }


    /**
     * Only BOUND_VAR specs are changed: the whole path string is parsed and its first node fills
     * the context fields, while the path string itself stays as it is. Both _specType and
     * _pathString must be set before this is called.
     */
    public void applyDefaults() {
        if (  _specType.equals(NodeSpecType.BOUND_VAR ) ){
            String ps = _pathString.toString();
            PathParsedStringStructure ppss = new PathParsedStringStructure(ps);
            setContextFields(ppss);
        }
    }

    /**
     * Create a new instance with the given spec type and path string.
     */
    static public PathNodeSpec newPathNodeSpec(NodeSpecType type,String pathString){
        // For FROM_DATA and TO_DATA with a specified path, the stored path is the value returned
        // by shiftLeft, and the same parsed structure then supplies the context fields. Other
        // types, and unspecified paths, are stored unchanged. applyDefaults runs last, so a
        // BOUND_VAR spec gets its context fields from the full path.
        PathNodeSpec pathNodeSpec = new PathNodeSpec();
        pathNodeSpec.setSpecType(type,null);
        String path = pathString;
        if ( StringValidation.isSpecified(pathString) ){
            switch ( type.asInt() ) {

                case NodeSpecType.FROM_DATA:
                case NodeSpecType.TO_DATA:
                    PathParsedStringStructure ppss = new PathParsedStringStructure(path);
                    path = ppss.shiftLeft();
                    pathNodeSpec.setContextFields(ppss);
                    break;
            }
        }
        pathNodeSpec.setPathString( new Literal(path), null);
        pathNodeSpec.applyDefaults();
        return pathNodeSpec;
    }
    /**
     * Take the context name and position specifier from a PPSS and store them in this spec.
     */
    private void setContextFields(PathParsedStringStructure ppss) {
        // Writes the fields directly, so no change notification is fired. With no nodes, the whole
        // string becomes the context name and the position spec is left untouched. A lone node-set
        // node gives "[]", a lone repeat-count node gives "[#]", and anything else takes the first
        // node's own position specifier.
        if ( ppss.getNodeCount() == 0 ) {
             _contextName = ppss.toString(); // dad only
        } else {
            _contextName = ppss.getNodeName(0);
            if ( ppss.getNodeCount() == 1 && ppss.isNodeSet() ){
                _contextPosnSpec = "[]";
            } else if ( ppss.getNodeCount() == 1 && ppss.isRepeatCount() ) {
                _contextPosnSpec = "[#]";
            } else {
                _contextPosnSpec = ppss.getPositionSpecifier(0);
            }
        }
    }

    /**
     * Design-time state: -1 means not built, set by unbuildDesignTime.
     */
    int d_nsType;
    /**
     * When true, and a resolver is given, makePathStringInNAS rewrites the path into scope form
     * with "[1]" and "[]" specifiers.
     */
    boolean d_isScopePath;
    Path d_displayPath;
    PathSpecification d_pathSpecInNAS;
    PathSpecification d_pathSpecInReferee;

    /**
     * Return the assigned NodeSpecType as an int. Not valid before buildDesignTime().
     */
    public int dgetNodeSpecTypeAsInt() {
        return d_nsType;
    }

    /**
     * Not valid before buildDesignTime().
     */
    public PathSpecification dgetPathSpecificationInReferee() {
        return d_pathSpecInReferee;
    }

    public PathSpecification dgetPathSpecificationInNAS() {
        return d_pathSpecInNAS;
    }

    /**
     * Not valid before buildDesignTime().
     */
    public Path dgetPathInNAS() {
        // Returns null when no NAS specification was made, for example when the path string was
        // unusable during the build.
        return d_pathSpecInNAS == null ? null : d_pathSpecInNAS._path;
    }

    public Path dgetDisplayPath() {
        return d_displayPath;
    }

    /**
     * Resets design-time results; d_isScopePath is not touched here.
     */
    protected void unbuildDesignTime() {
        d_nsType = -1;
        d_displayPath = null;
        d_pathSpecInNAS = null;
        d_pathSpecInReferee = null;
    }

    /**
     * Resolves this spec's path within the given NAS (and optional action step) and records
     * any validation problems on the path string and the display path.
     */
    public void buildDesignTime(NamedActionSet nas,ActionStep as) {
        // Fails fast: the NAS is required, and any action step given must belong to that same NAS.
        if ( nas==null ) {
            throw new IllegalArgumentException("NAS cannot be null");
        }
        if ( as!=null && as.getRootObject() != nas ) {
            throw new IllegalArgumentException("AS must be part of NAS");
        }

        // Both specifications are cleared so that a failed validation leaves them null, not stale.
        // d_displayPath is not cleared here.
        d_nsType = _specType.asInt();
        d_pathSpecInNAS = null;
        d_pathSpecInReferee = null;

        // Clears any error from an earlier build so that only this run's checks mark the path
        // string.
        _pathString.setUsable();
        Path enclosingPathForGUI;
        InputOutputDefinition iod;

        // do these first to calculate "enclosingPath" and related iod
        switch ( d_nsType ){
            // The checks are else-if, so only the first failing one sets the message. The iod
            // lookup still runs even when a check has failed.
            case NodeSpecType.FROM_DATA:
                enclosingPathForGUI = nas.dgetInputEnclosingPath();
                if ( _contextName == null ) {
                    _pathString.setUnusable("FROM_DATA path must have context name");
                } else if ( nas.getInputDefinitionCount() == 0 ) {
                    _pathString.setUnusable("Cannot have FROM_DATA path when there are no input definitions");
                } else if ( "<ALL>".compareTo(_contextName) == 0 ) {
                    _pathString.setUnusable("Cannot use "+_contextName+" here");
                } else if ( !nas.inputPathIncludesContext() && !nas.getInputDefinition(0).getDadNode().getName().strequals(_contextName) ) {
                    _pathString.setUnusable("when there is one input definition, context name must be the same");
                }
                iod =  nas.getInputDefinition(_contextName);
            break;
            // Mirrors the FROM_DATA checks, using the output definitions and the output enclosing
            // path.
            case NodeSpecType.TO_DATA:
                enclosingPathForGUI = nas.dgetOutputEnclosingPath();
                if ( _contextName == null ) {
                    _pathString.setUnusable("TO_DATA path must have context name");
                } else if ( nas.getOutputDefinitionCount() == 0 ) {
                    _pathString.setUnusable("Cannot have TO_DATA path when there are no output definitions");
                } else if ( "<ALL>".compareTo(_contextName) == 0 ) {
                    _pathString.setUnusable("Cannot use "+_contextName+" here");
                } else if ( !nas.outputPathIncludesContext() && !nas.getOutputDefinition(0).getDadNode().getName().strequals(_contextName)) {
                    _pathString.setUnusable("when there is one output definition, context name must be the same");
                }
                iod = nas.getOutputDefinition(_contextName);
            break;
            default:
                iod = null;
                enclosingPathForGUI = null;
        }

        // Resolution is attempted only when the earlier checks left the path string valid.
        if ( _pathString.isValid() ){
            d_pathSpecInNAS = makePathSpecificationInNAS(nas,as);
            PathSpecificationResolver psrInNAS = nas.getPathSpecificationResolver(false,as);
            d_pathSpecInNAS.resolve(psrInNAS);
            // The copy is resolved with the referee resolver (flag true), while the NAS
            // specification uses flag false.
            d_pathSpecInReferee = d_pathSpecInNAS.createCopy();
            d_pathSpecInReferee.resolve(nas.getPathSpecificationResolver(true,as));

            Path pathInNAS = d_pathSpecInNAS._path;

            // A path with no addressee is kept as valid and skips both the consistency check and
            // the duck-type checks.
            if ( pathInNAS == null || pathInNAS.getAddressee() == null ) {
                // Leave it as a valid path
            } else {
                // Invariant: a path that resolves in the NAS must also resolve for the referee; a
                // mismatch stops the build with an exception.
                if ( d_pathSpecInReferee._errorMessage != null && d_pathSpecInNAS._errorMessage == null ) {
                    throw new IllegalStateException("path in NAS is valid but path in referee has error: "+d_pathSpecInReferee._errorMessage);
                }
                if ( iod !=null && iod.getDuckTyped() ) {
                    validateDuckTypedLimitations(iod,pathInNAS);
                }
            }

            // The display path is built from the context-relative string and placed under the
            // input or output enclosing path, so the GUI shows it relative to that. An error on
            // the NAS path is copied onto the display path when the display path itself is still
            // valid.
            if ( enclosingPathForGUI != null ){
                String sgp = d_pathSpecInNAS._pathStringInContext;
                d_displayPath = new Path(sgp);
                d_displayPath.setEnclosingPath(enclosingPathForGUI,nas.getPathSpecificationResolver(false,as));

                if ( pathInNAS != null && pathInNAS.isUnusable() && d_displayPath.isValid() ) {
                    d_displayPath.setUnusable(pathInNAS.getValidationMessage());
                }
            } else {
                // TEMP_VAR and BOUND_VAR have no enclosing path, so the NAS path itself is
                // displayed.
                d_displayPath = pathInNAS;
            }

            if ( d_displayPath != null && !d_displayPath.isValid() ){
                // hang off tbean for display
                _pathString.setUnusable(d_displayPath.getValidationMessage());
            }
        } else {
            // Here d_displayPath can only be one kept from an earlier build; it is marked with the
            // current path-string error.
            if ( d_displayPath != null && d_displayPath.isValid() ) {
                d_displayPath.setUnusable(_pathString.getValidationMessage());
            }
        }

        /*
            * tidy up spurious "unrecognised name" errors for TEMP and
            * REPEAT_COUNT specs.
            */

        String s = _pathString.getValidationMessage();
        String atChar1 = " (at character 1)" ;
        if ( s!=null &&
                s.startsWith("Path contains unrecognised name") &&
                s.endsWith(atChar1) &&
                (d_nsType == NodeSpecType.TEMP_VAR ||
                        d_nsType == NodeSpecType.BOUND_VAR)){
            // Example: a BOUND_VAR message "Path contains unrecognised name x (at character 1)"
            // keeps " x" between the prefix and suffix. It becomes "Unknown " + LABELS[d_nsType] +
            // " name " + " x", with the text from LABELS in the middle.
            String tweakedError = "Unknown " + NodeSpecType.LABELS[d_nsType]+" name ";
            tweakedError += s.substring( "Path contains unrecognised name".length(),
                    s.length() - atChar1.length() );

            _pathString.setUnusable(tweakedError);

            if ( d_displayPath != null ){
                d_displayPath.tweakErrorMessage( tweakedError );
            }
        }
        checkPrimitiveProblems();
    }

    /**
     * Only specs whose root is a NamedActionSet are built. The action step found from this spec
     * may be null, which buildDesignTime accepts.
     */
    protected void buildDesignTime2PreChildren() {
        // need context to model these correctly
        if (getRootObject() instanceof NamedActionSet) {
            NamedActionSet nas = (NamedActionSet) getRootObject();
            ActionStep aStep = ActionStep.getActionStep(this);
            buildDesignTime(nas, aStep);
        }
    }

    /**
     * Marks the referee specification's NAS indexes as unbound (-1).
     */
    protected void unbuildRunTime() {
        if ( d_pathSpecInReferee != null ) {
            d_pathSpecInReferee.r_pathIndexInNas = -1;
            d_pathSpecInReferee.r_contextIdxInNas = -1;
        }

    }

    protected void buildRunTime() {
        // need context to model these correctly
        if (getRootObject() instanceof NamedActionSet) {
            NamedActionSet nas = (NamedActionSet) getRootObject();
            makeRunTime(nas);
        }
    }

    /**
     * Binds each absolute path specification of the referee path to its context index in the NAS
     * and creates its MOM path factory.
     */
    public void makeRunTime(NamedActionSet nas) {
        // Requires a prior buildDesignTime, because d_pathSpecInReferee is read without a null
        // check. Each absolute specification gets its context index from the NAS parameter
        // matching its context type and name, and then gets its MOM path factory.
        if ( nas==null ) {
            throw new IllegalArgumentException("NAS cannot be null");
        }

        for( PathSpecification ps : d_pathSpecInReferee.getAbsolutePathSpecifications() ) {
            ps.r_contextIdxInNas = nas.indexOfParam(ps._contextType.asInt(), ps._contextName);
            ps.createAndSetMomPathFactory();
        }
    }


    /**
     * Returns the MOM path for the referee path specification in the given runtime context.
     */
    public AbstractMomPath rgetMomPath(NodeSpecRuntimeContext runtime){
        // Lookup is delegated to the runtime, keyed by the referee specification.
        return runtime.getMomPath(d_pathSpecInReferee);
    }

    /**
     * Returns the MOM path for the referee path specification in the given action runtime.
     */
    public AbstractMomPath rgetMomPath(ActionRuntime runtime){
        // The overload casts to NodeSpecRuntimeContext; a runtime that is not one fails with
        // ClassCastException.
        return rgetMomPath( (NodeSpecRuntimeContext) runtime);
    }


    /**
     * Label choice: the placeholder text is kept as is, a path that addresses its own context node
     * shows just the context name, and any other display path shows in full. Without a display
     * path, the raw path string is used. BOUND_VAR and TEMP_VAR get a prefix, so a BOUND_VAR with
     * no display path and path "x" gives "REP~x".
     */
    public Truncatable getTruncatable() {
        String s;
        if (d_displayPath != null) {
            String pathStr = d_displayPath.toString();
            if ( pathStr.equals("- Please Specify -") ) {
                s = "- Please Specify -";
            } else if ( d_displayPath.getAddressee() == d_displayPath.getContextNode() ) {
                s = getContextName();
            } else {
                s = pathStr;
            }
        } else {
            s = _pathString.toString();
        }
        switch ( d_nsType ) {
            case  NodeSpecType.BOUND_VAR: s = "REP~"+s; break;
            case  NodeSpecType.TEMP_VAR: s = "TEMP~"+s; break;
        }
        return new TransformerTruncatablePathString(s);
    }


    /**
     * Applies only inside an action step. For an addressee that is not a repeat count, has no
     * effective BOT name and is not an any-node, the check depends on where the spec sits. Inside
     * a condition, a named-condition call is checked transitively. Otherwise a COPY call is
     * rejected, and a call to another NamedActionSet is checked transitively.
     */
    private void validateDuckTypedLimitations(InputOutputDefinition iod, Path p) {
        ActionStep as = ActionStep.getActionStep(this);
        if ( as==null ) return;

        DadNode addressee = p.getAddressee();
        if ( !p.isRepeatCount() && addressee.dgetEffectiveBOTName() == null && !DadNodeUtils.isAnyNode(addressee)) {
            Condition c = getEnclosingCondition();
            if ( c != null ) {
                DeciderCall deciderCall = c.getDeciderCall();
                if ( deciderCall != null && deciderCall.getNamedConditionReference() != null ) {
                    NamedConditionDefinition ncd = (NamedConditionDefinition) deciderCall.getNamedConditionReference().getObject();
                    validateDuckCallsTransitive(iod,deciderCall,ncd,p);
                } // else :: showing compiler error, reported as validate
            } else {
                if ( as.getFunctionCall() != null ) { // may be null if compiler errors
                    FunctionCall fc = as.getFunctionCall();
                    if ( fc.getCopy() != null ) {
                        String fromTo = iod.isInputDefinition() ? "from" : "to" ;
                        p.setUnusable("Cannot COPY "+fromTo+" "+iod.getDisplayName()+" - it uses duck test");
                    } else {
                        if ( fc.getCurrentChoice() instanceof SmartReference ) {
                            ConfigObject referee = ((SmartReference)fc.getCurrentChoice()).getObject();
                            if ( referee instanceof NamedActionSet ) {
                                NamedActionSet subroutine = (NamedActionSet) referee;
                                validateDuckCallsTransitive(iod,fc,subroutine,p);
                            }

                        }  // else check compiler will report error
                    }
                }
            }
        }

        // If the path is still usable, the first effective exception rule that uses the default
        // value makes it unusable, and the loop stops there.
        if ( p.isValid() ) {
            for ( ActionExceptionRule aer : as.d_AERSet.getEffectives() ) {
                if ( aer.getUseDefaultValue() ) {
                    p.setUnusable("Using duck test is not supported with Exception Rule 'Use Default Value'");
                    break;
                }
            }
        }
    }

    /**
     * The enclosing property's name picks the property definition in the call's property set. A
     * destination property is matched against the subroutine's output definition, and any other
     * against its input definition. A subroutine definition that exists but is not duck typed is a
     * mismatch. Nothing happens without an enclosing property or a matching name.
     */
    private void validateDuckCallsTransitive(InputOutputDefinition callersIOD, PropertyValueSet callValues, NamedActionSet subroutine, Path p) {
        if ( subroutine == null ) return;

        Property property = getEnclosingProperty();
        if ( property != null ) {
            String pName = property.getName().toString();
            PropertySet pSet = callValues.dgetPropertySet();
            int idx = pSet.indexForName(pName);
            if ( idx>=0 ) {
                PropertyDefinition pDef = pSet.getPropertyDefinition(idx);
                InputOutputDefinition subroutineIOD =   MappingNodeSpecEditor.isDestination(pDef) ?
                                            subroutine.getOutputDefinition(pName) : subroutine.getInputDefinition(pName);
                if ( subroutineIOD != null && !subroutineIOD.getDuckTyped() ) {
                    p.setUnusable("Duck test mismatch - "+callersIOD.getDisplayName()+" uses duck test, '"+subroutine.getName() + "' does not");
                }
            }
        }
    }

    private Condition getEnclosingCondition() {
        // Walks up from this object and stops at the first ActionStep, so a condition above the
        // step is never returned.
        for( ConfigObject co = this; co !=null; co = co.getContainingObject() ) {
            if ( co instanceof Condition ) {
                return (Condition) co;
            } else if ( co instanceof ActionStep ) {
                // the condition must be found below the action step
                break;
            }
        }
        return null;
    }

    private Property getEnclosingProperty() {
        // Walks all the way to the top with no stop, returning the nearest Property or null.
        for( ConfigObject co = this; co !=null; co = co.getContainingObject() ) {
            if ( co instanceof Property ) {
                return (Property) co;
            }
        }
        return null;
    }

	private PathSpecification makePathSpecificationInNAS(NamedActionSet nas, ActionStep as) {
		// The context position spec is dropped when the NAS path for this spec type does not
		// include the context.
		boolean ignoreContextPosnSpec = !nas.pathIncludesContext(_specType);

		PathSpecificationResolver psr = nas.getPathSpecificationResolver(false, as);
		String s = makePathStringInNAS(ignoreContextPosnSpec,psr);
		return new PathSpecification(s, _specType);
	}

	/**
	 * Assemble path string based on components and specType. The physical path component
	 * is not always stored in the DAD so sometimes we need to piece it together from component
	 * fields.
	 */
    private String makePathStringInNAS(boolean ignoreContextPosnSpec,PathSpecificationResolver psr) {
        // Example: context "Order", spec "2", path "Item" give "Order[2]/Item", or "Order/Item"
        // when the spec is ignored. A "[]" or "[#]" spec is still kept for a root path, so context
        // "Order", spec "[]" and an empty path give "Order[]" without a slash.
        String s;
        switch (_specType.asInt()) {
            case NodeSpecType.FROM_DATA:
            case NodeSpecType.TO_DATA:
                Path tmpPath = new Path(_pathString.toString());
                // A root path has no nodes of its own, so only the context part is emitted.
                boolean rootPath = tmpPath.getParsedStringStructure().getNodeCount() == 0;
                StringBuilder sb = new StringBuilder();
                if (_contextName != null) {
                    sb.append(_contextName);
                }

                if (_contextPosnSpec != null) {
                    if (_contextPosnSpec.equals("[]") ||
                            _contextPosnSpec.equals("[#]")) {
                        if (ignoreContextPosnSpec && !rootPath){
                            // As you were
                        } else {
                            sb.append(_contextPosnSpec);
                        }
                    } else {
                        if (!ignoreContextPosnSpec) {
                            sb.append('[');
                            sb.append(_contextPosnSpec);
                            sb.append(']');
                        }
                    }
                }
                if ( !rootPath ) {
                    sb.append('/');
                    sb.append(_pathString);
                }
                s = sb.toString();
                break;
            case NodeSpecType.TEMP_VAR: // fall through
            case NodeSpecType.BOUND_VAR:
                // Variable paths carry no context fields and are used as stored.
                s = _pathString.toString();
                break;
            default:
                throw new IllegalStateException("Unexpected _specType " + _specType);
        }

        // Scope paths need to turn any unspecified context position spec into [1]
        if ( d_isScopePath && psr != null ) {
            String defaultPosSpecifier =  "1" ;
            Path p = new Path(s);
            DadNode context = psr.getDadNodeForVariableType(_specType);
            p.setContextNodeForDadOnlyPath(context);
            // The rewrite happens only for a valid path that can address a single node; otherwise
            // s is kept as built above.
            if ( p.isValid() && p.isExpressible(Path.USAGE_TYPE_SINGLE_NODE) ) {

                StringBuilder sb = new StringBuilder();
                DadNode[] dns = p.getNodes(Path.USAGE_TYPE_SINGLE_NODE);
                String[] pss  = p.getPositionSpecifiers(Path.USAGE_TYPE_SINGLE_NODE);
                for( int i=0; i< dns.length; i++ ) {
                    boolean lastNode = (i == dns.length-1);
                    DadNode dn = dns[i];

                    sb.append( dn.getName() );
                    if ( lastNode ) {
                        // Scope paths are NodeSet and can consist of repeating, non-repeating and root
                        // e.g.  given scope of GetEventDetails.WebServices.Do
                        // EventID                          --> EventID[]
                        // TransType/Type                   --> TransType/Type[]
                        // GetEventDetailsResponse/Return   --> GetEventDetailsResponse/Return[]
                        // .                                --> .[]
                         sb.append( "[]" );
                    } else {
                        // Only repeating nodes before the last get a specifier, taken from the
                        // path or defaulting to "1". Example: A (repeating, no spec), B (not
                        // repeating), C gives "A[1]/B/C[]".
                        if ( dn.getMaxOccurs().isRepeating() ) {
                            String ps = (pss==null || pss[i]==null) ? defaultPosSpecifier : pss[i];
                            sb.append("[").append(ps).append("]");
                        }

                        sb.append("/");
                    }
                }

                // The rebuilt string is re-parsed against the same context and replaces s only if
                // valid, in its abbreviated single-node form.
                Path p2 = new Path( sb.toString() );
                p2.setContextNode( context, psr );
                if ( p2.isValid() ) {
                    s = p2.stringifier(Path.USAGE_TYPE_SINGLE_NODE).abbreviated().toString();
                }
            }
        }
        return s;
    }

    /**
	 * Public facade for makePathStringInNAS to give its calling code a simple way
	 * to build up a path. Keeps the context posn spec and does not need a psr.
	 */
	public String makePathStringInNAS_Simple() {
		// With a null resolver, the scope rewrite never runs, and false keeps the context position
		// spec.
		return makePathStringInNAS(false,null);
	}

}
