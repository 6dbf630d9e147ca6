/*
 * Splits one XML document, given as byte[] or String, into pieces through XMLBodySplitter.split,
 * guided by a String passed as bodyElement, and stores each piece as a destination child.
 * validateConfiguration requires Input and Output node specs of String or byte[] content, with the
 * same kind on both sides. doWork dispatches on the runtime type of the content and maps encoding
 * and parse failures to message processing errors.
 */
package com.zenvavio.transformer.splitters;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.ActionRuntime;
import com.zenvavio.transformer.dad.NodeSpec;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.mom.ActionException;
import com.zenvavio.transformer.mom.MessageProcessingActionException;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.SkipAction;
import com.zenvavio.transformer.tbeans.mappers.MessageContentMapperUtils;

import java.io.IOException;
import java.nio.charset.CharacterCodingException;
import java.util.Collections;
import java.util.List;

import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class XMLBodySplitMapper extends SplittingMapper
{
    private static final String INPUT  = "Input";
    private static final String OUTPUT = "Output";

    @Override
    public void validateConfiguration(ConfigObject owner, TBeanConfiguration configuration) 
    {
        // Stays null when Input is missing, so neither type-mismatch check below can fire; only
        // the missing Input is reported.
        MessageContentMapperUtils.ContentDefinition inputType = null;
        Object o = configuration.getPropertyValue(INPUT);
        if (o!=null && o instanceof NodeSpec)
        {
            inputType = MessageContentMapperUtils.validatePropertyIsStringOrByte(configuration,INPUT,true);
        }
        else
        {
            configuration.setReferenceUnusable("Input Must Be Specified");
        }
        
        o = configuration.getPropertyValue(OUTPUT);
        if (o!=null && o instanceof NodeSpec)
        {
        	MessageContentMapperUtils.ContentDefinition outputType = MessageContentMapperUtils.validatePropertyIsStringOrByte(configuration,OUTPUT,true);

        	// The two checks reject a change of kind in either direction, for example BYTES input
        	// with STRING output. Any other pairing passes, including one where inputType is null.
        	if (outputType==MessageContentMapperUtils.ContentDefinition.STRING && inputType==MessageContentMapperUtils.ContentDefinition.BYTES)
        	{
                configuration.setPropertyUnusable(OUTPUT, "If the Input is binary then the output must be binary");
        	}
        	if (outputType==MessageContentMapperUtils.ContentDefinition.BYTES && inputType==MessageContentMapperUtils.ContentDefinition.STRING)
        	{
                configuration.setPropertyUnusable(OUTPUT, "If the Input is a String then the output must be a String");
        	}
        }
        else
        {
            configuration.setReferenceUnusable("Output Must Be Specified");
        }
    }    
    
    protected Object[] makeInputArray(int inputCount)
    {
    	return new Object[inputCount]; // pass on the Object to the doWork
    }

    @Override
    protected List<?> doWork(Object input, Object destination, ActionRuntime runtime) 
    throws MomNodeException, SkipAction, ActionException 
    {
        // Index 0 holds the content to split and index 1 the String passed as bodyElement.
        Object[] inArray        = (Object[])input;
        String   bodyElement    = (String)inArray[1];

        try
        {
            // Each content type has its own split overload. Null content yields an empty list,
            // which, like a null list, leaves the destination cleared. Any other type throws
            // IllegalStateException.
            if (inArray[0] instanceof byte[])
            {
            	return XMLBodySplitter.split((byte[])inArray[0],bodyElement);
            }
            else if (inArray[0] instanceof String)
            {
            	return XMLBodySplitter.split((String)inArray[0],bodyElement);
            }
            else if (inArray[0]==null)
            {
            	return Collections.emptyList();
            }
            else
            {
            	throw new IllegalStateException("unexpected input type");
            }
        }
        catch (CharacterCodingException e)
        {
            throw new MessageProcessingActionException(new com.zenvavio.transformer.mom.ParseException("Cannot split: " + e.getMessage(), e));
        }
        catch (IOException e)
        {
            throw new RuntimeException(e);
        }
        catch (SAXParseException e)
        {
            throw new MessageProcessingActionException(new com.zenvavio.transformer.mom.ParseException(e, null));
        }
        catch (SAXException e)
        {
            throw new RuntimeException(e);
        }
    }

}
