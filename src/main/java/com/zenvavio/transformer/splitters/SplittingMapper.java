/*
 * Base for actions that turn one input value into a list of pieces and write each piece as a
 * repeated child of the destination. Subclasses supply doWork, which only builds the list, and
 * updateDestination then writes it. getValidObject resolves each node spec straight to its object
 * value through the runtime.
 */
package com.zenvavio.transformer.splitters;

import com.zenvavio.transformer.dad.ActionRuntime;
import com.zenvavio.transformer.dad.NodeSpec;
import com.zenvavio.transformer.mom.ActionException;
import com.zenvavio.transformer.mom.ExceptionMask;
import com.zenvavio.transformer.mom.IChildNodeSet;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.ParseException;
import com.zenvavio.transformer.mom.SimpleNode;
import com.zenvavio.transformer.mom.SkipAction;
import com.zenvavio.transformer.mom.StructureException;
import com.zenvavio.transformer.tbeans.AER_Aware_ActionFunction;

import java.util.List;

public abstract class SplittingMapper extends AER_Aware_ActionFunction
{
    @Override
    protected boolean doWorkAffectsDestination()
    {
        return false;
    }

    @Override
    protected Object getValidObject(NodeSpec mns, ActionRuntime runtime) 
    throws ActionException, StructureException, ParseException, SkipAction
    {
        return runtime.getObjectFromNodeSpec(mns);
    }

    @Override
    protected void updateDestination(Object input, Object destination, Object output, ActionRuntime runtime) 
    throws MomNodeException 
    {
        List<?> splits = (List<?>) output;
        IChildNodeSet cns = (IChildNodeSet) destination;
        
        // Clearing first means the destination holds only this run's pieces. A null list leaves it
        // empty, and each piece gets its own newly appended child, in list order.
        cns.removeAllRepetitions();
        if (splits!=null)
        {
            for (Object split: splits)
            {
            	SimpleNode sn = (SimpleNode) cns.createAndAppendChild(ExceptionMask.MaskEverything);
            	sn.setObjectValue(split, ExceptionMask.MaskEverything);
            }
        }
        
    }

    @Override
    protected abstract List<?> doWork(Object input, Object destination, ActionRuntime runtime) 
    throws MomNodeException, SkipAction, ActionException;

}
