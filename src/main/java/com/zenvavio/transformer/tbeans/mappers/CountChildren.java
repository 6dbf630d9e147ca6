/*
 * Counts the children of a complex input node and writes the number into a SimpleNode destination
 * as a BigInteger. validateConfiguration rejects an input that may be simple, or whose schema
 * equivalent does not support XML formatting. getValidObject passes the NodeSpec itself to doWork,
 * which resolves it at run time and writes the destination directly, so updateDestination stays
 * empty.
 */
package com.zenvavio.transformer.tbeans.mappers;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.ActionRuntime;
import com.zenvavio.transformer.dad.DadNode;
import com.zenvavio.transformer.dad.NodeSpec;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.mom.ActionException;
import com.zenvavio.transformer.mom.ComplexNode;
import com.zenvavio.transformer.mom.IChildNodeSet;
import com.zenvavio.transformer.mom.MomNode;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.ParseException;
import com.zenvavio.transformer.mom.SimpleNode;
import com.zenvavio.transformer.mom.SkipAction;
import com.zenvavio.transformer.mom.StructureException;
import com.zenvavio.transformer.tbeans.AER_Aware_ActionFunction;

import java.math.BigInteger;
import java.util.Optional;

public class CountChildren extends AER_Aware_ActionFunction {

    public static final String INPUT = "Input";

    @Override
    protected boolean doWorkAffectsDestination() {
        return false;
    }

    @Override
    public void validateConfiguration(ConfigObject owner, TBeanConfiguration configuration) {
        NodeSpec mns = (NodeSpec) configuration.getPropertyValue(INPUT);

        if (mns.dMayBeSimple()) {
            configuration.setPropertyUnusable(INPUT, "Input must not be simple");
        }
        // Without a DadNode the schema-equivalent check is skipped and only the simple-node rule
        // applies.
        DadNode dn = mns.dgetDadNode();
        if (dn != null) {
            int se = dn.getSchemaEquivalentAsInt();
            if (!ComplexNode.xmlFormattedIsSupported(se)) {
                configuration.setPropertyUnusable(INPUT, "Input must have a Schema Equivalent of Element, Type or Wildcard");
            }
        }
    }

    @Override
    protected Object getValidObject(NodeSpec mns, ActionRuntime runtime) throws ActionException, StructureException, ParseException, SkipAction {
        return mns;
    }

    @Override
    protected Object doWork(Object input, Object destination, ActionRuntime runtime) throws MomNodeException, SkipAction, ActionException {
        NodeSpec nodeInput = (NodeSpec) input;
        int numberOfChildren;
        // A single node is counted by its DOM children plus its attributes. Otherwise the spec
        // names a repeating set, and that set's repeat count is used.
        if(nodeInput.isSingleNode()){
            MomNode mn = nodeInput.rgetNode(runtime);
            if (mn instanceof ComplexNode) {
                ComplexNode complexIn = (ComplexNode)mn;
                // For example, an element with three child elements and two attributes counts as
                // 5.
                numberOfChildren = complexIn.getDomChildren().size() + complexIn.getDomAttributes().size();
            }
            else {
                // simple node has no children
                numberOfChildren = 0;
            }
        } else {
            // A null child node set raises IllegalStateException instead of producing a count.
            IChildNodeSet cns = Optional.ofNullable(nodeInput.rgetCNS(runtime))
                    .orElseThrow(() -> new IllegalStateException("Unable to retrieve the child node set"));
            numberOfChildren = cns.getRepeatCount();
        }
        // The int is turned into a BigInteger through its decimal string, so a count of 5 becomes
        // BigInteger 5.
        BigInteger bi = new BigInteger(Integer.toString(numberOfChildren));
        ((SimpleNode) destination).setObjectValue(bi);
        // Returns null because the destination has already been written above.
        return null;
    }

    @Override
    protected void updateDestination(Object input, Object destination, Object output, ActionRuntime runtime) throws MomNodeException {

    }
}
