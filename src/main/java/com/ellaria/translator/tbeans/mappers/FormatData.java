package com.ellaria.translator.tbeans.mappers;

import com.ellaria.translator.tbeans.OutputFormat;
import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.ActionRuntime;
import com.zenvavio.transformer.dad.FunctionCall;
import com.zenvavio.transformer.dad.NodeSpec;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.mom.MomNode;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.SimpleNode;
import com.zenvavio.transformer.mom.WriteMessageContentException;
import com.zenvavio.transformer.tbeans.mappers.Format;
import com.zenvavio.transformer.tbeans.propertytypes.OptionPropertyValue;
import com.zenvavio.transformer.util.XMLSerializer;

import java.util.Map;

/**
 * Serialize the data content of $DATA into bytes, a StringBuilder or a
 * Document
 * <p>
 */
public class FormatData extends Format {

    /**
     * Key of the list box property that selects the output format.
     */
    private static final String OUTPUT_FORMAT = "OutputFormat";

    /**
     * Possible value for the Output Format list box property
     */
    private static final String OUTPUT_XML_FRAGMENT =
            "XML (as Fragment)";
    /**
     * Possible value for the Output Format list box property
     */
    private static final String OUTPUT_XML_UNFORMATTED_FRAGMENT =
            "XML (Unformatted, as Fragment)";
    /**
     * Property for the output of this parse
     */
    private OutputFormat outputFormat;
    /**
     * Flag set if we should generate XML as a fragment
     */
    private boolean isXMLFragment;

    /**
     * @see MessageOperatorConfig#setProperties(ConfigObject, Map, TBeanConfiguration)
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    @Override
    public void setProperties(ConfigObject ownerConfigObject,
                              Map propertiesMap,
                              TBeanConfiguration owner) {
        // Default to not being an XML fragment
        isXMLFragment = false;
        // The Format list box property value
        String format = ((OptionPropertyValue) propertiesMap
                .get(OUTPUT_FORMAT)).getValue();
        // Get the format enum for the format value
        outputFormat = OutputFormat.valueOfFormat(format);
        // We did not get an enum so could be one of the XML as Fragment formats
        if (outputFormat == null) {
            // Reached only for the two fragment labels; any other unrecognised label fails
            // configuration here.
            switch (format) {
                case OUTPUT_XML_FRAGMENT:
                    outputFormat = OutputFormat.PRETTY_XML;
                    isXMLFragment = true;
                    break;
                case OUTPUT_XML_UNFORMATTED_FRAGMENT:
                    outputFormat = OutputFormat.UNFORMATTED_XML;
                    isXMLFragment = true;
                    break;
                default:
                    throw new IllegalStateException("Unexpected value: " + format);
            }
        }
        // Get the NodeSpec for the $DATA node if bytes required
        // otherwise will be text (String or StringBuilder)
        NodeSpec ns = (NodeSpec) owner.getPropertyValue("Output");
        // Bytes are produced only when the Output node's type accepts byte[]; otherwise text is
        // produced.
        _formatBytes = ns.getBOT().getBOTValueAdapter()
                .isInputConsistent(byte[].class);
    }

    /**
     * @see Converter#mapNode(FunctionCall, Map, ActionRuntime, MomNode,
     * MomNode)
     */
    @SuppressWarnings("rawtypes")
    @Override
    public void mapNode(FunctionCall owner, Map properties,
                        ActionRuntime aRT, MomNode input, MomNode output)
            throws MomNodeException {
        // Only WriteMessageContentException is unwrapped here; any other MomNodeException passes
        // through as it is.
        try {
            SimpleNode sn = (SimpleNode) output;
            // With null input the output node is left untouched.
            if (input != null) {
                // If we have $PARSED content to work with
                switch (outputFormat) {
                    case RAW:
                        if (_formatBytes) {
                            sn.setObjectValue(input.formatToBytes(MomNode.SERIALIZE_FORMATTED));
                        } else {
                            sn.setStringValue(input.format(MomNode.SERIALIZE_FORMATTED));
                        }
                        break;
                    case PRETTY_XML:
                        // Generate as XML text

                        final short option1 = isXMLFragment ? XMLSerializer.SERIALIZE_AS_FRAGMENT : XMLSerializer.SERIALIZE_FORMATTED;
                        if (_formatBytes) {
                            sn.setObjectValue(input.formatAsXMLToBytes((option1)));
                        } else {
                            sn.setObjectValue(input.formatAsXML(option1));
                        }
                        break;
                    case XML_FORMATTED_NO_PREFIX:
                        if (_formatBytes) {
                            sn.setObjectValue(input.formatAsXMLToBytes(XMLSerializer.SERIALIZE_FORMATTED_WITH_NO_PREFIX));
                        } else {
                            sn.setObjectValue(input.formatAsXML(XMLSerializer.SERIALIZE_FORMATTED_WITH_NO_PREFIX));
                        }
                        break;
                    case XML_UNFORMATTED_NO_PREFIX:
                        if (_formatBytes) {
                            sn.setObjectValue(input.formatAsXMLToBytes(XMLSerializer.SERIALIZE_UNFORMATTED_WITH_NO_PREFIX));
                        } else {
                            sn.setObjectValue(input.formatAsXML(XMLSerializer.SERIALIZE_UNFORMATTED_WITH_NO_PREFIX));
                        }
                        break;
                    case UNFORMATTED_XML:
                        // Generate as unformatted XML (could be long line)

                        final short option2 = isXMLFragment ? XMLSerializer.SERIALIZE_AS_UNFORMATTED_FRAGMENT : XMLSerializer.SERIALIZE_UNFORMATTED;
                        if (_formatBytes) {
                            sn.setObjectValue(input.formatAsXMLToBytes(option2));
                        } else {
                            sn.setObjectValue(input.formatAsXML(option2));
                        }
                        break;
                    case JSON:
                        // Generate as JSON
                        if (_formatBytes) {
                            sn.setObjectValue(input.formatAsJSONToBytes(MomNode.SERIALIZE_FORMATTED));
                        } else {
                            sn.setObjectValue(input.formatAsJSON(MomNode.SERIALIZE_FORMATTED));
                        }
                        break;
                    case JSON_UNFORMATTED:
                        // Generate as unformatted JSON
                        if (_formatBytes) {
                            sn.setObjectValue(input.formatAsJSONToBytes(MomNode.SERIALIZE_UNFORMATTED));
                        } else {
                            sn.setObjectValue(input.formatAsJSON(MomNode.SERIALIZE_UNFORMATTED));
                        }
                        break;
                    // Any remaining format leaves the output unset.
                    default:
                }
            }

        } catch (WriteMessageContentException e) {
            Throwable e2 = e.getCause();
            if (e2 != null) {
                // Rethrows the underlying cause when there is one, so callers see the real error.
                throw new RuntimeException(e2);
            } else {
                throw new RuntimeException(e);
            }
        }
    }
}
