/*
 * Serializes an input message node into an output simple node, either as text or as bytes.
 * validateConfiguration requires the input to be a structured node, not a literal or simple type,
 * and the output to be a string or byte type. setProperties turns the Compact, Fragment and
 * ForceXML flags and the output type into fields. mapNode reads those fields, so setProperties
 * must run before mapNode.
 */
package com.zenvavio.transformer.tbeans.mappers;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.ActionRuntime;
import com.zenvavio.transformer.dad.DadNode;
import com.zenvavio.transformer.dad.FunctionCall;
import com.zenvavio.transformer.dad.NodeSpec;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.mom.MomNode;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.SimpleNode;
import com.zenvavio.transformer.mom.WriteMessageContentException;
import com.zenvavio.transformer.tbeans.NodeMapperFunction;
import com.zenvavio.transformer.util.XMLSerializer;

import java.util.Map;

public class Format extends NodeMapperFunction 
{
	/**
	 * Holds one of the XMLSerializer SERIALIZE_* constants, chosen in setProperties.
	 */
	private short _formatOption;
	/**
	 * True when the output type accepts a byte[] value, so mapNode writes bytes instead of a
	 * string.
	 */
	protected boolean _formatBytes;
	private boolean _forceXML;
	
    private static final String INPUT_NAME = "Input";
    protected static final String OUTPUT_NAME = "Output";
    private static final String COMPACT_NAME = "Compact";
    private static final String FORCE_XML_NAME = "ForceXML";
    protected static final String FRAGMENT = "Fragment";

    public void validateConfiguration(ConfigObject owner, TBeanConfiguration configuration)
    {
        Object o = configuration.getPropertyValue(INPUT_NAME);
        // Any value that is not a node spec, including a missing one, marks the whole reference
        // unusable and stops the other checks.
        if (!(o instanceof NodeSpec)) {
            configuration.setReferenceUnusable("Input Must Be Specified");
            return;
        }
        NodeSpec ns = (NodeSpec) o;
        DadNode dad = ns.dgetDadNode();
        // Only the first matching problem is reported, and a node whose DAD node has no defining
        // group counts as a simple type; the output check below runs in every case.
        if (ns.getLiteral() != null)
            configuration.setPropertyUnusable(INPUT_NAME, "The input cannot be a Literal");
        else if (ns.getValueGeneratorReference() != null)
            configuration.setPropertyUnusable(INPUT_NAME, "The input cannot be a Value Generator");
        else if (ns.getNullValue() != null)
            configuration.setPropertyUnusable(INPUT_NAME, "The input cannot be a Null Value");
        else if (dad.getDefiningGroup() == null) {
            configuration.setPropertyUnusable(INPUT_NAME, "The input cannot be a simple BOT");
        }
		MessageContentMapperUtils.validatePropertyIsStringOrByte(configuration, OUTPUT_NAME, false);
    }

    /**
     * Determines the format option and whether the output is written as bytes.
     */
    public void setProperties(ConfigObject owner, Map properties, TBeanConfiguration configuration)
    {
 		super.setProperties(owner, properties, configuration);

        Boolean compact = (Boolean) properties
                .get(COMPACT_NAME);
        Boolean fragment = (Boolean) properties
	            .get(FRAGMENT);
        
        // Compact selects the unformatted variants and Fragment selects the fragment variants, and
        // a null flag counts as false. Example: Compact true with Fragment unset gives
        // SERIALIZE_UNFORMATTED; both true give SERIALIZE_AS_UNFORMATTED_FRAGMENT.
        if (compact != null && compact) {
            if (fragment != null && fragment) {
                _formatOption = XMLSerializer.SERIALIZE_AS_UNFORMATTED_FRAGMENT;
            } else {
                _formatOption = XMLSerializer.SERIALIZE_UNFORMATTED;
            }
        } else if (fragment != null && fragment) {
            _formatOption = XMLSerializer.SERIALIZE_AS_FRAGMENT;
        } else {
            _formatOption = XMLSerializer.SERIALIZE_FORMATTED;
        }

        // Precondition: Output holds a NodeSpec whose type has a value adapter.
        NodeSpec ns = (NodeSpec) configuration.getPropertyValue(OUTPUT_NAME);
		_formatBytes = ns.getBOT().getBOTValueAdapter().isInputConsistent(byte[].class);

		Boolean bool = (Boolean) properties	.get(FORCE_XML_NAME);
		_forceXML = bool !=null && bool.booleanValue();    }

    /**
     * Format the input node into the output node.
     */
    public void mapNode(FunctionCall owner, Map properties, ActionRuntime runtime, MomNode input, MomNode output)
			throws MomNodeException
	{
		try
		{
			SimpleNode sn = (SimpleNode) output;
			// A null input leaves the output node unset.
			if (input != null) {
				if (_formatBytes) {
					// ForceXML selects the XML-specific format calls; otherwise the node's own
					// format methods are used.
					if (_forceXML)
						sn.setObjectValue(input.formatAsXMLToBytes(_formatOption));
					else
						sn.setObjectValue(input.formatToBytes(_formatOption));
				} else {
					if (_forceXML)
						sn.setStringValue(input.formatAsXML(_formatOption));
					else
						sn.setStringValue(input.format(_formatOption));
				}			
			}
	} catch (WriteMessageContentException ex)
		{
			// The underlying cause is rethrown when there is one, so the original error is not
			// hidden behind the write exception.
			Throwable t = ex.getCause();
			if (t != null)
				throw new RuntimeException(t);
			else
				throw new RuntimeException(ex);
		}
	}
}
