/*
 * Joins the byte[] values of the input's repeated children through XMLBodySplitter.join, passing
 * two further String inputs with them. getValidObject resolves the main input node spec to its
 * child node set and any other node spec to its object value. doWork then reads the set from index
 * 0 and the Strings from indexes 1 and 2.
 */
package com.zenvavio.transformer.splitters;

import com.zenvavio.transformer.dad.ActionRuntime;
import com.zenvavio.transformer.dad.NodeSpec;
import com.zenvavio.transformer.mom.ActionException;
import com.zenvavio.transformer.mom.IChildNodeSet;
import com.zenvavio.transformer.mom.MessageProcessingActionException;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.ParseException;
import com.zenvavio.transformer.mom.SkipAction;
import com.zenvavio.transformer.mom.StructureException;

import java.io.IOException;
import java.nio.charset.CharacterCodingException;
import java.util.List;

import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class XMLBodyJoinMapper extends JoiningMapper
{

    protected Object[] makeInputArray(int inputCount)
    {
    	return new Object[inputCount]; // pass on the Object to the doWork
    }

    @Override
    protected Object getValidObject(NodeSpec mns, ActionRuntime runtime) 
    throws ActionException, StructureException, ParseException, SkipAction
    {
        // The identity comparison with _inputNodeSpec decides which node spec stands for the
        // repeated pieces.
        if (mns==_inputNodeSpec)
        {
            return getInputChildNodeSet(mns, runtime);
        }
    	else
        {
            return runtime.getObjectFromNodeSpec(mns);
        }
    }

    @Override
    protected Object doWork(Object input, Object destination, ActionRuntime runtime) 
    throws MomNodeException, SkipAction, ActionException 
    {
        Object[]      inArray = (Object[])input;
        IChildNodeSet cns     = (IChildNodeSet)inArray[0];
        List<byte[]>  list    = makeList(cns,byte[].class);
        
        try
        {
            return XMLBodySplitter.join(list,(String)inArray[1], (String)inArray[2]);
        }
        catch (CharacterCodingException e)
        {
            throw new MessageProcessingActionException(new com.zenvavio.transformer.mom.ParseException("Cannot join: " + e.getMessage(), e));
        }
        catch (IOException e)
        {
            throw new RuntimeException(e);
        }
        catch (SAXParseException e)
        {
            throw new MessageProcessingActionException(new com.zenvavio.transformer.mom.ParseException(e,null));
        }
        catch (SAXException e)
        {
            throw new RuntimeException(e);
        }


    }

}
