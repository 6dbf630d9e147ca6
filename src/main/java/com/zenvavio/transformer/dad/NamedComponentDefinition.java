/*
 * Models a named, top-level schema component definition that carries a "group" attribute reference
 * and an "abstract" flag, and, when its subclass asks for overrides to be discovered, a virtual
 * list of concrete override choices. The XML field descriptors are built once in a holder class
 * and merged with the inherited ComponentDefinition descriptors. During design-time build,
 * bdt1PostBuildType creates the ad hoc reference list and then rebuilds or refreshes the concrete
 * choices and model. buildDesignTime1PostChildren then rechecks namespace rules and records any
 * error message for reportNonPrimitiveProblems. unbuildDesignTime drops all of this state, so the
 * resolve methods and the concrete model depend on a build having run since.
 */
package com.zenvavio.transformer.dad;

import com.zenvavio.transformer.configfiles.ConfigDecodable;
import com.zenvavio.transformer.configfiles.ConfigDecodableDecoder;
import com.zenvavio.transformer.configfiles.ConfigFile;
import com.zenvavio.transformer.configfiles.ConfigFileStructureException;
import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.configfiles.ConfigObjectUpdate;
import com.zenvavio.transformer.configfiles.ConfigUpdater;
import com.zenvavio.transformer.configfiles.DescriptorsContainer;
import com.zenvavio.transformer.configfiles.ErrorReportRecursion;
import com.zenvavio.transformer.configfiles.OrderedXMLFieldDescriptors;
import com.zenvavio.transformer.configfiles.SmartReference;
import com.zenvavio.transformer.configfiles.XMLFieldDescriptor;
import com.zenvavio.transformer.configfiles.configfilegroups.ComponentDefinitions;
import com.zenvavio.transformer.dad.nodewalker.AncestorNodes;
import com.zenvavio.transformer.dad.nodewalker.NodeCallback;
import com.zenvavio.transformer.dad.nodewalker.NodeWalker;
import com.zenvavio.transformer.dad.simpletypes.Compositor;
import com.zenvavio.transformer.dad.simpletypes.Literal;
import com.zenvavio.transformer.dad.simpletypes.Name;
import com.zenvavio.transformer.dad.simpletypes.Occurrence;
import com.zenvavio.transformer.dad.simpletypes.SchemaEquivalent;
import com.zenvavio.transformer.dad.smartreferences.MessageDefinitionGroupReference;
import com.zenvavio.transformer.dad.stubs.EmptyComplexContent;
import com.zenvavio.transformer.util.LazyList;
import com.zenvavio.util.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.tree.TreePath;

/**
 * Base class for named component definitions.
 */
public abstract class NamedComponentDefinition extends ComponentDefinition implements MDGRelated, DadNode, AdHocReferencesManager {
    /**
     * Reference named by the "group" attribute; the previous value is finished whenever it is
     * replaced.
     */
    private MessageDefinitionGroupReference _groupReference;
    private boolean _abstract;
    /**
     * Error text found during buildDesignTime1PostChildren or by CheckChildNamespaces; null means
     * no namespace error, and reportNonPrimitiveProblems adds it to the report.
     */
    protected String d_invalidNsError;
    /**
     * Super-model node seen at the previous bdt1PostBuildType, kept so that the base is asked to
     * reconsider its concrete model only when this link changes.
     */
    private NamedComponentDefinition d_lastBaseOfModel;
	/**
	 * Null when overrides are not discovered or when buildConcreteModel finds no content;
	 * otherwise either the choices' own complex content or a MyBasePlusChoices that puts the base
	 * content ahead of the choices.
	 */
	protected ConcreteModel d_concreteModel;
    /**
     * Built lazily by dgetConcreteChoices and replaced as a whole by buildConcreteChoices when
     * reconsiderConcreteModel sees a change.
     */
    protected MyConcreteChoices d_concreteChoices;
    /**
     * Created in bdt1PostBuildType and finished in unbuildDesignTime; the resolve* methods
     * dereference it, so they need a build to have run first.
     */
    private AdHocReferencesList d_adHocReferences;

    private static final String CONCRETE_CHOICES_DESC = "Choice of allowable overrides";

    //
    //XSDE group
    //

    /**
     * Returns the group reference.
     */
    @Override
    public MessageDefinitionGroupReference getGroupReference() {
        return _groupReference;
    }

    /**
     * Sets the group reference, releasing any existing one.
     */
    public void setGroupReference(MessageDefinitionGroupReference aValue, ConfigUpdater originator) {
        // Only a reference whose containing object is this definition may be stored, as the String
        // overload below ensures.
        assert (aValue == null || aValue.getContainingObject() == this);
        // The old reference is finished before it is replaced, yet it is still passed to the
        // change notification as the old value.
        MessageDefinitionGroupReference existing = getGroupReference();
        if (existing != null) {
            existing.finished();
        }
        _groupReference = aValue;
        setReferenceState(aValue);
        // Index -1 marks a single-valued field in the notification.
        fireChangedNotification("group", -1, existing, aValue, originator);
    }

    /**
     * @see #setGroupReference(MessageDefinitionGroupReference, ConfigUpdater)
     */
    @Override
    public void setGroupReference(String aName, ConfigUpdater originator) {
        // A null name clears the group reference rather than building an empty one.
        MessageDefinitionGroupReference ref = null;
        if (aName != null) {
            ref = new MessageDefinitionGroupReference(this, aName);
        }
        setGroupReference(ref, originator);
    }

    //
    //XSDE abstract
    //

    public boolean getAbstract() {
        return _abstract;
    }

    public void setAbstract(boolean aValue, ConfigUpdater originator) {
        // The notification carries the old and new values and is fired even when they are equal.
        boolean existing = getAbstract();
        _abstract = aValue;
        fireChangedNotification("abstract", -1, existing, aValue, originator);
    }

    @Override
    public void init() {
        // Resets the local fields only after the superclass has reset its own.
        super.init();
        _groupReference = null;
        _abstract = false;
    }

    @Override
    protected void endConstructionImpl(ConfigDecodableDecoder decoder, ConfigDecodable parent) throws ConfigFileStructureException {
        super.endConstructionImpl(decoder, parent);
        // Completes construction for the two local fields, using the offset at which they follow
        // the inherited descriptors.
        ConfigObject.endConstruction(
                NamedComponentDefinitionDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptors(),
                NamedComponentDefinitionDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptorsOffset(),
                false,
                this);
    }

    //
    // Descriptors etc.
    //

    /**
     * Holds static descriptors for <tt>NamedComponentDefinition</tt>
     */
    private static class NamedComponentDefinitionDescriptorsHolder {
        /**
         * The holder idiom defers building the container until a descriptor is first requested,
         * since the JVM initialises the nested class on first access; the container combines the
         * inherited ComponentDefinition descriptors with the local ones.
         */
        private static final DescriptorsContainer DESCRIPTORS_CONTAINER = new DescriptorsContainer(
                NamedComponentDefinition.class,
                ComponentDefinition.getComponentDefinitionDescriptors(),
                makeNamedComponentDefinitionDescriptors(),
                null);
    }

    /**
     * Local descriptors in declaration order: "group" first, then "abstract", both written as XML
     * attributes.
     */
    private static Collection<XMLFieldDescriptor> makeNamedComponentDefinitionDescriptors() {
        List<XMLFieldDescriptor> descriptors = new ArrayList<>();
        descriptors.add(new XMLFieldDescriptor("group",
                                               "tmd:MessageDefinitionGroupReference",
                                               XMLFieldDescriptor.ATTRIBUTE_REP,
                                               1,
                                               1));

        descriptors.add(new XMLFieldDescriptor("abstract",
                                               "xs:boolean",
                                               XMLFieldDescriptor.ATTRIBUTE_REP,
                                               0,
                                               1));
        return descriptors;
    }

    /**
     * Static method to return the descriptors of NamedComponentDefinition, for
     * use by subclasses.
     */
    protected static OrderedXMLFieldDescriptors getNamedComponentDefinitionDescriptors() {
        return NamedComponentDefinitionDescriptorsHolder.DESCRIPTORS_CONTAINER.getDescriptors();
    }

    /**
     * Returns the field Descriptors for this instance.
     */
    @Override
    protected OrderedXMLFieldDescriptors getDescriptors() {
        return NamedComponentDefinition.getNamedComponentDefinitionDescriptors();
    }

    /**
     * Returns all of the SmartReference values.
     * @return An array of SmartReference values, possibly of zero length.
     */
    @Override
    protected SmartReference[] getFieldValuesOfTypeSmartReference() {
        // Starts from the inherited references held as a LazyList container and appends the group
        // reference only when one is set.
        Object list = super.getFieldValuesOfTypeSmartReference();
        if (_groupReference != null) {
            list = LazyList.add(list, _groupReference);
        }
        int size = LazyList.size(list);
        if (size == 0) {
            // With no inherited references and no group reference, the shared empty array is
            // returned rather than a new one.
            return EMPTY_SMARTREF_ARRAY;
        }
        // When the container is already a SmartReference array it is returned as it is; otherwise
        // each element is copied into a new array of the counted size.
        if (list instanceof SmartReference[]) {
            return (SmartReference[]) list;
        }
        SmartReference[] refs = new SmartReference[size];
        for (int i = 0; i < size; i++) {
            refs[i] = (SmartReference) LazyList.get(list, i);
        }
        return refs;
    }

    /**
     * Returns the explicit namespace of this definition, if any.
     */
    public abstract Literal getNamespace();

    public abstract void setNamespace(String ns, ConfigUpdater originator);

    public abstract void setNamespace(Literal namespace, ConfigUpdater originator);

    @Override
    protected ConfigObject[] getNestedObjects() {
    	// Appends up to two virtual children after the inherited nested objects: the concrete
    	// choices at index co.length and the ad hoc list in the last slot. For example, with 3
    	// inherited objects and both present the result has length 5, with choices at 3 and ad hoc
    	// at 4; with only the ad hoc list it has length 4, with ad hoc at 3.
    	ConfigObject[] co = super.getNestedObjects();
		int len = co.length;
    	if (d_concreteChoices != null) {
    		len++;
    	}
    	if (d_adHocReferences != null) {
    		len++;
    	}
    	if (len > co.length) {
    		ConfigObject[] rtn = new ConfigObject[len];
    		System.arraycopy(co, 0, rtn, 0, co.length);
    		if (d_concreteChoices != null) {
    			rtn[co.length] = d_concreteChoices;
    		}
    		if (d_adHocReferences != null) {
    		    rtn[rtn.length - 1] = d_adHocReferences;
    		}
    		return rtn;
    	}
    	return co;
    }

    /**
     * Check that the effective namespace is correct
     */
    @Override
    protected void buildDesignTime1PostChildren() {
        super.buildDesignTime1PostChildren();
        // The error flag and message are cleared first, so each build reports only problems it
        // finds itself.
        setHasNonPrimitiveContentError(false);
    	d_invalidNsError = null;
        MessageDefinitionGroup mdg = getDefiningGroup();
        // The child walk is needed only when the defining group takes its namespace from the
        // message and this definition has a namespace to compare against; CheckChildNamespaces
        // captures that URI in its constructor.
        if (mdg != null && mdg.dHasNamespaceDefinedByMessage() && getNamespaceURI() != null) {
        	// Walk the children to check that none of them overrides the namespace.
            NodeWalker.walk(this, new CheckChildNamespaces(), (short) 2);
        }
        // The schema equivalent is marked usable or unusable again on every build, following
        // SchemaEquivalentDependencies.
        if (SchemaEquivalentDependencies.hasValidSchemaEquivalent(this)) {
            getSchemaEquivalent().setUsable();
        } else {
            getSchemaEquivalent().setUnusable("Incompatible SchemaEquivalent");
        }
    	MessageDefinitionGroup dg = getDefiningGroup();
    	// A chameleon-namespace group forbids discovering overrides; this message replaces any
    	// namespace message the child walk set above.
    	if (dg.dHasChameleonNamespace() && discoverOverrides()) {
    		setHasNonPrimitiveContentError(true);
    		d_invalidNsError = "Discover overrides is not allowed if the group namespace is " + dg.getTargetNamespacePropertyValue();
    	}
    }

    @Override
	protected void bdt1PostBuildType() {
		// The ad hoc list is created and attached before the superclass step runs, so it already
		// exists when the concrete model is reconsidered afterwards.
		d_adHocReferences = new AdHocReferencesList();
		d_adHocReferences.setContainingObject(this, "AdHocOverrides");
        setChildState(d_adHocReferences);
		super.bdt1PostBuildType();
        reconsiderConcreteModel();
        // Only the new super-model node is reconsidered, and only when it differs from the one
        // recorded at the previous build, which keeps a rebuild from cascading again when nothing
        // changed.
        NamedComponentDefinition baseOfModel = getNodeForSuperModel();
        if (baseOfModel != d_lastBaseOfModel) {
            if (baseOfModel != null) {
                baseOfModel.reconsiderConcreteModel();
            }
        	d_lastBaseOfModel = baseOfModel;
        }
	}

    @Override
    public void reportNonPrimitiveProblems(ErrorReportRecursion recursion) {
    	// This definition's namespace error is reported ahead of any problems the superclass
    	// reports.
    	if (d_invalidNsError != null) {
    		recursion.appendErrorMessage(d_invalidNsError);
    	}
    	super.reportNonPrimitiveProblems(recursion);
    }

    @Override
    protected void unbuildDesignTime() {
        // Drops every piece of design-time state; after this, resolveComponentName and the other
        // resolve methods cannot work until bdt1PostBuildType has run again.
        super.unbuildDesignTime();
        d_concreteModel = null;
        d_concreteChoices = null;
        d_lastBaseOfModel = null;
        if (d_adHocReferences != null) {
            d_adHocReferences.finished();
        }
        d_adHocReferences = null;
    	d_invalidNsError = null;
    }
    
    //
    //XSDE maxOccurs
    // 
    
    @Override
    public Occurrence getMaxOccurs() {
        // A named definition reports fixed occurrence bounds here, zero to unbounded, whatever its
        // content.
        return Occurrence.OCCURS_UNBOUNDED;
    }
    
    //
    // XSDE minOccurs
    // 
    
    @Override
    public Occurrence getMinOccurs() {
        return Occurrence.OCCURS_ZERO;
    }

    @Override
    public boolean isEmptiable() {
    	return dgetEmptiable();
    }


    //
    // NonXmlNode support
    //

    /**
     * @return this
     */
    @Override
    public ConfigObject getDefiningConfigObject() {
        return this;
    }

    /**
     * Always return true
     */
    @Override
    public boolean useQualifiedXMLName() {
        return true;
    }

    /**
     * Returns the target namespace of the defining group.
     */
    @Override
    public String getNamespaceURI() {
        // Assumes a defining group is present; the namespace always comes from the group's target
        // namespace, never from the definition.
        return getDefiningGroup().getTargetNamespace();
    }

    @Override
    public DadNode getParentDadNode() {
        // A named definition is a top-level node, so it has no parent in the DadNode tree.
        return null;
    }

	AdHocReferencesList dgetAdhocReferencesList() {
	    return d_adHocReferences;
	}

    /**
     * Ad hoc references are resolved through the list of ad hoc overrides held
     * by this definition.
     */
    @Override
    public NamedComponent resolveComponentName(String componentName) throws ReferenceResolutionException {
    	// All three resolve methods delegate to the ad hoc overrides list built in
    	// bdt1PostBuildType.
    	return d_adHocReferences.resolveComponentName(componentName);
    }

    @Override
    public NamedComponentType resolveComponentTypeName(String typeName) throws ReferenceResolutionException {
    	return d_adHocReferences.resolveComponentTypeName(typeName);
    }

    @Override
    public MessageDefinition resolveMessageDefinitionName(String messageName) throws ReferenceResolutionException {
    	return d_adHocReferences.resolveMessageDefinitionName(messageName);
    }

    /**
     * Returns true if the overrides that may be used in place of this
     * definition are to be discovered.
     */
    public abstract boolean discoverOverrides();

    /**
     * Returns true if the node is either abstract or it can be overridden
     * using a type override
     */
    public boolean isLooselyDefined() {
    	return getAbstract() || discoverOverrides();
    }

    abstract ConcreteChoiceImpl makeConcreteChoice(Object detailsForSuperModel);

    public abstract NamedComponentDefinition getNodeForSuperModel();

    public abstract Object getDetailsForSuperModel();

    abstract String getFolderName();

    /**
     * Collects definitions from choices that are already built (it does not trigger building) and
     * returns an empty set when there are none. It recurses into any choice that itself discovers
     * overrides, even an abstract one that is excluded. For example, with concreteOnly true and an
     * abstract choice A whose own choices include a concrete B, the set holds B but not A; the
     * HashSet keeps each definition once.
     */
    public Set<NamedComponentDefinition> getOverrides(boolean concreteOnly) {
        HashSet<NamedComponentDefinition> overrides = new HashSet<>();
    	if (d_concreteChoices == null) {
    		return overrides;
    	}
    	ComplexContentInterface cci = d_concreteChoices.dgetComplexContent(DadNode.MAPPING_VIEW_TREE);
    	for (int i = 0; i < cci.dgetChildCount(); i++) {
    		ConcreteChoice cc = (ConcreteChoice) cci.dgetChild(i);
    		NamedComponentDefinition ncd = cc.getReferenceObject();
    		if (!ncd.getAbstract() || !concreteOnly) {
	    		overrides.add(ncd);
    		}
    		if (ncd.discoverOverrides()) {
    		    overrides.addAll(ncd.getOverrides(concreteOnly));
    		}
    	}
        return overrides;
    }

    /**
     * Same traversal as getOverrides, but it returns null instead of an empty result when no
     * choices are built. Names are qualified with the root group's namespace bindings and kept in
     * a case-insensitive sorted set, so the list is alphabetical and two names differing only in
     * case appear once.
     */
    public List<String> getOverrideStrings(MessageDefinitionGroup rootMDG, boolean concreteOnly) {
        TreeSet<String> overrideStrings = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
    	if (d_concreteChoices == null) {
    		return null;
    	}
    	ComplexContentInterface cci = d_concreteChoices.dgetComplexContent(DadNode.MAPPING_VIEW_TREE);
    	for (int i = 0; i < cci.dgetChildCount(); i++) {
    		ConcreteChoice cc = (ConcreteChoice) cci.dgetChild(i);
    		NamedComponentDefinition ncd = cc.getReferenceObject();
    		if (!ncd.getAbstract() || !concreteOnly) {
    		    overrideStrings.add(DadNodeUtils.getXMLQName(ncd, rootMDG.dgetNamespaceBindings(), false));
    		}
    		if (ncd.discoverOverrides()) {
                List<String> subList = ncd.getOverrideStrings(rootMDG, concreteOnly);
                if (subList != null) {
                	overrideStrings.addAll(subList);
                }
    		}
    	}
        return new ArrayList<String>(overrideStrings);
    }

    /**
     * Maps an override config file to its definition: this definition for its own file, otherwise
     * the choice found by searching the concrete model, nested models included; null when no model
     * is built or no choice matches.
     */
    NamedComponentDefinition dgetNodeForOverride(ConfigFile override) {
    	if (override == getConfigFile()) {
    		return this;
    	}
        if (d_concreteModel != null) {
            DomChildOrAttribute dc = d_concreteModel.getConcreteChoice(override);
            if (dc != null) {
    		    ConcreteChoice cc = (ConcreteChoice) dc.dadNode;
    		    return cc.getReferenceObject();
            }
    	}
    	return null;
    }

    /**
     * May return null even when overrides are discovered, if buildConcreteModel found no content.
     */
    ComplexContentInterface dgetConcreteModel() {
    	if (discoverOverrides()) {
    		return d_concreteModel;
    	} else {
    		throw new IllegalStateException("Concrete model is only applicable when choices are being discovered");
    	}
    }

    /**
     * Three cases. When overrides are not discovered, any built model and choices are torn down.
     * When a model exists, the choices are recomputed and the model rebuilt only if something
     * changed, and listeners are told. When no model exists yet, the choices and model are built
     * without firing an event.
     */
    void reconsiderConcreteModel() {
    	if (!discoverOverrides()) {
    		if (d_concreteModel != null) {
    			d_concreteChoices.finished();
    			d_concreteChoices = null;
    			d_concreteModel = null;
    		}
    		return;
    	}
    	if (d_concreteModel != null) {
    		ComplexContentInterface oldModel = d_concreteModel;
    		List<ConcreteChoice> newChoices = findConcreteChoices();
    		List<ConcreteChoice> oldChoices = d_concreteChoices._list;
    		boolean isSame;
    		// A change in whether the base content belongs in the model forces a rebuild even if
    		// the choices are unchanged.
    		boolean modelDoesIncludeBase = (d_concreteModel instanceof MyBasePlusChoices);
    		boolean modelShouldIncludeBase = concreteModelShouldIncludeBase();
    		if (modelDoesIncludeBase != modelShouldIncludeBase) {
    			isSame = false;
    		} else {
	    		// The comparison is by position, so the same choices in a different order count as
	    		// a change: old [A, B] against new [B, A] fails isSameAs at index 0.
	    		int count = newChoices.size();
	    		if (oldChoices.size() == count) {
	    			isSame = true;
	    			for (int i = 0; i < count; i++) {
	    				ConcreteChoiceImpl oldC = (ConcreteChoiceImpl) oldChoices.get(i);
	    				ConcreteChoiceImpl newC = (ConcreteChoiceImpl) newChoices.get(i);
	    				if (!oldC.isSameAs(newC)) {
	    					isSame = false;
	    					break;
	    				}
	    			}
	    		} else {
	    			isSame = false;
	    		}
    		}
    		if (!isSame) {
    			// The old choices object is finished and replaced rather than edited, so the event
    			// carries distinct old and new model objects.
    			d_concreteChoices.finished();
    			buildConcreteChoices(newChoices);
    			buildConcreteModel();
    			fireConcreteModelChangedEvent(oldModel, d_concreteModel);
    		}
    	} else {
        	// Reuses any existing choices object as it is and builds the model over it.
        	dgetConcreteChoices();
    		buildConcreteModel();
    	}
    }

    private List<ConcreteChoice> findConcreteChoices() {
        // A definition not yet in a config file has no siblings to offer as choices.
        if (getConfigFile() == null) {
        	return new ArrayList<>();
        }

        ComponentDefinitions cfg = (ComponentDefinitions) getConfigFile().getParent();
        // The parent returns a flat list in which each ConfigFile may be followed by one
        // non-ConfigFile details object for the super model. For example, [cfA, detailsA, cfB]
        // yields two choices: A with detailsA and B with null details. The loop advances i past
        // each details entry it consumes.
        List<Object> choices = cfg.getChoices(getConfigFile());
        int count = (choices == null) ? 0 : choices.size();
        List<ConcreteChoice> newList = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
        	ConfigFile cf = (ConfigFile) choices.get(i);
        	Object detailsForSuperModel = null;
        	if (i + 1 < count && !(choices.get(i + 1) instanceof ConfigFile)) {
        		i++;
        		detailsForSuperModel = choices.get(i);
        	}
            ConcreteChoiceImpl cc = makeConcreteChoice(detailsForSuperModel);
            // The reference is set before the choice has a container, with no originator, so it is
            // not treated as a user edit.
            cc.setReference(cf, null);
        	newList.add(cc);
        }
        return newList;
    }
    
    /**
     * Throws rather than returning null, so callers must first check discoverOverrides.
     */
    MyConcreteChoices dgetConcreteChoices() {
    	if (!discoverOverrides()) {
    		throw new IllegalStateException("ConcreteChoices is only applicable to types that allow type overrides");
    	}
    	if (d_concreteChoices == null) {
            buildConcreteChoices(findConcreteChoices());
    	}
        return d_concreteChoices;
    }
    
    void buildConcreteChoices(List<ConcreteChoice> newChoices) {
        // A fresh choices object is built each time; each choice is attached to it as it is added,
        // and the object itself is attached to this definition last.
        d_concreteChoices = new MyConcreteChoices();
        for (ConcreteChoice cc : newChoices) {
            d_concreteChoices.addConcreteChoice(cc);      	
        }
        d_concreteChoices.setContainingObject(this, "ConcreteChoices");
    }

    void buildConcreteModel() {
        // With no mapping-view content and no effective BOT name there is nothing to model, so the
        // model is null and the choices object is left unattached as a child.
        if (dgetComplexContent(DadNode.MAPPING_VIEW_TREE) == null && dgetEffectiveBOTName() == null) {
        	d_concreteModel = null;
        } else {
        	if (concreteModelShouldIncludeBase()) {
        		BaseContentVirtualChild bcvc = new BaseContentVirtualChild(this);
        		d_concreteModel = new MyBasePlusChoices(bcvc, d_concreteChoices);
        	} else {
        		// The cast holds because the choices' mapping-view content is a
        		// ConcreteChoicesComplexContent, which implements ConcreteModel; this needs
        		// d_concreteChoices to have been built first.
        		d_concreteModel = (ConcreteModel) d_concreteChoices.dgetComplexContent(DadNode.MAPPING_VIEW_TREE);
        	}
            setChildState(d_concreteChoices);
        }
    }
    
    /**
     * In a base-plus-choices model the base virtual child is always child 0; a choices-only model
     * has no base child.
     */
    BaseContentVirtualChild dgetBaseContentVirtualChild() {
    	if (d_concreteModel instanceof MyBasePlusChoices) {
    		return (BaseContentVirtualChild) d_concreteModel.dgetChild(0);
    	} else {
    		return null;
    	}
    }

    private void fireConcreteModelChangedEvent(Object oldModel, Object newModel) {
    	// Reported as a virtual content update under the property "ConcreteModel", with indices -1
    	// because no position in a list changed.
    	ConfigObjectUpdate update = new ConfigObjectUpdate(null, this, "ConcreteModel", "ConcreteModel", -1, -1, 
			oldModel, newModel, ConfigObjectUpdate.Type.CHANGED);
    	fireVirtualContentUpdateEvent(update, this, false);
    }
    
    /**
     * The base content is included only when this definition has at least one mapping-view child.
     * It is left out even then when the effective type specification resolves to a node named
     * "anyType" in the schema-for-schemas group, so a type built on that has only its choices in
     * the model.
     */
    private boolean concreteModelShouldIncludeBase() {
		ComplexContentInterface cci = dgetComplexContent(DadNode.MAPPING_VIEW_TREE);
		boolean modelShouldIncludeBase = cci != null && dgetComplexContent(DadNode.MAPPING_VIEW_TREE).dgetChildCount() > 0;
		if (modelShouldIncludeBase) {
			TypeSpecification ts = DadNodeUtils.getEffectiveTypeSpecification(getTypeSpecification());
			DadNode tsDN = ComponentDefinition.getDadNode(ts);
			if (tsDN != null) {
				if (tsDN.getName().strequals("anyType")) {
					MessageDefinitionGroup mdg = tsDN.getDefiningGroup();
					if (mdg != null && mdg.isSchemaForSchemas()) {
						modelShouldIncludeBase = false;
					}
				}
			}
		}
		return modelShouldIncludeBase;
    }
    
    /**
     * Named components describe their choices as a substitution group; other definitions describe
     * them as the xsi:types that may replace them.
     */
    private String getChoicesDescription() {
    	if (this instanceof NamedComponent) {
    		return "Substitution Group for " + getName();
    	} else {
    		return "xsi:types for " + getName();
    	}
    }
    
    /**
     * View-only node that stands for this definition's own content as the first member of a
     * base-plus-choices model; each of its four fields, when set, overrides what the delegate
     * would report, and when null the delegate's value is used.
     */
    class BaseContentVirtualChild extends DelegatedDadNodeAdapter implements ViewOnlyDadNode {
    	Name _name;
    	Occurrence _minOccurs;
    	SchemaEquivalent _schemaEquivalent;
    	String _descriptionString;
    	
    	BaseContentVirtualChild(DadNode delegate) {
    		super(delegate);
    	}

		@Override
		public DadNode getRuntimeParentOverride(DadNode base) {
			return null;
		}
		
		@Override
		public DadNode getEquivalentRuntimeNode() {
			return null;
		}
		
		@Override
		public boolean equivalentRuntimeNodeExistsInMappingTree() {
			return false;
		}
		
		@Override
		public boolean representsRuntimeOverride() {
			return false;
		}
		
		@Override
		public boolean representsBase() {
			return true;
		}

		@Override
		public Name getName() {
			return (_name == null) ? super.getName() : _name;
		}
		
		@Override
		public String dgetDescriptionString() {
			return (_descriptionString == null) ? super.dgetDescriptionString() : _descriptionString;
		}

		@Override
		public DadNode getParentDadNode() {
			// Its parent is the enclosing definition, not the delegate's parent.
			return NamedComponentDefinition.this;
		}
		
		@Override
		public Occurrence getMinOccurs() {
			return (_minOccurs == null) ? super.getMinOccurs() : _minOccurs;
		}
		
		@Override
		public Occurrence getMaxOccurs() {
			// The base content appears at most once, whatever the delegate's own bounds.
			return Occurrence.OCCURS_ONCE;
		}
		
		@Override
		public int getSchemaEquivalentAsInt() {
			return (_schemaEquivalent == null) ? super.getSchemaEquivalentAsInt() : _schemaEquivalent.asInt();
		}
    }
    
    /**
     * Virtual child that holds the discovered override choices in discovery order and shows them
     * as a choice compositor under the enclosing definition.
     */
    class MyConcreteChoices extends ConfigObjectVirtualChild implements ConcreteChoices {
    	private ConcreteChoicesComplexContent _cct;
        private FormatSpecifications _formatSpec;
        /**
         * Read directly by reconsiderConcreteModel and by the inner complex content, which uses
         * this list as its children.
         */
        protected List<ConcreteChoice> _list = new ArrayList<>();

        MyConcreteChoices() {
        	super();
        	_cct = new ConcreteChoicesComplexContent();
        }

		@Override
		public DadNode getRuntimeParentOverride(DadNode base) {
			return null;
		}
		
		@Override
		public DadNode getEquivalentRuntimeNode() {
			return null;
		}
		
		@Override
		public boolean equivalentRuntimeNodeExistsInMappingTree() {
			return false;
		}
		
		@Override
		public boolean representsRuntimeOverride() {
			return false;
		}
		
		@Override
		public boolean representsBase() {
			return false;
		}
		
		@Override
		public Name getName() {
			// Built fresh on each call from the definition's name; for a definition named Order it
			// gives "Order_Choices".
			return new Name(NamedComponentDefinition.this.getName().toString() + "_Choices");
		}
        
        @Override
        public void init() {
            // Resets the list and gives the choices object its own format specification, contained
            // by this object.
            _list = new ArrayList<>();
            _formatSpec = new FormatSpecifications();
            _formatSpec.setParserReference("- NONE -", null);
            _formatSpec.setContainingObject(this, "FormatSpecifications");
        }
                
        public int getConcreteChoiceCount() {
            return _list.size();
        }

        public ConcreteChoice getConcreteChoice(int index) {
            return _list.get(index);
        }

        /**
         * Every choice must be a ConfigObject, because of the cast on the last line; only
         * ConcreteChoiceImpl instances get this object as their container.
         */
        void addConcreteChoice(ConcreteChoice aValue) {
            _list.add(aValue);
            if (aValue instanceof ConcreteChoiceImpl) {
            	((ConcreteChoiceImpl) aValue).setContainingObject(this, "ConcreteChoice");
            }
            setChildState((ConfigObject) aValue);
        }

        @Override
        protected ConfigObject[] getNestedObjects() {
        	// Nested objects are the choices in list order, copied into a new array on each call.
        	List<ConfigObject> result = new ArrayList<ConfigObject>(_list.size());
        	for (ConcreteChoice cc : _list) {
        		result.add((ConfigObject) cc);
        	}
        	return result.toArray(new ConfigObject[result.size()]);
        }
        
        /**
         * The choices may be empty only when this definition is not abstract, matching getMinOccurs
         * below.
         */
        @Override
        public boolean isEmptiable() {
        	return !NamedComponentDefinition.this.getAbstract();
        }
    	
		@Override
		public String dgetDescriptionString() {
			return CONCRETE_CHOICES_DESC;
		}
		
        @Override
        public String getNameAndTag() {
            return getName().toString();
        }

    	@Override
		public DadNode getParentDadNode() {
			return NamedComponentDefinition.this;
		}

		@Override
        public MessageDefinitionGroup getDefiningGroup() {
            return NamedComponentDefinition.this.getDefiningGroup();
        }

	    @Override
	    public String getNamespaceURI() {
	        return getDefiningGroup().getTargetNamespace();
	    }

        @Override
        public ConfigObject getDefiningConfigObject() {
        	return NamedComponentDefinition.this;
        }

        @Override
        public FormatSpecifications dgetFormatSpecifications() {
            return _formatSpec;
        }

		@Override
		public ComplexContentInterface dgetComplexContent(short usage) {
			// Only the mapping and component views see the choices; any other usage gets empty
			// content with the same choice compositor.
			if (usage == DadNode.MAPPING_VIEW_TREE || usage == DadNode.COMPONENT_VIEW_TREE) {
				return _cct;
			} else {
				return EmptyComplexContent.getInstance(_cct.dgetCompositor());
			}
		}
        
        @Override
        public Occurrence getMaxOccurs() {
            return Occurrence.OCCURS_ONCE;
        }

        @Override
        public Occurrence getMinOccurs() {
            // An abstract definition cannot be used as it is, so one choice must be present.
            return NamedComponentDefinition.this.getAbstract() 
            	? Occurrence.OCCURS_ONCE 
            	: Occurrence.OCCURS_ZERO;
        }
        
		public boolean canBeOmittedFromPathString() {
			return true;
		}
        
        /**
         * Complex content whose children are the choices list itself, combined under a choice
         * compositor; each index and name lookup scans the list and returns the first match.
         */
        private class ConcreteChoicesComplexContent extends VirtualComplexContentAdapter implements ConcreteModel {
            protected Compositor _comp;
            
            ConcreteChoicesComplexContent() {
                _comp = new Compositor(Compositor.CHOICE);
            }

            @Override
            public DomChildOrAttribute getConcreteChoice(String name) {
                // A null name matches nothing; otherwise a found node is wrapped in a new
                // DomChildOrAttribute.
                if (name == null) {
                	return null;
                }
                DomChildOrAttribute dc = null;
                DadNode dn = dgetChildOfName(name);
                if (dn != null) {
                    dc = new DomChildOrAttribute();
                    dc.dadNode = dn;
                }
                return dc;
            }

            @Override
            public DomChildOrAttribute getConcreteChoice(ConfigFile override) {
                // Searches the choices in list order: a direct match on the reference's config
                // file wins. Otherwise it descends into a choice whose mapping content is itself a
                // ConcreteModel and merges that choice into the nested result. For example, with
                // [A, B] where B's own model holds C for the file, the result is C's entry merged
                // with B.
                if (override == null) {
                	return null;
                }
                DomChildOrAttribute dc = null;
                for (ConcreteChoice cc : _list) {
                    if (cc.getReference().getConfigFile() == override) {
                        dc = new DomChildOrAttribute();
                        dc.dadNode = cc;
                        break;
                    } else {
                        ComplexContentInterface cci = cc.dgetComplexContent(DadNode.MAPPING_VIEW_TREE);
                        if (cci instanceof ConcreteModel) {
                            dc = ((ConcreteModel) cci).getConcreteChoice(override);
                            if (dc != null) {
                                DadNodeUtils.merge(dc, cc);
                                break;
                            }
                        }
                    }
                }
                return dc;
            }

            @Override
            public ViewOnlyDadNode getNodeForNoOverride() {
            	return null;
            }

            @Override
            public ConfigObject getDefiningConfigObject() {
            	return NamedComponentDefinition.this;
            }

            @Override
            public Compositor dgetCompositor() {
                return _comp;
            }
            
            @Override
            public int dgetChildCount() {
                return _list.size();
            }

            @Override
            public int dgetIndexOfChild(Object aChild) {
                for (int i = 0; i < _list.size(); i++) {
                    if (_list.get(i) == aChild) {
                        return i;
                    }
                }
                return -1;
            }

            @Override
            public DadNode dgetChild(int index) {
                return _list.get(index);
            }

            @Override
            public DadNode dgetChildOfName(String name) {
                for (DadNode dn : _list) {
                    if (dn.getName().strequals(name)) {
                        return dn;
                    }
                }
                return null;
            }

			@Override
			public int rgetChildIndexForName(String name) {
				for (int i = 0; i < _list.size(); i++) {
					DadNode dn = _list.get(i);
					if (dn.getName().strequals(name)) {
						return i;
					}
				}
				return -1;
			}

            @Override
            public int rgetCompositorType() {
                return _comp.asInt();
            }

			@Override
			public String getModelDescription() {
				// Gives the description only when this content is the definition's active model;
				// inside a MyBasePlusChoices it returns null, and the wrapper supplies the
				// description instead.
				return (NamedComponentDefinition.this.d_concreteModel == this)
					? NamedComponentDefinition.this.getChoicesDescription()
					: null;
			}
        }
    }
    
    /**
     * Model that lays out the base content and the choices as a sequence; the base is the first
     * child and is what applies when no override is used.
     */
    private class MyBasePlusChoices extends BasePlusChoicesConcreteModel {
		MyBasePlusChoices(ViewOnlyDadNode base, ViewOnlyDadNode choices) {
			super(base, choices);
		}

		@Override
		public ViewOnlyDadNode getNodeForNoOverride() {
			return (ViewOnlyDadNode) _firstChild;
		}

		@Override
		public ConfigObject getDefiningConfigObject() {
			return NamedComponentDefinition.this;
		}

		@Override
		public Compositor dgetCompositor() {
			return Compositor.SEQUENCE_COMPOSITOR;
		}

		@Override
		public String getModelDescription() {
			return NamedComponentDefinition.this.getChoicesDescription();
		}
    }
    
    /**
     * Virtual child for one override, tied through a SmartReference to the override's config file;
     * subclasses make the reference and supply the content and format details.
     */
    abstract class ConcreteChoiceImpl extends ConfigObjectVirtualChild implements ConcreteChoice {
        private SmartReference _reference;
        
		@Override
		protected SmartReference[] getSmartReferences() {
			// Always a one-element array, holding null until setReference has run.
			SmartReference[] rtn = new SmartReference[1];
			rtn[0] = _reference;
			return rtn;
		}
		
		@Override
		protected void buildDesignTime1PostChildren() {
			// An unresolved reference gives no object, in which case nothing is built; otherwise
			// the referenced definition's references are instantiated so its content can be shown
			// here.
			NamedComponentDefinition ncd = (NamedComponentDefinition) _reference.getObject();
			if (ncd == null) {
				return;
			}
			ncd.instantiateAllReferences();
		}
    	
        /*
         * This simply delegates to the reference name.
         */
        @Override
        public Name getName() {
        	// The reference itself serves as the name, so the choice is named after the override
        	// it refers to.
        	return _reference;
        }
        
        @Override
		protected boolean isTopOfValidationHierarchy() {
			return true;
		}

		abstract ComplexContentInterface dgetComplexContent();
        
        abstract boolean isSameAs(ConcreteChoice other);
        
		@Override
		public abstract DadNode getRuntimeParentOverride(DadNode base);

		@Override
		public abstract DadNode getEquivalentRuntimeNode();
		
		@Override
		public abstract boolean equivalentRuntimeNodeExistsInMappingTree();
		
		@Override
		public boolean representsRuntimeOverride() {
			return true;
		}
		
		@Override
		public boolean representsBase() {
			return false;
		}

		@Override
		public boolean isEmptiable() {
			// Emptiability is judged as if the choice were an element over its mapping-view
			// content.
			return DadNodeUtils.isEmptiable(SchemaEquivalent.ELEMENT, dgetComplexContent(DadNode.MAPPING_VIEW_TREE));
		}

        @Override
        public ConfigObject getDefiningConfigObject() {
        	// Defining config object is the referenced override definition, not the enclosing one.
        	return getReferenceObject();
        }
    	
		@Override
		public String dgetDescriptionString() {
			return "Information which is specific to " + _reference.toString();
		}

        @Override
        public String getNameAndTag() {
            return _reference.toString();
        }

	    @Override
	    public MessageDefinitionGroup getDefiningGroup() {
	        return NamedComponentDefinition.this.getDefiningGroup();
	    }

	    @Override
	    public String getNamespaceURI() {
	        return getDefiningGroup().getTargetNamespace();
	    }

        @Override
        public abstract FormatSpecifications dgetFormatSpecifications();
		
		@Override
		public ComplexContentInterface dgetComplexContent(short usage) {
            ComplexContentInterface cci = dgetComplexContent();
			// Content that is not a ConcreteModel is returned for every usage; a nested concrete
			// model is hidden outside the mapping and component views.
			if (usage == DadNode.MAPPING_VIEW_TREE || usage == DadNode.COMPONENT_VIEW_TREE || !(cci instanceof ConcreteModel)) {
				return cci;
			} else {
				return EmptyComplexContent.getInstance(cci.dgetCompositor());
			}
		}
    	
        @Override
		public DadNode getParentDadNode() {
        	// When the choices content is itself the active model, the choices object is skipped
        	// and the enclosing definition is the parent; in a base-plus-choices model the choices
        	// object is the parent, and it is null when no choices are built.
        	return (NamedComponentDefinition.this.d_concreteChoices == null
        			|| NamedComponentDefinition.this.d_concreteModel != NamedComponentDefinition.this.d_concreteChoices._cct)
        		? NamedComponentDefinition.this.d_concreteChoices
        		: NamedComponentDefinition.this;
		}

        @Override
        public Occurrence getMinOccurs() {
            // In a base-plus-choices model, or under an abstract definition, the choice is
            // reported as required once; otherwise it may be absent.
            return (NamedComponentDefinition.this.d_concreteModel instanceof MyBasePlusChoices
            		|| NamedComponentDefinition.this.getAbstract())
            	? Occurrence.OCCURS_ONCE 
            	: Occurrence.OCCURS_ZERO;
        }
        
        abstract SmartReference makeReference(ConfigObject owner, ConfigFile referee);
        
        public void setReference(ConfigFile referee, ConfigUpdater originator) {
            // The old reference is finished before the new one is made, and it is still passed to
            // the change notification as the old value.
            if (_reference != null) {
                _reference.finished();
            }
            SmartReference oldRef = _reference;
            _reference = makeReference(this, referee);
            setReferenceState(_reference);
            fireChangedNotification("ConcreteChoiceReference", -1, oldRef, _reference, originator);
            
        }

        @Override
        public SmartReference getReference() {
            return _reference;
        }

        @Override
        public NamedComponentDefinition getReferenceObject() {
            // Null when the reference is unresolved, as buildDesignTime1PostChildren above allows
            // for.
            return (NamedComponentDefinition) _reference.getObject();
        }
    }

    /**
     * Walker callback that keeps a TreePath of the nodes being visited and, on the first child
     * whose namespace differs from this definition's, records an error naming that node's path.
     */
    private class CheckChildNamespaces extends NodeCallback {
        String _original;
        TreePath _treePath;
        
        CheckChildNamespaces() {
            // Captured once, before the walk; the caller only creates this callback when the
            // namespace is non-null, so the equals call below cannot be on null.
            _original = NamedComponentDefinition.this.getNamespaceURI();
        }
        
        @Override
        public boolean processPreChildren(DadNode node, AncestorNodes ancestors) {
            addToPath(node);
            // The validation result is handed back to the walker, which receives false once an
            // offending node is found.
            return validateNode(node);
        }
        
        @Override
        public void processPostChildren(DadNode node, AncestorNodes ancestors) {
            // Pops the node pushed in processPreChildren so the path follows the walk back up.
            _treePath = _treePath.getParentPath();
        }
        
        @Override
        public void processLeaf(DadNode node, AncestorNodes ancestors) {
            // A leaf is pushed, checked and popped at once, since it gets no post-children call.
            addToPath(node);
            validateNode(node);
            _treePath = _treePath.getParentPath();
        }

        /*
         * Returns true for success
         */
        private boolean validateNode(DadNode node) {
            // A node breaks the rule only when its group takes the namespace from the message, its
            // namespace is not blank and differs from the original, and it is not a NonXsdShadow
            // that has a base.
            if (node.getDefiningGroup() != null && node.getDefiningGroup().dHasNamespaceDefinedByMessage()) {
                String ns = node.getNamespaceURI();
                if (StringUtils.isNotBlank(ns)) {
                    if (!_original.equals(ns)) {
                    	if (!(node instanceof NonXsdShadow) || (((NonXsdShadow) node).getBase() == null)) {
		                    NamedComponentDefinition.this.setHasNonPrimitiveContentError(true);
		            		// The path is built before the caller pops the node, so it ends at the
		            		// offending node.
		            		NamedComponentDefinition.this.d_invalidNsError = "Overridden namespace not allowed at child: " + nodePath();
		            		return false;
                    	}
                    }
                }
            }
            return true;
        }
        
        private void addToPath(DadNode node) {
            if (_treePath == null) {
                _treePath = new TreePath(node);
            } else {
                _treePath = _treePath.pathByAddingChild(node);
            }
        }
    
        /**
         * Joins the names along the current path with "/", giving for example Root/Header/Id for a
         * node two levels below the root.
         */
        private String nodePath() {
            StringBuilder sb = new StringBuilder();
            
            int max = _treePath.getPathCount();
            for (int counter = 0; counter < max; counter++) {
                if (counter > 0) {
                    sb.append("/");
                }
                DadNode dn = (DadNode) _treePath.getPathComponent(counter);
                sb.append(dn.getName());
            }
            return sb.toString();
        }
    }
}
