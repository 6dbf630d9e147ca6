/*
 * Reads an XML document from a String or a byte array and reports four details of its root
 * element: the local name, the namespace URI, and the type local name and type namespace URI
 * gathered by the decoder client. The static getRootElementDetails does the work and is also
 * called by IdentifyXMLDefinition. The action wraps it: getValidObject fetches the raw input
 * object, doWork calls the static method with the cached ThrowIfBadlyFormed flag, and
 * updateDestination stores the whole four-element array as the destination's object value.
 */
package com.zenvavio.transformer.tbeans.xmlmappers;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.configfiles.TransformerEnv;
import com.zenvavio.transformer.dad.ActionRuntime;
import com.zenvavio.transformer.dad.NodeSpec;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.mom.ActionException;
import com.zenvavio.transformer.mom.MessageProcessingActionException;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.ParseException;
import com.zenvavio.transformer.mom.SimpleNode;
import com.zenvavio.transformer.mom.SkipAction;
import com.zenvavio.transformer.mom.StructureException;
import com.zenvavio.transformer.tbeans.AER_Aware_ActionFunction;
import com.zenvavio.transformer.tbeans.mappers.DefinitionMapperUtils;
import com.zenvavio.transformer.tbeans.mappers.MessageContentMapperUtils;
import com.zenvavio.transformer.tbeans.xmlmessagetypeids.RootElementMTIDecoderClient;
import com.zenvavio.transformer.util.XMLDecoder;

import java.io.IOException;
import java.util.Map;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class GetRootElementDetails extends AER_Aware_ActionFunction {
    private static final String THROW_IF_BADLY_FORMED_NAME = "ThrowIfBadlyFormed";
    /**
     * Set by setProperties from ThrowIfBadlyFormed; it decides whether a parse error is raised or
     * yields an all-null result.
     */
    private boolean _throwIfBadlyFormed;
    @SuppressWarnings("unchecked")
    @Override public void validateConfiguration(ConfigObject owner, TBeanConfiguration configuration) {
        super.validateConfiguration(owner, configuration);
        MessageContentMapperUtils.validatePropertyIsStringOrByte(configuration, "Input", true);
    }

    @Override
    public void setProperties(ConfigObject owner, Map properties, TBeanConfiguration configuration) {
        super.setProperties(owner, properties, configuration);
        _throwIfBadlyFormed = DefinitionMapperUtils.shouldThrow(properties, THROW_IF_BADLY_FORMED_NAME);
    }
    
    
    @Override
    protected Object doWork(Object input, Object destinationNode, ActionRuntime runtime) throws ActionException {
        try {
            // A ParseException can only come out when the flag is set; it is wrapped as a
            // MessageProcessingActionException.
            return getRootElementDetails(input, _throwIfBadlyFormed);
        } catch (ParseException e) {
            throw new MessageProcessingActionException(e);
        }
    }

    /**
     * @param input must be a String or byte[]
     * @return a String[] containing the local name, NSURI, type local name and type NSURI of the root element 
     * @throws ParseException
     *       if the document cannot be parsed and <code>throwIfBadlyFormed</code> is set
     */
    public static String [] getRootElementDetails(Object input, boolean throwIfBadlyFormed) throws ParseException {
        InputSource is;
        if (input instanceof String) {
            is = XMLDecoder.inputSourceFromString((String) input);
        }
        else if (input instanceof byte[]) {
            is = XMLDecoder.inputSourceFromBytes((byte[]) input);
        }
        else {
            // A null input also lands in this branch, so input.getClass() throws
            // NullPointerException before this exception is built.
            throw new IllegalStateException("Unsupported input class " + input.getClass().getName());
        }
        // The array is allocated before parsing so that a swallowed parse error returns four
        // nulls.
        String [] output = new String[4];
        RootElementMTIDecoderClient decoderClient = new RootElementMTIDecoderClient();
        XMLDecoder xmld = TransformerEnv.getXMLDecoder(XMLDecoder.NAMESPACE_AWARE);

        try {
            // The decoder client gathers the root element's details during the parse, and they are
            // read only after a successful decode.
            xmld.decode(null, decoderClient, is);
        }
        catch (SAXParseException e) {
            /* A parse error yields an empty result, unless the caller
             * asked for it to be thrown. */
            if (throwIfBadlyFormed) {
                throw new ParseException(e, null);
            }
            return output;
        }
        catch (SAXException e) { throw new RuntimeException(e); }
        catch (IOException ioe) { throw new RuntimeException(ioe); }

        // The index order is a contract: IdentifyXMLDefinition reads 0 and 1 as the element name
        // and URI, and 2 and 3 as the type name and URI, treating a null at 2 as no type.
        output[0] = decoderClient.getElementLocalName();
        output[1] = decoderClient.getElementNamespaceURI();
        output[2] = decoderClient.getXsiTypeLocalName();
        output[3] = decoderClient.getXsiTypeNamespaceURI();
        return output;
    }

    protected Object getValidObject(NodeSpec mns, ActionRuntime runtime)
    throws ActionException, StructureException, ParseException, SkipAction {
        // The raw object is fetched rather than a string, because the input may be a byte array.
        return runtime.getObjectFromNodeSpec(mns);
    }

    /**
     * The destination must be a SimpleNode, and it receives the String[] itself, not a string made
     * from it.
     */
    @Override
    protected void updateDestination(Object o, Object destinationNode, Object output, ActionRuntime runtime) throws MomNodeException {
        ((SimpleNode) destinationNode).setObjectValue(output, getExceptionMask());
    }

    @Override
    protected boolean doWorkAffectsDestination() {
        return false;
    }

}
