/*
 * Copies the namespace URI of the input node into the output node as a string.
 */
package com.zenvavio.transformer.tbeans.xmlmappers;

import com.zenvavio.transformer.dad.ActionRuntime;
import com.zenvavio.transformer.dad.FunctionCall;
import com.zenvavio.transformer.mom.ActionException;
import com.zenvavio.transformer.mom.MomNode;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.SimpleNode;
import com.zenvavio.transformer.mom.SkipAction;
import com.zenvavio.transformer.tbeans.NodeMapperFunction;

import java.util.Map;

public class GetNamespaceURI extends NodeMapperFunction {

    @Override
    public void mapNode(FunctionCall owner, Map properties, ActionRuntime runtime, MomNode input, MomNode output)
    throws MomNodeException, SkipAction, ActionException {
        // The output must be a SimpleNode, or the cast throws ClassCastException; the inherited
        // exception mask is handed to the setter unchanged.
        SimpleNode sn = (SimpleNode) output;
        sn.setStringValue(input.getNamespaceURI(), super.getExceptionMask());
    }

}
