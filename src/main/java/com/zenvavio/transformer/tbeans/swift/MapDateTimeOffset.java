/*
 * Builds an XML date-time string from up to four node specs (date, time, optional sign and
 * optional offset) and writes it into the destination node. The specs themselves are the inputs,
 * so each is resolved here. A spec without a DadNode is read as a string through the runtime. A
 * spec with a DadNode must find its simple node, or the whole mapping returns null without
 * writing. The result has the form date, "T", time, sign and "hh:mm", and doWork writes it
 * directly, leaving updateDestination empty.
 */
package com.zenvavio.transformer.tbeans.swift;

import com.zenvavio.transformer.dad.ActionRuntime;
import com.zenvavio.transformer.dad.DadNode;
import com.zenvavio.transformer.dad.NodeSpec;
import com.zenvavio.transformer.mom.ActionException;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.ParseException;
import com.zenvavio.transformer.mom.SimpleNode;
import com.zenvavio.transformer.mom.SkipAction;
import com.zenvavio.transformer.mom.StructureException;
import com.zenvavio.transformer.tbeans.AER_Aware_ActionFunction;

public class MapDateTimeOffset extends AER_Aware_ActionFunction
{
    @Override
    protected boolean doWorkAffectsDestination()
    {
        return false;
    }
    @Override
    protected Object[] makeInputArray(int inputCount)
    {
        return new NodeSpec[inputCount];
    }
    
    @Override
    protected Object getValidObject(NodeSpec mns, ActionRuntime ri)
            throws ActionException, StructureException, ParseException, SkipAction
    {
        return mns;
    }
    
    @Override
    protected Object doWork(Object input,
                            Object destination,
                            ActionRuntime runtime) throws MomNodeException, SkipAction, ActionException
    {
        NodeSpec[] sn = (NodeSpec[])input;
        NodeSpec date = sn[0];
        NodeSpec time = sn[1];
        NodeSpec sign = sn[2];
        NodeSpec offset = sn[3];
        
        DadNode dn = date.dgetDadNode();
        String dateStr;
        if (dn == null)
        {
            dateStr = runtime.getStringFromNodeSpec(date);
        }
        else
        {
            // A missing date node stops the mapping before anything is written.
            SimpleNode dateNode = date.rgetSimpleNode(runtime);
            if (dateNode == null)
            {
                return null;
            }
            dateStr = dateNode.getXmlStringValue();
        }
        StringBuilder buf = new StringBuilder(dateStr);
        buf.append("T");
        
        dn = time.dgetDadNode();
        String timeStr;
        if (dn == null)
        {
            timeStr = runtime.getStringFromNodeSpec(time);
        }
        else
        {
            SimpleNode timeNode = time.rgetSimpleNode(runtime);
            if (timeNode == null)
            {
                return null;
            }
            timeStr = timeNode.getXmlStringValue();
        }
        buf.append(timeStr);
        // The sign and the offset are each skipped when their spec is null or resolves to null, so
        // without them the result ends with the time.
        if (sign != null)
        {
            String s = sign.rgetString(runtime);
            if (s != null)
            {
                buf.append(s);
            }
        }
        if (offset != null)
        {
            String off = runtime.getStringFromNodeSpec(offset);
            if (off != null)
            {
                // The offset must have at least four characters. "0530" becomes "05:30", so with
                // sign "-" the result ends "T10:30:00-05:30". Characters past the fourth are
                // dropped, and fewer than four throw StringIndexOutOfBoundsException.
                buf.append(off.substring(0,2));
                buf.append(":");
                buf.append(off.substring(2,4));
            }
        }
        
        ((SimpleNode)destination).setXmlStringValue(buf.toString());
        return null;
    }
    
    @Override
    protected void updateDestination(Object input, Object destination, Object output, ActionRuntime ri)
            throws MomNodeException
    {
        // NO-OP
    }
    
}
