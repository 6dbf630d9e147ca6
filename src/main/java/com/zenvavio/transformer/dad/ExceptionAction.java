/*
 * Implements an action step that always ends by throwing a UserException. When an "ExceptionText"
 * node-spec property exists, the message is assembled from the node specs collected by
 * updateInputs. Otherwise the plain exceptionText attribute is used. In the second design-time
 * pass, updateInputs fills the d_ arrays and the placeholder count in the literal text is checked
 * against the number of values supplied. buildRunTime pushes this step's exception set onto nested
 * node specs and installs MyExecutableAction on the containing ActionStep. That action reads the
 * d_ arrays, so the design-time pass must run before execution.
 */
package com.zenvavio.transformer.dad;

import com.zenvavio.transformer.configfiles.ConfigDecodable;
import com.zenvavio.transformer.configfiles.ConfigDecodableDecoder;
import com.zenvavio.transformer.configfiles.ConfigFileStructureException;
import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.configfiles.ConfigObjectRecursion;
import com.zenvavio.transformer.configfiles.ConfigUpdater;
import com.zenvavio.transformer.configfiles.DescriptorsContainer;
import com.zenvavio.transformer.configfiles.OrderedXMLFieldDescriptors;
import com.zenvavio.transformer.configfiles.XMLFieldDescriptor;
import com.zenvavio.transformer.mom.ActionException;
import com.zenvavio.transformer.mom.RepeatException;
import com.zenvavio.transformer.mom.SkipAction;
import com.zenvavio.transformer.mom.UserException;
import com.zenvavio.transformer.util.PlaceholderStringUtils;
import com.zenvavio.truncation.NonTruncatableLiteralString;
import com.zenvavio.truncation.Truncatable;
import com.zenvavio.truncation.TruncatableLiteralString;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** Action step that throws a UserException with either a fixed text or a text built from a format string
  * whose % characters are replaced by input values.
  */
public class ExceptionAction extends PropertyValueSet implements ActionStepSpecialization {
    public String getExceptionText() {
        return _exceptionText;
    }

    public void setExceptionText(String aValue, ConfigUpdater originator) {
        String existing = getExceptionText();
        _exceptionText = aValue;
        fireChangedNotification("exceptionText", -1, existing, aValue, originator);
    }

    private String _exceptionText;

    public void init() {
        super.init();
        _exceptionText = null;
    }

    /** Called when a definition has been completely read from the persistent store.
     *
     * @param parent the parent is not always available.
     */
    protected void endConstructionImpl(ConfigDecodableDecoder decoder, ConfigDecodable parent) throws
                                                                                               ConfigFileStructureException {
        super.endConstructionImpl(decoder, parent);
        ConfigObject.endConstruction(ExceptionActionDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptors(),
                ExceptionActionDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptorsOffset(), false,
                this);
    }

    private static class ExceptionActionDescriptorsHolder {
        private static final DescriptorsContainer DESCRIPTORS_CONTAINER = new DescriptorsContainer(
                ExceptionAction.class,
                getPropertyValueSetDescriptors(),
                makeExceptionActionDescriptors(),
                null
        );
    }

    private static Collection<XMLFieldDescriptor> makeExceptionActionDescriptors() {
        List<XMLFieldDescriptor> l = new ArrayList<XMLFieldDescriptor>();
        // The one local persisted field, an exceptionText string stored as an attribute.
        l.add(new XMLFieldDescriptor("exceptionText", "xs:string", XMLFieldDescriptor.ATTRIBUTE_REP, 0, 1));
        return l;
    }

    protected static OrderedXMLFieldDescriptors getExceptionActionDescriptors() {
        return ExceptionActionDescriptorsHolder.DESCRIPTORS_CONTAINER.getDescriptors();
    }

    protected OrderedXMLFieldDescriptors getDescriptors() {
        return getExceptionActionDescriptors();
    }

    /**
     * mySet is the set returned by getSpecificBaseAERSet, captured by the anonymous callback.
     * rsetAER is applied to each NodeSpec that the recursion from this object visits. The
     * containing object must be an ActionStep; otherwise the cast throws.
     */
    protected void buildRunTime() {
        ActionExceptionSet mySet = getSpecificBaseAERSet();
        ConfigObjectRecursion pushdownAER = new ConfigObjectRecursion()
        {
            public  boolean   preCallback(ConfigObject origin,ConfigObject branch)
            {
              if (branch instanceof NodeSpec)
              {
                 NodeSpec spec   = (NodeSpec)branch;
                         spec.rsetAER(mySet,false);
              }
              return true;
            }
        };
        pushdownAER.recurse(this); // this sets the NODESPEC <--> AER RELATIONSHIP

        ActionStep ma = (ActionStep) getContainingObject();
        ma.r_executableAction = new MyExecutableAction();
    }

    public boolean endsWithReturn() {
        return true;
    }

    public boolean shouldExecuteIfBreakpoint() {
        return true;
    }


    /** Creates a new Truncatable for this action's exception text.
     *
     * @return the Truncatable
     */
    public Truncatable getTruncatable() {
        // Priority runs as follows: the node spec held by the ExceptionText property, then the
        // literal exceptionText, then the fixed word "Exception" as a non-truncatable string.
        Property p = getTextProperty();
        if (p != null) {
            NodeSpec ns = (NodeSpec) p.getValue();
            if (ns != null) return ns.getTruncatable();
        }
        if (_exceptionText != null) return new TruncatableLiteralString(_exceptionText);
        return new NonTruncatableLiteralString("Exception");
    }

    /**
     * Only the first property named ExceptionText is considered. A null spec removes that property
     * if it exists. Otherwise a new node-spec property either replaces it in place or is added
     * when it is absent.
     */
    public void setTextProperty(NodeSpec spec, ConfigUpdater originator) {
        int currentIndex = -1;
        for (int i=0;i< getPropertyCount();++i) {
            Property p = getProperty(i);
            if (p.getName().strequals(EXCEPTION_TEXT)) {
                currentIndex = i;
                break;
            }
        }
        if (spec == null) {
            if (currentIndex != -1) removeProperty(currentIndex, originator);
        } else {
            Property p = Property.createNodeSpecValue(EXCEPTION_TEXT, spec);
            if (currentIndex == -1) addProperty(p, originator);
            else replaceProperty(getProperty(currentIndex), p, originator);
        }
    }

    public PropertyDefinition getTextPropertyDefinition() {
        return PROPERTY_DEFINITIONS.getPropertyDefinition(EXCEPTION_TEXT);
    }

    /**
     * Linear scan; returns the first property named ExceptionText, or null when there is none.
     */
    public Property getTextProperty() {
        for (int i=0;i< getPropertyCount();++i) {
            Property p = getProperty(i);
            if (p.getName().strequals(EXCEPTION_TEXT)) {
                return p;
            }
        }
        return null;
    }

    /**
     * Design-time state: the number of node-spec properties, their effective properties and their
     * node-spec values. A slot in d_inputMNS is null when its property is missing or its value is
     * not a NodeSpec. Both design-time passes clear these fields, updateInputs fills them, and
     * MyExecutableAction reads d_inputMNS.
     */
    int d_inputCount; Property [] d_inputProp; NodeSpec [] d_inputMNS;

    protected void buildDesignTime1PostChildren() {
        super.buildDesignTime1PostChildren();
        d_inputCount = 0; d_inputProp = null; d_inputMNS = null;
        // The property set is built from the single shared definition set of six definitions.
        makePropertySet(new PropertyDefinitionSet[] {PROPERTY_DEFINITIONS},null);
    }

    /**
     * The inputs are collected only after the base pass has run. The placeholder check applies
     * only when the text property holds a NodeSpec with a literal.
     */
    protected void buildDesignTime2PostChildren() {
        d_inputCount = 0; d_inputProp = null; d_inputMNS = null;
        checkPrimitiveProblems();
        super.buildDesignTime2PostChildren();
        updateInputs();
        setHasNonPrimitiveContentError(false);

        Property pt = getTextProperty();
        if (pt != null) {
            Object o = pt.getValue();
            if (o instanceof NodeSpec) {
                NodeSpec ns = (NodeSpec) o;
                if (ns.getLiteral() != null) {
                    String literalFormatString = ns.getLiteral().getInterpolatedString();

                    boolean seenNA = false;
                    int replacements = 0;
                    // Definition index i is paired with property index i, which assumes properties
                    // follow definition order. The loop stops once the properties run out. Once an
                    // input is empty, later filled inputs are marked unusable but are still
                    // counted. For example, with Input1 empty and Input2 set, Value 2 gets "Cannot
                    // specify Value 2 when previous values are N/A" and replacements is 1.
                    for (int i = 0; i < PROPERTY_DEFINITIONS.getPropertyDefinitionCount(); i++) {
                        PropertyDefinition pdef = PROPERTY_DEFINITIONS.getPropertyDefinition(i);
                        if (getPropertyCount() == i) break;
                        String name = pdef.getName().toString();
                        if (name.equals(EXCEPTION_TEXT)) {
                        }
                        else {
                          Property p = getProperty(i);
                          if (p != null && p.getValue() != null) {
                            if (seenNA) {p.setUnusable("Cannot specify "+pdef.getLabel()+" when previous values are N/A");}
                            replacements++;
                          } else {
                            seenNA = true;
                          }
                        }
                    }
                    List pieces = PlaceholderStringUtils.parseFormatString(literalFormatString);
                    // The piece count minus one is taken as the number of % signs. For example,
                    // with 3 pieces and one value, the text property is marked unusable with "2 %
                    // signs but 1 value".
                    if (pieces.size() - 1 != replacements) {
                        pt.setUnusable("" + (pieces.size() - 1) + " % signs but " + replacements + " value" + (replacements == 1 ? "" : "s"));
                    }
                }
            }
        }
        // The primitive-problem check runs again after the markings above. Child error flags are
        // then reset on each property, last to first, and finally on this object.
        checkPrimitiveProblems();
        for (int i=getPropertyCount()-1;i>=0;--i) {
            Property p = getProperty(i);
            p.resetChildErrorFlags();
        }
        resetChildErrorFlags();
    }


       /**
        * Every definition of type "nodespec" is collected, and that includes ExceptionText itself.
        * So when the set keeps declaration order, the text's node spec comes first, followed by
        * Value 1 to Value 5. getEffectiveProperty results may be null; that case is handled below.
        */
       protected void updateInputs()   {
       

        d_inputCount        = 0;
        PropertySet ps      = dgetPropertySet();
        int         size    = ps.size();
        ArrayList   inputList  = new ArrayList(size);
        for (int i=0;i<size;++i) {
            PropertyDefinition pdef = ps.getPropertyDefinition(i);
            if (pdef.getType().strequals("nodespec")) {
                Property p = ps.getEffectiveProperty(i);
                d_inputCount++;
                inputList.add(p);
            }
        }
        // Both arrays are sized to the exact count, so toArray fills d_inputProp in place.
        d_inputProp = new Property[d_inputCount];
        d_inputMNS  = new NodeSpec[d_inputCount];
        inputList.toArray(d_inputProp);
        for (int i=0;i<d_inputCount;++i) {
            if (d_inputProp[i] == null) {
                d_inputMNS[i] = null;
            } else {
                Object o = d_inputProp[i].getValue();
                if (o instanceof NodeSpec) d_inputMNS[i] = (NodeSpec) o;
                else d_inputMNS[i] = null;
            }
        }
    }

    /** Get strings that can be searched.
     *
     * @return the searchable strings.
     */
    public List<SearchableString> getSearchableStrings() {
        return SearchableStringProvider.DEFAULT.getSearchableStrings(this);
    }

    /**
     * Always ends by throwing. When the text property exists, the message is combined at runtime
     * from d_inputMNS. Otherwise the stored exceptionText is used, which may be null. The step's
     * reporting key is traced first when detailed tracing is on.
     */
    class MyExecutableAction implements ActionStep.ExecutableAction {

        public void execute(ActionRuntime runtime)
            throws ActionException, RepeatException, ActionRuntime.BreakpointBreak, SkipAction {

            if (runtime.isDetailedTraceEnabled())
                runtime.trace(getContainingObject().getReportingKey());
            Property p = getTextProperty();
            if (p != null) {
                throw new UserException(PlaceholderStringUtils.combineStrings(runtime,d_inputMNS));
            }
            throw new UserException(_exceptionText);
        }
    }

    /**
     * True when either this object or one of its children is flagged in error.
     */
    public boolean isThisOrSpecificChildInError() {
      return this.isChildInError()|| this.isInError();
    }

    /**
     * One definition set is shared by every instance; index 0 is ExceptionText and indexes 1 to 5
     * are the inputs.
     */
    private static final PropertyDefinitionSet PROPERTY_DEFINITIONS = new InputOutputPropertyDefinitions();

    public static class InputOutputPropertyDefinitions extends PropertyDefinitionSet {
        public InputOutputPropertyDefinitions() {
            PropertyDefinition tagPdef = PropertyDefinition.createOptionalDefinition(EXCEPTION_TEXT, "nodespec",
                    "The Exception text to report: % characters will be replaced by the values below.");
            Property metaOp;
            metaOp = Property.createLabel(EXCEPTION_TEXT_LABEL);
            tagPdef.addMetaProperty(metaOp, null);
            addPropertyDefinition(tagPdef, null);
            // Creates the optional node-spec definitions Input1 to Input5, labelled "Value 1" to
            // "Value 5".
            for (int i = 1; i <= 5; ++i) {
                PropertyDefinition in = PropertyDefinition.createOptionalDefinition(INPUT + i, "nodespec",
                        "A value to include in place of a % character");
                metaOp = Property.createLabel("Value " + i);
                in.addMetaProperty(metaOp, null);
                addPropertyDefinition(in, null);
            }
        }
    }


    public static final String EXCEPTION_TEXT_LABEL = "Exception Text";
    /**
     * Property name that the text lookups and the placeholder check match against; distinct from
     * the "exceptionText" attribute.
     */
    public static final String EXCEPTION_TEXT = "ExceptionText";
    /**
     * Prefix for the input property names, to which 1 to 5 are appended.
     */
    public static final String INPUT = "Input";




    public int[] getApplicableAERScenarios() {
      return APPLICABLE_AER_SCENARIOS;
    }

    /**
     * The base exception set is always the one returned by ActionExceptionSet.getIgnoreAllSet, and
     * specificAERSetIsImmutable reports it as fixed.
     */
    public ActionExceptionSet getSpecificBaseAERSet() {
      return ActionExceptionSet.getIgnoreAllSet();
    }

    public boolean specificAERSetIsImmutable() {
      return true;
    }

    private static final int[] APPLICABLE_AER_SCENARIOS  = {
         0     , 1     , 2     , 3,     4
    };

}
