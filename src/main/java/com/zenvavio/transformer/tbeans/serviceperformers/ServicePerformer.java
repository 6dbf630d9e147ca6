/*
 * Forms the abstract base of a TBean that carries out one exposed service operation, and turns
 * that operation's configuration into the settings used to move data into and out of a MomNode.
 * setProperties stores the owning operation and reads the parameter types, input format, defaults,
 * validation, error-report style and output format into instance fields. momFromString,
 * momFromBytes, momFromObject and createMomFromInput parse an incoming value into a MomNode, and
 * momToString, momToBytes, wrapMom and getExposedReturnValue serialise a result back out,
 * optionally with a validation report. Subclasses supply performService, the group lookups and the
 * type checks; validateParameterTypes and the failure-point names need setProperties to have run
 * first.
 */
package com.zenvavio.transformer.tbeans.serviceperformers;

import com.ellaria.translator.tbeans.InputFormat;
import com.ellaria.translator.tbeans.OutputFormat;
import com.zenvavio.transformer.configfiles.ConfigFileContentException;
import com.zenvavio.transformer.configfiles.ConfigFileStructureException;
import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.configfiles.DataSourcesPool;
import com.zenvavio.transformer.configfiles.InvalidConfigFileException;
import com.zenvavio.transformer.configfiles.InvalidConfigFileRuntimeException;
import com.zenvavio.transformer.configfiles.Project;
import com.zenvavio.transformer.configfiles.RuntimeContext;
import com.zenvavio.transformer.dad.BusinessObjectType;
import com.zenvavio.transformer.dad.DadNode;
import com.zenvavio.transformer.dad.DadNodeSerializability;
import com.zenvavio.transformer.dad.DadNodeUtils;
import com.zenvavio.transformer.dad.ExposedServiceOperation;
import com.zenvavio.transformer.dad.MDGRelated;
import com.zenvavio.transformer.dad.MessageDefinitionGroup;
import com.zenvavio.transformer.dad.MomNodeBasket;
import com.zenvavio.transformer.dad.Property;
import com.zenvavio.transformer.dad.PropertyDefinition;
import com.zenvavio.transformer.dad.PropertyDefinitionSet;
import com.zenvavio.transformer.dad.PropertySet;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.dad.TBeanInfo;
import com.zenvavio.transformer.exposedservices.ValidatedBytesMessage;
import com.zenvavio.transformer.exposedservices.ValidatedObjectMessage;
import com.zenvavio.transformer.exposedservices.ValidatedStringMessage;
import com.zenvavio.transformer.externalobjects.MomToObject;
import com.zenvavio.transformer.externalobjects.ObjectToMom;
import com.zenvavio.transformer.mom.ActionException;
import com.zenvavio.transformer.mom.DataException;
import com.zenvavio.transformer.mom.DataStateException;
import com.zenvavio.transformer.mom.ExceptionMask;
import com.zenvavio.transformer.mom.MomNode;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.ParseException;
import com.zenvavio.transformer.mom.SimpleNode;
import com.zenvavio.transformer.mom.UnrecognizedMessageException;
import com.zenvavio.transformer.mom.ValidationFailureException;
import com.zenvavio.transformer.mom.WriteMessageContentException;
import com.zenvavio.transformer.tbeans.TBean;
import com.zenvavio.transformer.tbeans.propertytypes.OptionPropertyValue;
import com.zenvavio.transformer.transport.BytesBasket;
import com.zenvavio.transformer.transport.ItemBasket;
import com.zenvavio.transformer.transport.ObjectBasket;
import com.zenvavio.transformer.transport.StringBasket;
import com.zenvavio.transformer.util.XMLSerializer;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.xml.transform.Result;

import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public abstract class ServicePerformer extends TBean {
	
	/**
	 * Message of the InputTypeMismatchException that createMomFromInput throws when the runtime
	 * class of the input does not match the configured input ParameterType.
	 */
	public static final String INCORRECT_INPUT_TYPE = "Service Operation called with incorrect input type";
    /**
     * Type of object passed in as the input parameter or returned as the output parameter:
     * a String, a byte array, a MomNode or an external Object.
     */
    public enum ParameterType {
        STRING, BYTES, MOM, OBJECT
    }

    /**
     * Chooses how getErrorReport renders exceptions: TEXT uses the plain exception report, XML
     * serialises the exception array, and ANNOTATE dumps the whole node for a MomNode but
     * serialises the exceptions for a basket.
     */
    public enum ErrorReportStyle {TEXT, XML, ANNOTATE}

	/**
	 * Shared ParameterType option; setProperties and getDynamicPropertyDefinitions use it as the
	 * fallback for both the input and the output parameter type.
	 */
	private static final String NAME_PARAMETER_TYPE = "ParameterType";
    public static final String NAME_INPUT_PARAMETER_TYPE = "InputParameterType";
    public static final String NAME_OUTPUT_PARAMETER_TYPE = "OutputParameterType";
    public static final String NAME_INPUT_FORMAT = "InputFormat";
    private static final String NAME_USE_DEFAULTS = "UseInputDefaults";
    private static final String NAME_INPUT_VALIDATION = "InputValidation";
    public static final String NAME_OUTPUT_FORMAT = "OutputFormat";
    public static final String OPV_STRING = "String";
    private static final String OPV_MOM_NODE = "MomNode";
    private static final String OPV_EXT_OBJ = "External Object";
    public static final String OPV_BYTES = "Bytes";
    public static final String NAME_OUTPUT_VALIDATION = "OutputValidation";
    public static final String NAME_ERROR_REPORT_STYLE = "ErrorReportStyle";

    /**
     * Option texts of the OutputFormat property, each matched exactly by setOutputFormatProperty;
     * any other text becomes OutputFormat.RAW.
     */
    private static final String OUTPUT_FORMAT_INTERNAL_TEXT  = "Internal";
    private static final String OUTPUT_FORMAT_JSON_TEXT  = "JSON";
    private static final String OUTPUT_FORMAT_JSON_UNFORMATTED_TEXT = "JSON (Unformatted)";

    private static final String OUTPUT_FORMAT_FORMATTED_XML_NO_PREFIX = "XML (Formatted, No prefix)";
    private static final String OUTPUT_FORMAT_UNFORMATTED_XML_NO_PREFIX = "XML (Unformatted, No prefix)";
    private static final String OUTPUT_FORMAT_FORMATTED_TEXT  = "Formatted XML";
    private static final String OUTPUT_FORMAT_UNFORMATTED_TEXT  = "Unformatted XML";
    private static final String OUTPUT_FORMAT_UNDECLARED_TEXT  = "Undeclared XML";
    /**
     * Option texts of the newer OutputValidation property, as produced by
     * mapFromOldToNewOutputValidation.
     */
    private static final String OUTPUT_VALIDATION_NONE_TEXT = "No Validation";
	private static final String OUTPUT_VALIDATION_ABORT_TEXT = "Abort on Error";

    private static final String OUTPUT_VALIDATION_REPORT_TEXT = "Error Report";

    /**
     * Texts of the older combined OutputValidation option, which bundled the validation choice and
     * the report style into one value; the abort text is the same string as
     * OUTPUT_VALIDATION_ABORT_TEXT.
     */
    private static final String OLD_OUTPUT_VALIDATION_ABORT = "Abort on Error";
    private static final String OLD_OUTPUT_VALIDATION_TEXT_REPORT = "Text Error Report";
	private static final String OLD_OUTPUT_VALIDATION_XML_REPORT = "XML Error Report";
	private static final String OLD_OUTPUT_VALIDATION_ANNOTATED_REPORT = "Annotated Message";

    /**
     * The ErrorReportStyle option values reuse the older combined texts, so for example "XML Error
     * Report" is both an old validation value and the current XML style value.
     */
    protected static final String ERROR_REPORT_STYLE_TEXT = OLD_OUTPUT_VALIDATION_TEXT_REPORT;
    protected static final String ERROR_REPORT_STYLE_XML = OLD_OUTPUT_VALIDATION_XML_REPORT;
    protected static final String ERROR_REPORT_STYLE_ANNOTATE = OLD_OUTPUT_VALIDATION_ANNOTATED_REPORT;



    /**
     * Defaults that stay in force when setProperties is given a null properties map or when the
     * configuration leaves a property unset.
     */
    private ParameterType inputType = ParameterType.BYTES;
    private ParameterType outputType = ParameterType.BYTES;
    private InputFormat inputFormat = InputFormat.RAW;
	private boolean useDefaultValues = true;
    private boolean validateInput = true;
    /**
     * Drives whether wrapMom fills in isValid and errorReport, and whether the exposed return
     * value is wrapped in a Validated*Message.
     */
    private OutputValidation validateOutput = OutputValidation.NONE;
    private ErrorReportStyle errorReportStyle = ErrorReportStyle.TEXT;
    private OutputFormat outputFormat = OutputFormat.RAW;

    /**
     * Set on every setProperties call; validateParameterTypes and both failure-point getters
     * dereference it, so they need setProperties to have run first.
     */
    protected ExposedServiceOperation _operationDefinition;

    /**
     * Cached by loadRunTime from the subclass; stays null until loadRunTime is called.
     */
    private DadNode fixedDadNode;

    //-------------------------------------
    // basket handling


    public static String getBasketClass(ParameterType type) {
        // Maps a parameter type to the simple name of its basket class; MOM has no basket and
        // falls to the default, so it throws InputTypeMismatchException just as a null type would
        // fail the switch.
        switch (type) {
            case STRING:
                return "StringBasket";
            case BYTES:
                return "BytesBasket";
            case OBJECT:
                return "ObjectBasket";
            default:
                throw new InputTypeMismatchException("Unexpected type " + type);
        }
    }

    @Override
    public int instancePattern() {
        // Returns the inherited CONTEXT_SPECIFIC constant as this bean's instance pattern.
        return CONTEXT_SPECIFIC;
    }

    /**
     * Returns null when the property is absent or when its value is not a String; in the second
     * case the property is also marked unusable with the reason "must be a string", so callers
     * must handle null either way.
     */
    protected String getStringProperty(TBeanConfiguration config, String name) {
        String result = null;
        Object prop = config.getPropertyValue(name);
        if (prop != null) {
            if (prop instanceof String) {
                result = (String) prop;
            } else {
                config.setPropertyUnusable(name, "must be a string");
            }
        }
        return result;
    }

    //**************************************************************************
    //** methods related to dynamic properties
    //**************************************************************************

    /**
     * This recipe is called as part of a group of methods used when a
     * TBeanConfiguration object is being used to generate the property
     * definitions associated with a TBeanInfo object
     *
     * @param owner a ConfigObject serving as the outer context for the TBean
     * via a reference
     * @param configuration the TBeanConfiguration requesting the information
     *
     * @return the desired PropertyDefinitionSet or null if the default
     * definitionSet of the TBeanInfo object is to be used.
     */
    @Override
    public PropertyDefinitionSet getDynamicPropertyDefinitions(ConfigObject owner, TBeanConfiguration configuration) {
        //If the "ParameterType" property is set to something other than "Bytes", the
        //"InputParameterType" and "OutputParameterType" property definitions are replaced with copies whose
        //"DefaultValue" is the chosen parameter type.
        Object o = configuration.getPropertyValue(NAME_PARAMETER_TYPE);
        // With no ParameterType value, or with the value "Bytes", the method returns null and the
        // TBeanInfo's own definitions are used unchanged.
        if (o != null) {
            //Copy the existing PropertyDefinitionSet and alter the properties as appropriate
            String type = ((OptionPropertyValue) o).value;
            // Example: ParameterType "String" builds a new set whose InputParameterType and
            // OutputParameterType definitions both carry DefaultValue "String".
            if (!OPV_BYTES.equals(type)) {
                // a copy of the propertyDefinitionSet must be created
                PropertyDefinitionSet newDefinitionSet = new PropertyDefinitionSet();
                // instantiate all necessary levels
                newDefinitionSet.setProject(owner.getProject());
                // The new set gets the owner's project and has its references instantiated before
                // any definition is added to it.
                newDefinitionSet.instantiateAllReferences();
                // extract the base PropertyDefinitionSet from the configuration
                PropertyDefinitionSet baseDefinitionSet = (TBeanInfo) configuration.getReference().getObject();
                // copy each PD in turn
                for (int i = 0; i < baseDefinitionSet.getPropertyDefinitionCount(); i++) {
                    PropertyDefinition oldPd = baseDefinitionSet.getPropertyDefinition(i);
                    // Each definition is added as the result of cloneSelf, so the DefaultValue
                    // edits below are made on the definitions held by the new set and not on those
                    // of the TBeanInfo.
                    PropertyDefinition newPd = (PropertyDefinition) oldPd.cloneSelf();
                    newDefinitionSet.addPropertyDefinition(newPd, null);
                }
                // find the two properties of interest and replace their default value.
                PropertyDefinition pd = newDefinitionSet.getPropertyDefinition(NAME_INPUT_PARAMETER_TYPE);
                // An existing DefaultValue meta-property is removed before the one holding the
                // chosen type is added.
                Property defaultMetaProp = pd.getMetaProperty("DefaultValue");
                if (defaultMetaProp != null) {
                    pd.removeMetaProperty(defaultMetaProp, null);
                }
                defaultMetaProp = Property.createStringValue("DefaultValue", type);
                pd.addMetaProperty(defaultMetaProp, null);
                // Same replacement for the output parameter type; both lookups assume the base set
                // defines these two names, since pd is dereferenced without a null check.
                pd = newDefinitionSet.getPropertyDefinition(NAME_OUTPUT_PARAMETER_TYPE);
                defaultMetaProp = pd.getMetaProperty("DefaultValue");
                if (defaultMetaProp != null) {
                    pd.removeMetaProperty(defaultMetaProp, null);
                }
                defaultMetaProp = Property.createStringValue("DefaultValue", type);
                pd.addMetaProperty(defaultMetaProp, null);
                return newDefinitionSet;
            }
        }
        return null;
    }


    /**
     * Marks the effective InputParameterType or OutputParameterType property unusable when the
     * chosen type does not fit the operation; for External Object this class checks it itself, and
     * for every other type it delegates to the abstract validate*TypeForService methods.
     */
    public void validateParameterTypes() {
        PropertySet propertySet = _operationDefinition.dgetPropertySet();
        //get the inputParameterType and check that it is usable with the possible input of the service description
        ParameterType inputParameterType = getInputParameterType();
        int idx = propertySet.indexForName(NAME_INPUT_PARAMETER_TYPE);
        Property p = propertySet.getEffectiveProperty(idx);
        if (inputParameterType == ParameterType.OBJECT) {
            // this is only valid if the service description is a group associated with
            // an externalObjectManager
            MessageDefinitionGroup mdg = getInputMDGForOperation();
            // External Object is refused only when a group exists, the property is set and the
            // group has no external object definition reference; a null group or property leaves
            // nothing marked.
            if (mdg != null) {
                if (p != null) {
                    if (mdg.getExternalObjectDefinitionReference() == null) {
                        p.setUnusable("Cannot use External Object unless the group is associated with an ExternalObjectManager");
                    }
                }
            }
        } else {
            validateInputTypeForService(inputParameterType, p);
        }
        //get the output type and check that it is usable with the possible output of the service description
        ParameterType outputParameterType = getOutputParameterType();
        idx = propertySet.indexForName(NAME_OUTPUT_PARAMETER_TYPE);
        p = propertySet.getEffectiveProperty(idx);
        if (outputParameterType == ParameterType.OBJECT) {
            // this is only valid if the service description is a group associated with
            // an externalObjectManager
            MessageDefinitionGroup mdg = getOutputMDGForOperation();
            if (mdg != null) {
                if (p != null) {
                    if (mdg.getExternalObjectDefinitionReference() == null) {
                        p.setUnusable("Cannot use External Object unless the group is associated with an ExternalObjectManager");
                    }
                }
            }
        } else {
            validateOutputTypeForService(outputParameterType, p);
        }
    }

    /**
     * Checks that the selected ParameterType of the input parameter is valid for the input of the
     * service performer.
     */
    protected abstract void validateInputTypeForService(ParameterType inputParameterType, Property p);

    /**
     * Checks that the selected ParameterType of the output parameter is valid for the output of the
     * service performer.
     */
    protected abstract void validateOutputTypeForService(ParameterType outputParameterType, Property p);

    @Override
    public void setProperties(ConfigObject owner, Map properties, TBeanConfiguration configuration) {
        // The owner is cast to ExposedServiceOperation, so any other ConfigObject owner fails with
        // ClassCastException.
        _operationDefinition = (ExposedServiceOperation) owner;
        if (properties != null) {
            Object o = configuration.getPropertyValue(NAME_PARAMETER_TYPE);
            ParameterType defaultParamType;
            // Example: ParameterType "String", no InputParameterType and OutputParameterType
            // "MomNode" give inputType STRING and outputType MOM.
            defaultParamType = o == null ? ParameterType.BYTES : getParameterTypeFromProperty((OptionPropertyValue) o);

            o = configuration.getPropertyValue(NAME_INPUT_PARAMETER_TYPE);
            inputType = o == null ? defaultParamType : getParameterTypeFromProperty((OptionPropertyValue) o);

            o = configuration.getPropertyValue(NAME_OUTPUT_PARAMETER_TYPE);
            outputType = o == null ? defaultParamType : getParameterTypeFromProperty((OptionPropertyValue) o);

            o = configuration.getPropertyValue(NAME_INPUT_FORMAT);
            if (o != null) {
                String prop = ((OptionPropertyValue) o).value;
                // Only "XML" and "JSON" change inputFormat; any other option text leaves the
                // previous value, which starts as RAW.
                if ("XML".equals(prop)) {
                    inputFormat = InputFormat.XML;
                } else if ("JSON".equals(prop)) {
                    inputFormat = InputFormat.JSON;
                }
            }

            Boolean bool = (Boolean) configuration.getPropertyValue(NAME_USE_DEFAULTS);
            // A missing Boolean counts as true, so input defaults and input validation are on
            // unless they are explicitly set to false.
            useDefaultValues = bool == null || bool;

            bool = (Boolean) configuration.getPropertyValue(NAME_INPUT_VALIDATION);
            validateInput = bool == null || bool;

        }

        // These three run even when properties is null, and each one returns early, keeping its
        // field, when its own property is unset.
        setOutputValidationProperty(configuration);
        setErrorReportStyleProperty(configuration);
        setOutputFormatProperty(configuration);
    }

    public ExposedServiceOperation getOperationDefinition() {
        return _operationDefinition;
    }

    private void setOutputValidationProperty(TBeanConfiguration configuration) {
        Object o = configuration.getPropertyValue(NAME_OUTPUT_VALIDATION);
        if (o == null) {
            return;
        }

        String prop = ((OptionPropertyValue) o).value;
        // "Error Report" gives REPORT and "Abort on Error" gives ABORT; any other text, including
        // "No Validation", gives NONE.
        switch (prop) {
            case OLD_OUTPUT_VALIDATION_ABORT:
                validateOutput = OutputValidation.ABORT;
                break;
            case OUTPUT_VALIDATION_REPORT_TEXT:
                validateOutput = OutputValidation.REPORT;
                break;
            default:
                validateOutput = OutputValidation.NONE;
                break;
        }
    }

    private void setErrorReportStyleProperty(TBeanConfiguration configuration) {
        Object o = configuration.getPropertyValue(NAME_ERROR_REPORT_STYLE);
        if (o == null) {
            return;
        }
        String prop = ((OptionPropertyValue) o).value;
        // "XML Error Report" gives XML and "Annotated Message" gives ANNOTATE; every other text
        // gives TEXT.
        switch (prop) {
            case OLD_OUTPUT_VALIDATION_XML_REPORT:
                errorReportStyle = ErrorReportStyle.XML;
                break;
            case OLD_OUTPUT_VALIDATION_ANNOTATED_REPORT:
                errorReportStyle = ErrorReportStyle.ANNOTATE;
                break;
            default:
                errorReportStyle = ErrorReportStyle.TEXT;
                break;
        }
    }

    private void setOutputFormatProperty(TBeanConfiguration configuration) {
        Object o = configuration.getPropertyValue(NAME_OUTPUT_FORMAT);
        if (o == null) {
            return;
        }
        String prop = ((OptionPropertyValue) o).value;
        // any unrecognised option text maps to RAW
        if (prop != null) {
            switch (prop) {
                case OUTPUT_FORMAT_INTERNAL_TEXT:
                    outputFormat = OutputFormat.INTERNAL;
                    break;
                case OUTPUT_FORMAT_JSON_TEXT:
                    outputFormat = OutputFormat.JSON;
                    break;
                case OUTPUT_FORMAT_JSON_UNFORMATTED_TEXT:
                    outputFormat = OutputFormat.JSON_UNFORMATTED;
                    break;
                case OUTPUT_FORMAT_FORMATTED_TEXT:
                    outputFormat = OutputFormat.PRETTY_XML;
                    break;
                case OUTPUT_FORMAT_UNFORMATTED_TEXT:
                    outputFormat = OutputFormat.UNFORMATTED_XML;
                    break;
                case OUTPUT_FORMAT_UNDECLARED_TEXT:
                    outputFormat = OutputFormat.UNDECLARED_XML;
                    break;
                case OUTPUT_FORMAT_UNFORMATTED_XML_NO_PREFIX:
                    outputFormat = OutputFormat.XML_UNFORMATTED_NO_PREFIX;
                    break;
                case OUTPUT_FORMAT_FORMATTED_XML_NO_PREFIX:
                    outputFormat = OutputFormat.XML_FORMATTED_NO_PREFIX;
                    break;
                default:
                    outputFormat = OutputFormat.RAW;
                    break;
            }
        }
    }


    public abstract DefinitionType getDefinitionType();

    public abstract RuleSetSupport getRuleSetSupport();

    // the fixed input dadNode of the operation, stored by loadRunTime
    public abstract DadNode getFixedDadNodeFromOperation();

    public ParameterType getInputParameterType() {
        return inputType;
    }

    /**
     * Class of the value that createMomFromInput accepts for the configured input type, for
     * example byte[].class for the BYTES default.
     */
    public Class<?> getInputParameterClass() {
        return parameterClassForType(inputType);
    }

    public Class<?> getOutputParameterClass() {
        return parameterClassForType(outputType);
    }

    public ParameterType getOutputParameterType() {
        return outputType;
    }

    public Class<?> getExposedReturnValueClass() {
        // Only REPORT validation changes the exposed class: STRING, BYTES and OBJECT become their
        // Validated*Message types, while MOM stays MomNode, matching what getExposedReturnValue
        // returns.
        if (!outputIncludesValidationReport()) {
            return parameterClassForType(outputType);
        }
        switch (outputType) {
            case STRING:
                return ValidatedStringMessage.class;
            case BYTES:
                return ValidatedBytesMessage.class;
            case OBJECT:
                return ValidatedObjectMessage.class;
            case MOM:
                return MomNode.class;
            default:
                throw new IllegalStateException("Unexpected outputFormat " + outputFormat);
        }
    }

    public InputFormat getInputFormat() {
        return inputFormat;
    }

    public OutputFormat getOutputFormat() {
        return outputFormat;
    }

    public boolean useDefaultValues() {
        return useDefaultValues;
    }

    public boolean inputValidation() {
        return validateInput;
    }

    public ServicePerformer.OutputValidation getOutputValidation() {
        return validateOutput;
    }

    public ServicePerformer.ErrorReportStyle getErrorReportStyle() {
        return errorReportStyle;
    }

    /**
     * Null until loadRunTime has been called.
     */
    public DadNode getFixedInputDadNode() {
        return fixedDadNode;
    }

    public abstract boolean exposesEntireGroup();

    public abstract MessageDefinitionGroup getInputMDGForOperation();

    public abstract MessageDefinitionGroup getOutputMDGForOperation();

    //-------------------------------------------------------------

    public void loadRunTime() throws ConfigFileContentException, ConfigFileStructureException {

        // Asks the subclass for the operation's fixed node and caches it for getFixedInputDadNode.
        fixedDadNode = getFixedDadNodeFromOperation();

    }

    /**
     * Does nothing here; fixedDadNode keeps its cached value.
     */
    public void unloadRunTime() {
    }

    //-----------------------------------------------------
    // transforming input into MoM

    public MomNode momFromObject(Object input, DadNode dadNode) throws ParseException {
        // Checked failures from building the node become ParseException against this dadNode; a
        // configuration failure is rethrown unchecked as InvalidConfigFileRuntimeException.
        try {
            MomNode mom;
            // if the dadNode is not associated with a defining group - make a nominal
            // node with an Object instance value
            if (dadNode.getDefiningGroup() == null) {
                // A node without a defining group holds the whole input as its object value; this
                // relies on makeMom returning a SimpleNode for such a node, otherwise the cast
                // fails.
                SimpleNode mn = (SimpleNode) MomNode.makeMom(dadNode);
                mn.setObjectValue(input);
                mom = mn;
            } else {
                // With a defining group, the object is converted through ObjectToMom using the
                // node's project and the group's name.
                mom = ObjectToMom.makeMom(input,
                        dadNode.getProject(),
                        dadNode.getDefiningGroup().getName().toString()
                );
            }
            return mom;
        } catch (DataException | MomNodeException e) {
            throw new ParseException(e.getMessage(), null, dadNode);
        } catch (InvalidConfigFileException e) {
            throw new InvalidConfigFileRuntimeException(e);
        }
    }

    public MomNode momFromString(String input, DadNode dadNode) throws ParseException {
        boolean isXml = false;
        boolean isJson = false;
        // Group-related nodes only set the XML and JSON hints from their group; a node whose
        // defining object is a BusinessObjectType is instead returned at once as a SimpleNode,
        // whatever inputFormat is configured.
        if (dadNode instanceof MDGRelated) {
            ConfigObject co = ((MDGRelated) dadNode).getGroupReference().getObject();
            if (co instanceof MessageDefinitionGroup) {
                MessageDefinitionGroup mdg = (MessageDefinitionGroup) co;
                isXml = mdg.isXML();
                isJson = mdg.isJSON();
            }
        } else if (dadNode.getDefiningConfigObject() instanceof BusinessObjectType) {
            SimpleNode sn = (SimpleNode) MomNode.makeMom(dadNode);
            try {
                sn.setStringValue(input);
                return sn;
            } catch (MomNodeException ex) {
                throw new ParseException(ex.getMessage(), ex);
            }
        }
        // JSON wins when it is configured, or when the format is RAW and the group is JSON; plain
        // makeMom parsing needs a non-XML format, a non-XML group and a non-global group; every
        // other case is parsed as XML. Example: RAW format with an XML group parses as XML, and
        // configured JSON parses a JSON body even for an XML group.
        if (inputFormat == InputFormat.JSON || (inputFormat == InputFormat.RAW && isJson)) {
            return MomNode.makeMomFromJSON(dadNode, input, useDefaultValues);
        } else if (inputFormat != InputFormat.XML && !isXml && !DadNodeUtils.isGlobal(dadNode.getDefiningGroup())) {
            return MomNode.makeMom(dadNode, input, useDefaultValues);
        } else {
            try {
                return MomNode.makeMomFromXML(dadNode, input, useDefaultValues);
            } catch (SAXParseException e) {
                // include location details added by the SAX parser in the exception report
                throw new ParseException(e, dadNode);
            } catch (SAXException se) {
                // A SAXException without location details is rethrown unchecked rather than as
                // ParseException.
                throw new RuntimeException(se);
            }

        }
    }

    /**
     * Same format decision as momFromString, applied to raw bytes.
     */
    public MomNode momFromBytes(byte[] input, DadNode dadNode) throws ParseException {
        boolean isXml = false;
        boolean isJson = false;
        if (dadNode instanceof MDGRelated) {
            ConfigObject co = ((MDGRelated) dadNode).getGroupReference().getObject();
            if (co instanceof MessageDefinitionGroup) {
                MessageDefinitionGroup mdg = (MessageDefinitionGroup) co;
                isXml = mdg.isXML();
                isJson = mdg.isJSON();
            }
        } else if (dadNode.getDefiningConfigObject() instanceof BusinessObjectType) {
            SimpleNode sn = (SimpleNode) MomNode.makeMom(dadNode);
            try {
                // A BusinessObjectType node whose effective name is "Binary" keeps the bytes; any
                // other type decodes them with new String(byte[]), which uses the platform default
                // charset.
                if ("Binary".equals(dadNode.dgetEffectiveBOTName())) {
                    sn.setByteValue(input, ExceptionMask.MaskNothing);
                } else {
                    sn.setStringValue(new String(input), ExceptionMask.MaskNothing);
                }
                return sn;
            } catch (MomNodeException ex) {
                throw new ParseException(ex.getMessage(), ex);
            }
        }
        if (inputFormat == InputFormat.JSON || (inputFormat == InputFormat.RAW && isJson)) {
            return MomNode.makeMomFromJSON(dadNode, input, useDefaultValues);
        } else if (inputFormat != InputFormat.XML && !isXml && !DadNodeUtils.isGlobal(dadNode.getDefiningGroup())) {
            return MomNode.makeMom(dadNode, input, useDefaultValues);
        } else {
            try {
                return MomNode.makeMomFromXML(dadNode, input, useDefaultValues);
            } catch (SAXParseException e) {
                throw new ParseException(e, dadNode);
            } catch (SAXException se) {
                throw new RuntimeException(se);
            }
        }
    }

    /**
     * Checks the runtime class of the input against the configured input type before converting
     * it; a null input fails each instanceof, so STRING, BYTES and MOM throw
     * InputTypeMismatchException for null.
     */
    public MomNode createMomFromInput(Object input, DadNode dadNode) throws ParseException {
        ParameterType parameterType = getInputParameterType();
        switch (parameterType) {
            case STRING:
                if (!(input instanceof String)) {
                    throw new InputTypeMismatchException(INCORRECT_INPUT_TYPE);
                }
                return momFromString((String) input, dadNode);
            case BYTES:
                if (!(input instanceof byte[])) {
                    throw new InputTypeMismatchException(INCORRECT_INPUT_TYPE);
                }
                return momFromBytes((byte[]) input, dadNode);
            case OBJECT:
                // OBJECT accepts any input without a class check and hands it to momFromObject.
                return momFromObject(input, dadNode);
            case MOM:
                if (!(input instanceof MomNode)) {
                    throw new InputTypeMismatchException(INCORRECT_INPUT_TYPE);
                }
                // A MomNode input is returned as the same instance, with no parsing or copying
                // here.
                return (MomNode) input;
            default:
                throw new IllegalStateException("Unexpected parameterType" + parameterType);
        }
    }

    //-----------------------------------------------------
    // transforming out from MoM
    public Object momToObject(MomNode mom) throws DataException {
        return MomToObject.makeObject(mom);
    }

    public String momToString(MomNode mom) {
        // INTERNAL, PRETTY_XML and UNFORMATTED_XML have no case here and reach outputXML through
        // the default branch.
        switch (outputFormat) {
            case RAW:
                // a Text BOT SimpleNode is returned as its string value
                DadNodeSerializability dns = DadNodeSerializability.forDadNode(mom.getDadNode());
                // For RAW, the node's own kind picks the form: a Text BOT gives its plain string,
                // XML or global nodes give formatted XML, JSON nodes give formatted JSON, and
                // anything else goes through format(true).
                if (dns == DadNodeSerializability.TEXT_BOT) {
                    return ((SimpleNode) mom).getStringValue();
                } else if (DadNodeUtils.isXML(mom.getDadNode())
                        || DadNodeUtils.isGlobal(mom.getDadNode().getDefiningGroup())) {
                    return mom.formatAsXML(XMLSerializer.SERIALIZE_FORMATTED);
                } else if (DadNodeUtils.isJSON(mom.getDadNode())) {
                    return mom.formatAsJSON(MomNode.SERIALIZE_FORMATTED);
                }
                // for all other cases
                return mom.format(true);

            case JSON:
                return mom.formatAsJSON(MomNode.SERIALIZE_FORMATTED);
            case JSON_UNFORMATTED:
                return mom.formatAsJSON(MomNode.SERIALIZE_UNFORMATTED);

            case UNDECLARED_XML:
                return mom.formatAsXML(XMLSerializer.SERIALIZE_AS_FRAGMENT);
            case XML_UNFORMATTED_NO_PREFIX:
                return mom.formatAsXML(XMLSerializer.SERIALIZE_UNFORMATTED_WITH_NO_PREFIX);
            case XML_FORMATTED_NO_PREFIX:
                return mom.formatAsXML(XMLSerializer.SERIALIZE_FORMATTED_WITH_NO_PREFIX);
            default:
                return outputXML(mom);
        }
    }

    /**
     * Serialises the MomNode to bytes according to the output format. For RAW, a Binary BOT SimpleNode
     * is returned as its byte value, XML or global nodes are formatted as XML, JSON nodes as JSON and
     * all others with formatToBytes.
     */
    public byte[] momToBytes(MomNode mom) {
        // Byte counterpart of momToString; RAW picks the form through the DadNodeSerializability
        // value alone, so a Text BOT falls to formatToBytes here, and an outputFormat with no case
        // throws RuntimeException.
        switch (outputFormat) {
            case RAW:
                DadNodeSerializability dns = DadNodeSerializability.forDadNode(mom.getDadNode());
                switch (dns) {
                    case BINARY_BOT:
                        return ((SimpleNode) mom).getByteValue();
                    case XML:
                    case GLOBAL:
                        return mom.formatAsXMLToBytes(XMLSerializer.SERIALIZE_FORMATTED);
                    case JSON:
                        return mom.formatAsJSONToBytes(MomNode.SERIALIZE_FORMATTED);
                    default:
                        return mom.formatToBytes(true);
                }
            case JSON:
                return mom.formatAsJSONToBytes(MomNode.SERIALIZE_FORMATTED);
            case JSON_UNFORMATTED:
                return mom.formatAsJSONToBytes(MomNode.SERIALIZE_UNFORMATTED);

            case UNDECLARED_XML:
                return mom.formatAsXMLToBytes(XMLSerializer.SERIALIZE_AS_FRAGMENT);
            case XML_UNFORMATTED_NO_PREFIX:
                return mom.formatAsXMLToBytes(XMLSerializer.SERIALIZE_UNFORMATTED_WITH_NO_PREFIX);
            case XML_FORMATTED_NO_PREFIX:
                return mom.formatAsXMLToBytes(XMLSerializer.SERIALIZE_FORMATTED_WITH_NO_PREFIX);
            case INTERNAL:
                // INTERNAL output dumps the node as XML with flags 0 instead of serialising it.
                return mom.dumpAsXMLToBytes(0);
            case PRETTY_XML:
                return mom.formatAsXMLToBytes(XMLSerializer.SERIALIZE_FORMATTED);
            case UNFORMATTED_XML:
                return mom.formatAsXMLToBytes(XMLSerializer.SERIALIZE_UNFORMATTED);
            default:
                throw new RuntimeException("momToBytes: impossible output format");
        }
    }

    public void momToResult(MomNode mom, Result result) {
        // Only two formats have their own case: RAW writes formatted, UNDECLARED_XML writes an XML
        // fragment, and every other format writes unformatted to the Result.
        switch (outputFormat) {
            case RAW:
                mom.format(result, MomNode.SERIALIZE_FORMATTED, true);

                break;
            case UNDECLARED_XML:
                mom.format(result, XMLSerializer.SERIALIZE_AS_FRAGMENT, true);
                break;
            default:
                mom.format(result, MomNode.SERIALIZE_UNFORMATTED, true);
                break;
        }
    }


    /**
     * Extract the return data for the perform method
     * <p>
     * The value of the MomNode is extracted according to the setting of outputType. Unless validateOutput
     * is NONE, the validity of the MomNode and the error report for any of its exceptions are included.
     * </p>
     */
    public MomNodeWrapper wrapMom(MomNode mom) throws DataStateException {
        return wrapMom(mom, true);
    }

    /**
     * With generateMomValue false or a null mom, the value stays null; a null mom also skips
     * validation, so isValid and errorReport stay null as well.
     */
    public MomNodeWrapper wrapMom(MomNode mom, boolean generateMomValue) throws DataStateException {
        Object value = null;
        if (generateMomValue && mom != null) {
            switch (outputType) {
                case STRING:
                    value = momToString(mom);
                    break;
                case BYTES:
                    value = momToBytes(mom);
                    break;
                case OBJECT:
                    try {
                        // A conversion DataException is rethrown as DataStateException, keeping
                        // only its message.
                        value = momToObject(mom);
                    } catch (DataException e) {
                        throw new DataStateException(e.getMessage());
                    }
                    break;
                case MOM:
                    value = mom;
                    break;
                default:
                    throw new IllegalStateException("Unexpected outputFormat " + outputFormat);
            }
        }
        MomNodeWrapper result = new MomNodeWrapper(mom, value);

        // Validity is recorded for both ABORT and REPORT. Example: REPORT with a node holding two
        // exceptions sets isValid to false and errorReport to the report; with NONE, isValid stays
        // null.
        if (validateOutput != OutputValidation.NONE && mom != null) {
            result.isValid = !mom.hasExceptions();
            result.errorReport = getErrorReport(mom);
        }

        return result;
    }


    /**
     * Returns the return value of the Exposed Service, managing the ValidatedXMessage construction where necessary
     */
    protected Object getExposedReturnValue(String inputErrorReport, MomNodeWrapper outputMNW) {
        // Only REPORT validation wraps the value; NONE and ABORT return the bare converted value
        // from the wrapper.
        if (!outputIncludesValidationReport()) {
            return outputMNW.getValue();
        }
        switch (outputType) {
            case STRING: {
                ValidatedStringMessage vsm = new ValidatedStringMessage();
                vsm.setText((String) outputMNW.getValue());
                vsm.setValid(outputMNW.isValid);
                vsm.setInputErrorReport(inputErrorReport);
                vsm.setOutputErrorReport(outputMNW.errorReport);
                return vsm;
            }
            case BYTES: {
                ValidatedBytesMessage vbm = new ValidatedBytesMessage();
                vbm.setData((byte[]) outputMNW.getValue());
                vbm.setValid(outputMNW.isValid);
                vbm.setInputErrorReport(inputErrorReport);
                vbm.setOutputErrorReport(outputMNW.errorReport);
                return vbm;
            }
            case OBJECT: {
                ValidatedObjectMessage vom = new ValidatedObjectMessage();
                vom.setObject(outputMNW.getValue());
                vom.setValid(outputMNW.isValid);
                vom.setInputErrorReport(inputErrorReport);
                vom.setOutputErrorReport(outputMNW.errorReport);
                return vom;
            }
            case MOM:
                // no annotation available
                return outputMNW.getMomNode();
            default:
                throw new IllegalStateException("Unexpected outputFormat " + outputFormat);
        }
    }

    protected ItemBasket makeReturnItemBasket() {
        ItemBasket returnBasket;
        // STRING and OBJECT get their own baskets, while BYTES and MOM both fall through to a
        // BytesBasket.
        if (getOutputParameterType() == ParameterType.STRING) {
            returnBasket = new StringBasket();
        } else if (getOutputParameterType() == ParameterType.OBJECT) {
            returnBasket = new ObjectBasket();
        } else {
            returnBasket = new BytesBasket();
        }
        return returnBasket;
    }

    //-----------------------------------------------------------
    public String getErrorReport(MomNodeBasket basket) {
        // Returns an empty string rather than null when there is nothing to report, so callers can
        // append it unconditionally.
        if (!basket.basketHasExceptions()) {
            return "";  // simple case no exceptions at all.
        }
        switch (errorReportStyle) {
            // A basket has no annotated form, so ANNOTATE shares the XML serialisation of the
            // collected exceptions.
            case ANNOTATE:
            case XML:
                MomNodeException[] exceptions = basket.getExceptions();
                try {
                    return MomNodeException.serializeExceptions(exceptions);
                } catch (SAXException | IOException ex1) {
                    throw new RuntimeException(ex1);
                }
            default:
                return basket.getExceptionReport();
        }
    }
    public String getErrorReport(MomNode mom) {
        if (!mom.hasExceptions()) {
            return "";  // simple case no exceptions at all.
        }
        switch (errorReportStyle) {
            case ANNOTATE:
                // ANNOTATE dumps the whole node as XML with flags set to 1, while the INTERNAL
                // output format dumps with flags 0.
                int flags = 0;
                flags |= 1;
                try {
                    return mom.dumpAsXML(flags);
                } catch (WriteMessageContentException ex) {
                    throw new RuntimeException(ex);
                }
            case XML:
                MomNodeException[] exceptions = mom.getExceptions();
                try {
                    return MomNodeException.serializeExceptions(exceptions);
                } catch (SAXException | IOException ex1) {
                    throw new RuntimeException(ex1);
                }
            default:
                return mom.getExceptionReport();
        }
    }



    //**************************************************************************
    //** methods related to performing the service
    //**************************************************************************

    /**
     * Performs the service on the content of the input basket.
     *
     * @param inputContent the input to the service performer.
     * @param runtimeContext the runtime context of the call.
     * @return the result of the service performer.
     */
    public abstract ItemBasket performService(ItemBasket inputContent, RuntimeContext runtimeContext) throws ActionException, ValidationFailureException,
            ParseException, UnrecognizedMessageException, InvalidConfigFileException, InputMismatchException;

    /**
     * Performs the service on the input Object and returns the exposed output.
     *
     * @param inputContent the input to the service performer.
     * @param runtimeContext the runtime context of the call.
     */
    public abstract Object performServiceToExposedOutput(Object inputContent, RuntimeContext runtimeContext)
            throws ActionException, UnrecognizedMessageException, ParseException, ValidationFailureException, InvalidConfigFileException;

    /**
     * Failure point names for the post and pre checks of this operation
     */
	public String getPostCheckFailurePoint() {
		// Example: an operation named "Order" gives "Order : PostCheck"; this needs setProperties
		// to have stored the operation definition first.
		return _operationDefinition.getName() + " : PostCheck";
	}

	public String getPreCheckFailurePoint() {
		return _operationDefinition.getName() + " : PreCheck";
	}
	
	protected boolean outputIncludesValidationReport() {
        // Only REPORT adds the validation report to the output; ABORT records validity in wrapMom
        // but returns the bare value.
        switch (validateOutput) {
            case NONE:
                return false;
            case ABORT:
                return false;
            default:
                return true;
        }
    }

    private ParameterType getParameterTypeFromProperty(OptionPropertyValue opv) {
        String prop = opv.value;
        // Example: "External Object" gives OBJECT; "Bytes", any unknown text and a null value all
        // give BYTES.
        if (OPV_STRING.equals(prop)) {
            return ParameterType.STRING;
        } else if (OPV_MOM_NODE.equals(prop)) {
            return ParameterType.MOM;
        } else if (OPV_EXT_OBJ.equals(prop)) {
            return ParameterType.OBJECT;
        } else {
            return ParameterType.BYTES;
        }
    }

    public abstract InputOutputPattern getInputOutputPattern();

    public abstract MomNode createMomFromInput(Object inputContent, int groupIndex)
            throws UnrecognizedMessageException, ParseException, InvalidConfigFileException;

    //**************************************************************************
    //** utilities
    //**************************************************************************

    protected void freeDataSources(Project p) {
        // A project without a data-source pool is left alone; otherwise only the connections
        // reserved for the current thread are closed.
        DataSourcesPool pool = p.getDataSourcesPool();
        if (pool != null) {
            pool.closeConnectionsReservedForThread();
        }
    }


    /**
     * Every ParameterType has a case here, unlike getBasketClass, which has none for MOM.
     */
    private Class<?> parameterClassForType(ParameterType parameterType) {
        switch (parameterType) {
            case STRING:
                return String.class;
            case BYTES:
                return byte[].class;
            case OBJECT:
                return Object.class;
            case MOM:
                return MomNode.class;
            default:
                throw new IllegalStateException("Unexpected parameterType" + parameterType);
        }
    }


    //-----------------------------------------------------
    // transforming out from MoM
    private String outputXML(MomNode mom) {
        String result = null;
        try {
            // Reached from momToString only for INTERNAL, PRETTY_XML and UNFORMATTED_XML; the RAW,
            // JSON and undeclared cases break out and return null.
            switch (this.outputFormat) {
                case RAW:

                case JSON:
                case JSON_UNFORMATTED:

                case UNDECLARED_XML:
                    // Don't care - this logic is dealt with elsewhere
                    break;
                case XML_UNFORMATTED_NO_PREFIX:
                    // should just be handed on if possible
                    if (mom instanceof SimpleNode) {
                        result = ((SimpleNode) mom).getStringValue();
                    } else {
                        result = mom.formatAsXML(XMLSerializer.SERIALIZE_UNFORMATTED_WITH_NO_PREFIX);
                    }
                    break;
                case XML_FORMATTED_NO_PREFIX:
                    // should just be handed on if possible
                    if (mom instanceof SimpleNode) {
                        result = ((SimpleNode) mom).getStringValue();
                    } else {
                        result = mom.formatAsXML(XMLSerializer.SERIALIZE_FORMATTED_WITH_NO_PREFIX);
                    }
                    break;

                case INTERNAL:
                    // dumps as XML rather than formatting
                {
                    if (mom instanceof SimpleNode) {
                        result = ((SimpleNode) mom).getStringValue();
                    } else {
                        int flags = 0;
                        result = mom.dumpAsXML(flags);
                    }
                }
                break;
                case PRETTY_XML:
                    // should just be handed on if possible
                    if (mom instanceof SimpleNode) {
                        result = ((SimpleNode) mom).getStringValue();
                    } else {
                        result = mom.formatAsXML(XMLSerializer.SERIALIZE_FORMATTED);
                    }
                    break;
                case UNFORMATTED_XML:
                    // should just be handed on if possible
                    if (mom instanceof SimpleNode) {
                        result = ((SimpleNode) mom).getStringValue();
                    } else {
                        result = mom.formatAsXML(XMLSerializer.SERIALIZE_UNFORMATTED);
                    }
                    break;
                default:
                    throw new IllegalStateException("Unexpected value: " + this.outputFormat);
            }
        } catch (Exception e) {
            // Any failure here is rethrown as a plain RuntimeException that carries only the
            // original message, not its cause.
            throw new RuntimeException(e.getMessage());
        }
        return result;
    }

    /**
     * Pairs a result MomNode with its converted value; wrapMom fills the package-level isValid and
     * errorReport fields only when output validation is on.
     */
    public static class MomNodeWrapper {
        MomNode momNode;
        /**
         * A Boolean rather than a boolean, so null can mean the output was not validated.
         */
        Boolean isValid;
        String errorReport;
        Object value;

        protected MomNodeWrapper(MomNode momNode, Object value) {
            this.momNode = momNode;
            this.value = value;
        }

        public MomNode getMomNode() {
            return momNode;
        }

        public Boolean isValid() {
            return isValid;
        }

        public String getErrorReport() {
            return errorReport;
        }

        public boolean hasExceptions() {
            // Null-safe, so a wrapper built around a null node reports no exceptions.
            return momNode != null && momNode.hasExceptions();
        }

        public Object getValue() {
            return value;
        }
    }

    /**
     * Kinds of definition a performer reports through getDefinitionType.
     */
    public enum DefinitionType {
        MESSAGE_RELATED, MAPPING_RELATED, MANY_TO_MANY
    }

    /**
     * Which rule sets a performer supports, as reported by getRuleSetSupport.
     */
    public enum RuleSetSupport {
        NONE, INPUT, OUTPUT, BOTH
    }

    /**
     * Parsed from the OutputValidation option by setOutputValidationProperty; only REPORT adds a
     * report to the exposed return value.
     */
    public enum OutputValidation {
        NONE, ABORT, REPORT
    }

    /**
     * Splits one old combined validation text into values for the new OutputValidation and
     * ErrorReportStyle properties; a null argument throws NullPointerException from the string
     * switch. Example: "XML Error Report" gives "Error Report" with style "XML Error Report",
     * while any unknown text gives "No Validation" with the text style.
     */
    public static Map<String, String> mapFromOldToNewOutputValidation(String oldOutputValidation) {
        Map<String, String> mapping = new HashMap<>();
        switch (oldOutputValidation) {
            case OLD_OUTPUT_VALIDATION_ABORT:
                mapping.put(NAME_OUTPUT_VALIDATION, OUTPUT_VALIDATION_ABORT_TEXT);
                mapping.put(NAME_ERROR_REPORT_STYLE, ERROR_REPORT_STYLE_TEXT);
                break;
            case OLD_OUTPUT_VALIDATION_TEXT_REPORT:
            // The new "Error Report" text is accepted too, so a value that is already new maps to
            // REPORT with the text style.
            case OUTPUT_VALIDATION_REPORT_TEXT:
                mapping.put(NAME_OUTPUT_VALIDATION, OUTPUT_VALIDATION_REPORT_TEXT);
                mapping.put(NAME_ERROR_REPORT_STYLE, ERROR_REPORT_STYLE_TEXT);
                break;
            case OLD_OUTPUT_VALIDATION_XML_REPORT:
                mapping.put(NAME_OUTPUT_VALIDATION, OUTPUT_VALIDATION_REPORT_TEXT);
                mapping.put(NAME_ERROR_REPORT_STYLE, ERROR_REPORT_STYLE_XML);
                break;
            case OLD_OUTPUT_VALIDATION_ANNOTATED_REPORT:
                mapping.put(NAME_OUTPUT_VALIDATION, OUTPUT_VALIDATION_REPORT_TEXT);
                mapping.put(NAME_ERROR_REPORT_STYLE, ERROR_REPORT_STYLE_ANNOTATE);
                break;
            default:
                mapping.put(NAME_OUTPUT_VALIDATION, OUTPUT_VALIDATION_NONE_TEXT);
                mapping.put(NAME_ERROR_REPORT_STYLE, OLD_OUTPUT_VALIDATION_TEXT_REPORT);
        }
        return mapping;
    }

    public static Boolean isOldOutputValidation(String outputValidation) {
        // Only the three report texts count as old; "Abort on Error" is shared by both schemes and
        // is not included.
        String[] oldOutputValidation = new String[]{OLD_OUTPUT_VALIDATION_TEXT_REPORT,
                OLD_OUTPUT_VALIDATION_XML_REPORT, OLD_OUTPUT_VALIDATION_ANNOTATED_REPORT};
        // The bound method reference needs a non-null argument, because outputValidation::equals
        // throws NullPointerException when outputValidation is null.
        return Arrays.stream(oldOutputValidation).anyMatch(outputValidation::equals);
    }
}
