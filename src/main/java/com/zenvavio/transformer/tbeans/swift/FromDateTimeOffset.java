/*
 * Splits an XML date-time string from the source node into four output nodes: date, time, offset
 * sign and offset. The date comes from characters 0 to 9 and the time from 11 to 18. A fraction
 * after a dot is skipped, and what remains is read as a sign and an hh:mm offset, with ":00"
 * appended to the offset. With no offset, "+" and "00:00:00" are written. Results go straight into
 * the output nodes, so doWork returns null and updateDestination does nothing.
 */
package com.zenvavio.transformer.tbeans.swift;

import com.zenvavio.transformer.dad.ActionRuntime;
import com.zenvavio.transformer.dad.NodeSpec;
import com.zenvavio.transformer.mom.ActionException;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.ParseException;
import com.zenvavio.transformer.mom.SimpleNode;
import com.zenvavio.transformer.mom.SkipAction;
import com.zenvavio.transformer.mom.StructureException;
import com.zenvavio.transformer.tbeans.AER_Aware_ActionFunction;

public class FromDateTimeOffset extends AER_Aware_ActionFunction
{
    @Override
    protected boolean doWorkAffectsDestination()
    {
        return false;
    }
    @Override
    protected Object[] makeInputArray(int inputCount)
    {
        return new SimpleNode[inputCount];
    }
    
    @Override
    protected Object getValidObject(NodeSpec mns, ActionRuntime ri)
            throws ActionException, StructureException, ParseException, SkipAction
    {
        return mns.rgetSource(ri);
    }
    
    @Override
    protected Object doWork(Object input,
                            Object destination,
                            ActionRuntime runtime) throws MomNodeException, SkipAction, ActionException
    {
        SimpleNode inDt = (SimpleNode)input;
        String in = inDt.getXmlStringValue();
        Object[] outputs = (Object[]) destination;
        SimpleNode date = (SimpleNode)outputs[0];
        SimpleNode time = (SimpleNode)outputs[1];
        SimpleNode sign = (SimpleNode)outputs[2];
        SimpleNode offs = (SimpleNode)outputs[3];
        date.setXmlStringValue(in.substring(0,10));
        time.setXmlStringValue(in.substring(11,19));
        int milliOffset = 0;
        if (in.contains("."))
        {
            // milliOffset is the length of the dot plus its digits. For a value ending
            // "ss.123+01:00", getMillisecondsDigits reads "123" from index 20, giving 4, so the
            // sign is read at index 23 and the offset becomes "01:00:00". Strings shorter than 23
            // get length minus 20 instead, which makes the next test always true.
            milliOffset = in.length()>=23? getMillisecondsDigits(in.substring(20)).length()+1 : in.length()-20;
        }
        if (in.length() <= 20 + milliOffset)
        {
            sign.setStringValue("+");
            offs.setXmlStringValue("00:00:00");
        }
        else
        {
            sign.setStringValue(in.substring(19+milliOffset,20+milliOffset));
            offs.setXmlStringValue(in.substring(20+milliOffset) + ":00");
        }
        return null;
    }
    
    @Override
    protected void updateDestination(Object input, Object destination, Object output, ActionRuntime ri)
            throws MomNodeException
    {
        // NO-OP
    }
    
    
    /**
     * Collects the leading digits of the string, stopping at the first non-digit; "123+01:00"
     * yields "123", and an empty string yields an empty builder.
     */
    static StringBuilder getMillisecondsDigits(String milliseconds)
    {
        StringBuilder builder = new StringBuilder();
        char[] cs = milliseconds.toCharArray();
        for (char c : cs)
        {
            if (!Character.isDigit(c))
            {
                break;
            }
            builder.append(c);
        }
        return builder;
    }
    
    
}
