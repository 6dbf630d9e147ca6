/*
 * Splits one String or byte[] value into pieces at each occurrence of a separator, for
 * SplittingMapper to store as repeated children. doWork reads the content and separator from the
 * input array and converts the separator to the content's type. It then hands both to splitString
 * or splitBytes. An empty separator splits into single chars or bytes, and a null separator
 * returns the content as the only piece.
 */
package com.zenvavio.transformer.splitters;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.ActionRuntime;
import com.zenvavio.transformer.dad.NodeSpec;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.mom.ActionException;
import com.zenvavio.transformer.mom.ConfigurationRelatedActionException;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.SkipAction;

import java.util.ArrayList;
import java.util.List;

public class SimpleSplitter extends SplittingMapper
{

    @Override
    public void validateConfiguration(ConfigObject owner, TBeanConfiguration configuration) 
    {
        super.validateConfiguration(owner, configuration);
        NodeSpec ins = (NodeSpec) configuration.getPropertyValue("Input");
        NodeSpec ons = (NodeSpec) configuration.getPropertyValue("Output");
        
        // Output is marked unusable unless the input and output business classes are both
        // non-null, equal, and String or byte[]; for example, String in and byte[] out fails the
        // equality test.
        if (ins.dgetBusinessObjectClass()==null || ons.dgetBusinessObjectClass()==null ||
            !ins.dgetBusinessObjectClass().equals(ons.dgetBusinessObjectClass()) ||
            (ins.dgetBusinessObjectClass()!=String.class && 
             ins.dgetBusinessObjectClass()!=byte[].class)
           )
        {
            configuration.setPropertyUnusable("Output", "Input and output must both be String or both be Binary");
        }
    }    

    protected Object[] makeInputArray(int inputCount)
    {
    	return new Object[inputCount]; // pass on the Object[] to the doWork
    }

    @Override
    protected List<?> doWork(Object input, Object destination, ActionRuntime runtime) 
    throws MomNodeException, SkipAction, ActionException 
    {
    	// Element 0 is the content and element 1 the separator. Null content returns null, which
    	// updateDestination treats as no pieces.
    	Object[] inArray = (Object[])input;
        Object content = inArray[0];
        Object sep     = inArray[1];

        if (content==null) 
        {
            return null;
        }    	
    	
        if (sep==null)
        {
            ArrayList<Object> al = new ArrayList<>();
            al.add(content);
            return al;
        }

        if (content instanceof String)
        {
            String sepStr;

            if (sep instanceof byte[]) 
            {
                // new String(byte[]) decodes the separator with the platform default charset.
                sepStr = new String((byte[])sep);
            }
            else
            {
                sepStr = (String)sep;
            } 

            return splitString((String)content, sepStr);     			
        }

        if (content instanceof byte[])
        {
            byte[] sepBytes;

            if (sep instanceof String)
            {
                // getBytes() encodes the separator with the platform default charset.
                sepBytes = ((String)sep).getBytes();
            }
            else
            {
                sepBytes = (byte[])sep;
            }
            return splitBytes((byte[])content, sepBytes);
        }

        throw new ConfigurationRelatedActionException("Unexpected Content type: " + content.getClass());
    }


    /**
     * Repeatedly takes the text before the next separator and continues after it, so adjacent or
     * trailing separators give empty pieces. For example, "a,,b" with "," gives ["a","","b"] and
     * "a," gives ["a",""]. An empty separator yields one piece per UTF-16 char.
     */
    List<String> splitString(String content, String sep)
    {
        List<String> l = new ArrayList<>();
        if (sep.length()==0)
        {
            for (int i=0; i<content.length(); i++)
            {
                l.add(content.substring(i,i+1));
            }
            return l;
        }
        String subStr = content;
        for (;;)
        {
            int i = subStr.indexOf(sep);
            if (i==-1) break;
            l.add(subStr.substring(0, i));
            subStr = subStr.substring(i + sep.length());
        }
        l.add(subStr);
        return l;
    }
    

    /**
     * Scans left to right and starts a new piece after each match. Positions below skipTo lie
     * inside a separator just matched and are not tested, so matches never overlap. For example,
     * {1,2,9,3} split on {9} matches at i=2, adds {1,2} and sets skipTo to 3; the final copy adds
     * {3}.
     */
    List<byte[]> splitBytes(byte[] content, byte[] sep)
    {
        List<byte[]> msgs = new ArrayList<>();

        if (sep==null)
        {
            msgs.add(content);
            return msgs;
        }

        if (sep.length==0)
        {
            for (byte b: content)
            {
                msgs.add(new byte[]{b});
            }
            return msgs;
        }

        int skipTo = 0;

        boolean matchedDelimiter = false;

        for (int i=0; i<content.length; i++)
        {
            if (i>=skipTo)
            {
                // Ends true only when every separator byte matched within the content's bounds.
                for (int j=0; j<sep.length; j++)
                {
                    if (i+j<content.length && content[i+j]==sep[j])
                    {
                        matchedDelimiter = true;
                    }
                    else
                    {
                        matchedDelimiter = false;
                        break;
                    }
                }

                if (matchedDelimiter)
                {
                    msgs.add(copyOfRange(content, skipTo, i));
                    skipTo = i + sep.length;
                } 
            }
        }
        msgs.add(copyOfRange(content, skipTo, content.length));

        return msgs;
    }

    /**
     * Copies original[from, to) into a new array; a to below from throws IllegalArgumentException.
     */
    byte[] copyOfRange(byte[] original, int from, int to) 
    {
        int newLength = to - from;
        if (newLength < 0) throw new IllegalArgumentException(from + " > " + to);
        byte[] copy = new byte[newLength];
        System.arraycopy(original, from, copy, 0,
                         Math.min(original.length - from, newLength));
        return copy;
    }


}
