/*
 * Concatenates the values of a repeated input into one String or byte[], with an optional
 * separator between items. getValidObject gives doWork the whole child node set for the Input spec
 * and a single object for any other spec. doWork then builds text with a StringBuilder or bytes
 * with a ByteArrayOutputStream, depending on the type of the values it meets.
 */
package com.zenvavio.transformer.splitters;

import com.zenvavio.transformer.dad.ActionRuntime;
import com.zenvavio.transformer.dad.NodeSpec;
import com.zenvavio.transformer.mom.ActionException;
import com.zenvavio.transformer.mom.ConfigurationRelatedActionException;
import com.zenvavio.transformer.mom.IChildNodeSet;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.ParseException;
import com.zenvavio.transformer.mom.SimpleNode;
import com.zenvavio.transformer.mom.SkipAction;
import com.zenvavio.transformer.mom.StructureException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/** Join all the Many() inputs directly together
 */
public class SimpleJoin extends JoiningMapper
{
    @Override
    protected Object[] makeInputArray(int inputCount)
    {
        return new Object[inputCount];
    }

    @Override
    protected Object getValidObject(NodeSpec mns, ActionRuntime runtime)
            throws ActionException, StructureException, ParseException, SkipAction
    {
        // An identity comparison against the cached Input spec picks out the repeated input, so
        // its whole node set, not one value, reaches doWork.
        if (mns == _inputNodeSpec)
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
        Object[] inArray = (Object[]) input;

        // Obtain inputs
        Object content = inArray[0]; // can be a CNS or single object
        // separator can be byte[] or String
        Object separator = inArray[1];

        if (content == null)
        {
            return null;
        }
        else if (content instanceof IChildNodeSet)
        {
            IChildNodeSet cns = (IChildNodeSet) content;
            int count = cns.getRepeatCount();
            StringBuilder sb = null;
            ByteArrayOutputStream os = null;
            // The first non-null value fixes the kind of output, and a later value of the other
            // kind raises ConfigurationRelatedActionException; null values add nothing. For
            // example, "a", "b", "c" with separator "," give "a,b,c".
            for (int i = 0; i < count; i++) 
            {
                SimpleNode sn = (SimpleNode) cns.getChild(i);
                Object o = sn.getObjectValue();
                if (o instanceof String)
                {
                    if (os != null)
                    {
                        throw new ConfigurationRelatedActionException(
                                "You are not allowed to have mixed inputs");
                    }
                    
                    if (sb == null)
                    { 
                        sb = new StringBuilder();
                    }
                    sb.append(o);
                    
                    if (separator != null)
                    {
                        // The separator follows each item except the one at the last index, so a
                        // null last item leaves a trailing separator: "a" then null with "," gives
                        // "a,".
                        if (i != (count-1))
                        {
                            // A byte[] separator is decoded with the platform default charset
                            // before it is appended.
                            sb.append(separator instanceof byte[]
                                    ? new String((byte[]) separator) : separator);
                        }
                    }
                }
                else if (o instanceof byte[])
                {
                    byte[] b = (byte[]) o;
                    if (sb != null)
                    {                       
                        throw new ConfigurationRelatedActionException(
                                    "You are not allowed to have mixed inputs");                     
                    }
                    if (os == null)
                    { 
                        os = new ByteArrayOutputStream();
                    }   
                    try
                    {
                        // OutputStream declares IOException on write(byte[]), hence the wrap
                        // below, although a ByteArrayOutputStream writes to memory and does not
                        // throw it.
                        os.write(b);
                        if (separator != null)
                        {
                            if (i != (count-1))
                            {
                                if (separator instanceof byte[])
                                {
                                    os.write((byte[])separator);
                                }
                                else if (separator instanceof String)
                                {
                                    // A String separator is encoded with the platform default
                                    // charset; a separator of any other type is not written
                                    // between byte items.
                                    os.write(((String)separator).getBytes());           
                                }
                            }
                        }
                    }
                    catch(IOException ioe)
                    {
                        throw new RuntimeException(ioe);
                    }
                }
                else if (o != null)
                {
                    throw new ConfigurationRelatedActionException("Unexpected Object Type : "+o.getClass());
                }
            }
            // A builder exists only if a String value was seen, and a stream only if bytes were;
            // with no children, or only null values, the result is null.
            if (sb != null)
            {
                return sb.toString();
            }
            else 
            if (os !=null)
            {
                return os.toByteArray();
            }
            else
            {
                return null;
            }   
        }
        else
        {
            // Any content other than a child node set, such as a single value, is rejected.
            throw new ConfigurationRelatedActionException(
                        "Unexpected Content type: " + content.getClass());            
        }
    
    }
}
