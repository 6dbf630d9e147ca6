/*
 * Looks up a code in a repeated list of code/value pairs and yields the matching value as text.
 * setProperties keeps the two node specs. doWork resolves the pair set and the code at run time,
 * scans the pairs in order, and returns the value of the first pair whose code text equals the
 * code, or null if none does. Because doWorkAffectsDestination is false, updateDestination then
 * writes that string into the destination node.
 */
package com.zenvavio.transformer.tbeans.mappers;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.ActionRuntime;
import com.zenvavio.transformer.dad.NodeSpec;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.mom.ActionException;
import com.zenvavio.transformer.mom.ComplexNode;
import com.zenvavio.transformer.mom.IChildNodeSet;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.ParseException;
import com.zenvavio.transformer.mom.SimpleNode;
import com.zenvavio.transformer.mom.SkipAction;
import com.zenvavio.transformer.mom.StructureException;
import com.zenvavio.transformer.tbeans.AER_Aware_ActionFunction;

import java.util.Map;

/**
 * Function to extract a value for a key out of a  Code/value list.
 */
public class GetValue extends AER_Aware_ActionFunction {

    private static final String CODE = "Code";
    private static final String CVPAIR = "CodeValuePair";

    /**
     * Points at the repeating pair set; each repeat is a complex node with the code as child 0 and
     * the value as child 1.
     */
    private NodeSpec _cvPair;
    private NodeSpec _code;

    protected boolean doWorkAffectsDestination() {return false;}

    protected final Object[] makeInputArray(int inputCount) {
        return new String[inputCount];
    }

    public void setProperties(ConfigObject owner, Map properties, TBeanConfiguration configuration) {
        _code = (NodeSpec)properties.get(CODE);
        _cvPair = (NodeSpec) properties.get(CVPAIR);
    }

    /**
     * Returns null for every spec, since doWork reads the pair set and the code through its own
     * specs rather than from the input array.
     */
    protected Object getValidObject(NodeSpec mns, ActionRuntime runtime) throws ActionException, StructureException, ParseException, SkipAction {
        return null;
    }

    protected Object doWork(Object input, Object destination, ActionRuntime runtime) throws MomNodeException, SkipAction, ActionException {
        IChildNodeSet cns = (IChildNodeSet) _cvPair.rgetSource(runtime);
        String code = runtime.getStringFromNodeSpec(_code);

        if (cns==null) {
            return null;
        }

        int limit = cns.getRepeatCount();
        // The first match wins: if two pairs share a code, the later value is never returned, and
        // an empty set falls through to null.
        for (int i = 0; i < limit; i++) {
            ComplexNode codeValuePair = (ComplexNode)cns.getChild(i);
            SimpleNode codeNode = (SimpleNode) codeValuePair.getChild(0,0);
            if (codeNode.getStringValue().equals(code)) {
                SimpleNode valueNode = (SimpleNode) codeValuePair.getChild(1,0);
                String value = valueNode.getStringValue();
                return value;
            }
        }
        return null;
    }

    protected void updateDestination(Object input, Object destination, Object output, ActionRuntime runtime) throws MomNodeException {
        ((SimpleNode)destination).setStringValue((String)output,getExceptionMask());
    }
}
