/*
 * Writes source text into a destination SimpleNode as an XML string value. getValidObject supplies
 * either the literal's string form or the source resolved by the runtime, and doWork turns that
 * into a String and stores it on the destination itself. Because doWork does the writing,
 * doWorkAffectsDestination returns false and updateDestination does nothing.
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
import com.zenvavio.transformer.tbeans.AER_Aware_ActionFunction;

/**
 * Copies the source text into the destination node as an XML string value.
 */

public class CopyXmlText extends AER_Aware_ActionFunction {
    @Override
    protected boolean doWorkAffectsDestination() {
        return false;
    }

    @Override
    protected Object[] makeInputArray(int inputCount) {
        return new SimpleNode[inputCount];
    }

    protected Object getValidObject(NodeSpec mns, ActionRuntime runtime) throws ActionException, StructureException, ParseException, SkipAction {
        if (mns.getLiteral()!=null) return mns.getLiteral().toString();
        else return mns.rgetSource(runtime);
    }

    protected void updateDestination(Object input, Object destination, Object output, ActionRuntime runtime) throws MomNodeException {

    }

    protected Object doWork(Object input, Object destination, ActionRuntime runtime) throws MomNodeException, SkipAction, ActionException {
        String in;

        // A SimpleNode input contributes its string value; any other input must already be a
        // String, or the cast throws ClassCastException.
        if (input instanceof SimpleNode) {
            SimpleNode inNode = (SimpleNode)input;
            in=inNode.getStringValue();
        } else in=(String)input;

        // The destination must be a SimpleNode. The method returns null because the output is
        // already in place.
        SimpleNode outNode=(SimpleNode)destination;
        outNode.setXmlStringValue(in);

        return null;
    }
}
