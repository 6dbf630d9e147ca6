/*
 * Writes the XML qualified name of the input node, as built by MomNodeUtils.getXMLQName, into the
 * output node as a string.
 */
package com.zenvavio.transformer.tbeans.xmlmappers;

import com.zenvavio.transformer.dad.ActionRuntime;
import com.zenvavio.transformer.dad.FunctionCall;
import com.zenvavio.transformer.mom.MomNode;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.MomNodeUtils;
import com.zenvavio.transformer.mom.SimpleNode;
import com.zenvavio.transformer.tbeans.NodeMapperFunction;

import java.util.Map;

public class GetXMLName extends NodeMapperFunction {

    @Override
    public void mapNode(FunctionCall owner, Map properties, ActionRuntime runtime, MomNode input, MomNode output)
    throws MomNodeException {
        // A missing input or output leaves the output untouched instead of raising an error.
        if (input == null || output == null) {
            return;
        }
        SimpleNode sn = (SimpleNode) output;
        sn.setStringValue(MomNodeUtils.getXMLQName(input, false) , super.getExceptionMask()) ;
    }
}
