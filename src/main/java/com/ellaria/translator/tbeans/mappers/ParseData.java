package com.ellaria.translator.tbeans.mappers;

import com.ellaria.translator.tbeans.InputFormat;
import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.ActionRuntime;
import com.zenvavio.transformer.dad.DadNode;
import com.zenvavio.transformer.dad.FunctionCall;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.mom.ActionException;
import com.zenvavio.transformer.mom.ConfigurationRelatedActionException;
import com.zenvavio.transformer.mom.DataStateException;
import com.zenvavio.transformer.mom.MessageProcessingActionException;
import com.zenvavio.transformer.mom.MomNode;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.ParseException;
import com.zenvavio.transformer.mom.SkipAction;
import com.zenvavio.transformer.mom.ValidationFailureException;
import com.zenvavio.transformer.tbeans.mappers.Parse;
import com.zenvavio.transformer.tbeans.propertytypes.OptionPropertyValue;

import java.util.Map;
import java.util.Optional;

import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Parse the content of the input node into the $PARSED Wrapper
 * <p>
 * The input node can be content bytes or a string
 * <p>
 * Input value types
 * <p>
 * String -  text such as XML, but unstructured such as CSV, PCF etc.
 * byte[] - the encoded data.
 */
public class ParseData extends Parse {
    /**
     * Name of the Format property
     */
    protected static final String INPUT_FORMAT = "InputFormat";

    /**
     * Input format selected in the list box property
     */
    private InputFormat inputFormat;

    /**
     * @see MessageOperatorConfig#setProperties(ConfigObject, Map, TBeanConfiguration)
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    @Override
    public void setProperties(ConfigObject ownerConfigObject,
                              Map propertiesMap,
                              TBeanConfiguration owner) {
        super.setProperties(ownerConfigObject, propertiesMap, owner);
        // A missing InputFormat property throws NullPointerException here, and an unknown label
        // leaves inputFormat null.
        inputFormat = InputFormat
                .valueOfFormat(((OptionPropertyValue) propertiesMap
                        .get(INPUT_FORMAT)).getValue());
    }

    @SuppressWarnings("rawtypes")
    @Override
    public void validateConfiguration(final ConfigObject ownerConfigObject, final TBeanConfiguration propertyHandler) {
        super.validateConfiguration(ownerConfigObject, propertyHandler);

        // Check if the Format property is OK - really should be done
        // with a property dependent on the string level value
        Object o = propertyHandler.getPropertyValue(INPUT_FORMAT);
        // Checks the same lookup that setProperties relies on, so a bad label is reported at
        // configuration time rather than on the first message.
        boolean okay = o instanceof OptionPropertyValue && InputFormat
                .valueOfFormat(((OptionPropertyValue) o).getValue()) != null;
        if (!okay) {
            propertyHandler.setPropertyUnusable(INPUT_FORMAT, "InputFormat has an unexpected format.");
        }

    }

    /**
     * @see Converter#mapNode(FunctionCall, Map, ActionRuntime, MomNode,
     * MomNode)
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    @Override
    public void mapNode(final FunctionCall owner,
                        final Map properties,
                        final ActionRuntime actionRuntime,
                        final MomNode input,
                        MomNode output) throws MomNodeException, SkipAction, ActionException {

        // Get the Mom Node for the $PARSED node
        if (output == null) {
            // Creates the $PARSED node when the caller supplied none.
            output =
                    Optional.ofNullable(_outputNS.rgetOrCreateNode(actionRuntime))
                            .orElseThrow(() -> new IllegalStateException("Unable to retrieve the output Mom Node"));
        }

        // Get content of $DATA as bytes or String
        Object msgContent = actionRuntime.getObjectFromNodeSpec(_inputNS);
        // Only String and byte[] content can be parsed; anything else, null included, stops the
        // action.
        if (!(msgContent instanceof String || msgContent instanceof byte[])) {
            throw new DataStateException(null, _inputNS, "String or bytes required but was " +
                    (msgContent == null ? "null" : msgContent.getClass().getName()));
        }
        // The parsed Mom "type"
        DadNode outDad = output.getDadNode();
        MomNode newMom = null;
        try {
            // Parse data according to the input format
            switch (inputFormat) {
                case RAW:
                    if (msgContent instanceof String)
                        newMom = MomNode.makeMom(outDad, (String) msgContent);
                    else
                        newMom = MomNode.makeMom(outDad, (byte[]) msgContent);
                    break;
                case XML:
                    try {
                        if (msgContent instanceof String)
                            newMom = MomNode.makeMomFromXML(outDad, (String) msgContent);
                        else
                            newMom = MomNode.makeMomFromXML(outDad, (byte[]) msgContent);
                        // The break sits inside the try, so the catches rethrow and control never
                        // falls through into JSON.
                        break;
                    } catch (SAXParseException e) {
                        // A SAXParseException keeps its position information through this
                        // constructor.
                        throw new ParseException(e, outDad);
                    } catch (SAXException e) {
                        throw new ParseException("Exception whilst parsing XML", e);
                    }
                case JSON:
                    if (msgContent instanceof String) {
                        // The trailing true is passed for both the String and the byte[] form.
                        newMom = MomNode.makeMomFromJSON(outDad, (String) msgContent, true);
                    } else {
                        newMom = MomNode.makeMomFromJSON(outDad, (byte[]) msgContent, true);
                    }
                    break;
                default:
                    // Reached when inputFormat is an enum value with no case above.
                    throw new ConfigurationRelatedActionException("InputFormat has an unexpected format.");
            }
        } catch (ParseException mne) {
            // In abort mode a parse failure stops processing at once; otherwise it is recorded on
            // an empty Mom so the run can carry on.
            if (_abortIfExceptions) {
                throw new MessageProcessingActionException(mne);
            }
            // We got a parse exception
            // Create an empty MomNode
            newMom = MomNode.makeMom(outDad);
            // and add the cause of the exception to the MomNode
            newMom.addException(mne);
        }

        // If we are to abort on any exception
        if (_abortIfExceptions && newMom.hasExceptions()) {
            // check if there are any exceptions in the MomNode
            // create a Validation exception (message is report)
            ValidationFailureException vfe =
                    new ValidationFailureException(owner.getRootObject().getName() + " : " +
                            "ParsedDataIsInvalid",
                            "Parse produced invalid " + outDad.getName() + "\n" +
                                    newMom.getExceptionReport(), newMom.getExceptions());
            // Throw processing exception with the vfe as the cause
            throw new MessageProcessingActionException(vfe);
        }
        // Runs with an empty Mom carrying the exception when parsing failed and abort mode is off.
        replaceOutput(output, newMom, actionRuntime);
    }
}
