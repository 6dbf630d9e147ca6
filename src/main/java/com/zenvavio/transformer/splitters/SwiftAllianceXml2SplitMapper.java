/*
 * Splits a byte[] stream of 0x1F-marked records into their contents, one destination child per
 * record. The marker, the six-digit length and the 24-byte signature are dropped.
 */
package com.zenvavio.transformer.splitters;

import com.zenvavio.transformer.dad.ActionRuntime;
import com.zenvavio.transformer.mom.ActionException;
import com.zenvavio.transformer.mom.MessageProcessingActionException;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.SkipAction;

import java.util.List;

public class SwiftAllianceXml2SplitMapper extends SplittingMapper
{

    @Override
    protected List<?> doWork(Object input, Object destination, ActionRuntime runtime) 
    throws MomNodeException, SkipAction, ActionException 
    {
    	// Null input returns null, which leaves the destination cleared.
    	if (input==null)
    	{
    		return null;
    	}
    	try
        {
    		return SwiftAllianceXml2Splitter.split((byte[])input);
        }
        catch (SwiftAllianceXml2Splitter.BadFormatException e)
        {
            // Format errors become a ParseException inside a MessageProcessingActionException; the
            // message keeps the splitter's offset text.
            String message = "Invalid XML v2 file: " + e.getMessage();
            throw new MessageProcessingActionException(new com.zenvavio.transformer.mom.ParseException(message, null));
        }
    }

}
