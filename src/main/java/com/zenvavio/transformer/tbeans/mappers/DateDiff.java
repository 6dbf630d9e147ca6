/*
 * Computes the whole-day difference between two dates without time and writes it as a BigInteger
 * into the destination directly in doWork. updateDestination is empty and doWorkAffectsDestination
 * answers false, so doWork returns null.
 */
package com.zenvavio.transformer.tbeans.mappers;

import com.zenvavio.transformer.dad.ActionRuntime;
import com.zenvavio.transformer.dad.NodeSpec;
import com.zenvavio.transformer.mom.ActionException;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.ParseException;
import com.zenvavio.transformer.mom.SimpleNode;
import com.zenvavio.transformer.mom.SkipAction;
import com.zenvavio.transformer.mom.StructureException;
import com.zenvavio.transformer.mom.bots.DateWithoutTime;
import com.zenvavio.transformer.tbeans.AER_Aware_ActionFunction;

import java.math.BigInteger;

public class DateDiff extends AER_Aware_ActionFunction
{
    /**
     * 24 × 60 × 60 × 1000 milliseconds.
     */
    private static final long MILLISECS_PER_DAY = 86400000;

    protected Object doWork(Object input, Object destination, ActionRuntime runtime) throws SkipAction, ActionException, MomNodeException
    {
        // Both slots must hold DateWithoutTime values; anything else fails the cast, and a null
        // slot fails when dereferenced.
        Object[] inArray = (Object[])input;
        DateWithoutTime date1 = (DateWithoutTime)inArray[0];
        DateWithoutTime date2 = (DateWithoutTime)inArray[1];

        // First date minus second; integer division truncates toward zero. For example, 259200000
        // ms / 86400000 gives 3, a gap of 36 hours gives 1, and −36 hours gives −1.
        long diff = (date1.getTimeOnTimeLine() - date2.getTimeOnTimeLine())/MILLISECS_PER_DAY;

        ((SimpleNode)destination).setObjectValue(new BigInteger(Long.toString(diff)));
        
        // Null, because the result was already written to the destination above.
        return null;

    }

    protected boolean doWorkAffectsDestination()
    {
        return false;
    }

    protected Object getValidObject(NodeSpec mns, ActionRuntime runtime) throws ActionException, StructureException, ParseException, SkipAction
    {
        return runtime.getObjectFromNodeSpec(mns);
    }

    protected void updateDestination(Object input, Object destination, Object output, ActionRuntime runtime) throws MomNodeException
    {
    }

    protected Object[] makeInputArray(int inputCount)
    {
        return new Object[inputCount];
    }
}
