/*
 * Splits an XML time string into time, sign and offset output nodes, the time being the first
 * eight characters. It mirrors the date-time splitter with every index moved back by eleven and
 * reuses that class's digit scan. When no offset follows, it writes "+" and "00:00:00".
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

public class FromTimeOffset extends AER_Aware_ActionFunction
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
        SimpleNode inTime = (SimpleNode)input;
        String in = inTime.getXmlStringValue();
        Object[] outputs = (Object[]) destination;
        SimpleNode time = (SimpleNode)outputs[0];
        SimpleNode sign = (SimpleNode)outputs[1];
        SimpleNode offs = (SimpleNode)outputs[2];
        time.setXmlStringValue(in.substring(0,8));
        int milliOffset = 0;
        if (in.contains("."))
        {
            // For "10:30:00.5-02:00" the scan from index 9 reads "5", so milliOffset is 2, the
            // sign is read at index 10 and the offset becomes "02:00:00". Below twelve characters
            // milliOffset is length minus 9, so the zero offset is always chosen.
            milliOffset = in.length()>=12? FromDateTimeOffset.getMillisecondsDigits(in.substring(9)).length()+1 : in.length()-9;
        }
        if (in.length() <= 9 + milliOffset)
        {
            sign.setStringValue("+");
            offs.setXmlStringValue("00:00:00");
        }
        else
        {
            sign.setStringValue(in.substring(8+milliOffset,9+milliOffset));
            offs.setXmlStringValue(in.substring(9+milliOffset) + ":00");
        }
        return null;
    }
    
    @Override
    protected void updateDestination(Object input, Object destination, Object output, ActionRuntime ri)
            throws MomNodeException
    {
        // NO-OP
    }
    
}
