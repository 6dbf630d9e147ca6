/*
 * Removes empty descendants beneath one configured complex target node. validateConfiguration
 * marks the Target property unusable unless its path names a single complex node, and
 * setProperties caches that spec, the Recurse option and the four prune flags. doFunction resolves
 * the target at runtime and walks it with PruningRecursion, which keeps a stack holding one
 * removal list per complex branch currently open. Leaves and finished branches that pass the
 * removal test are queued in the list of the branch that contains them. That branch removes them
 * in its postCallback, so a branch emptied by pruning can itself be queued for removal from its
 * own parent.
 */
package com.zenvavio.transformer.tbeans.mappers;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.ActionRuntime;
import com.zenvavio.transformer.dad.FunctionCall;
import com.zenvavio.transformer.dad.NodeSpec;
import com.zenvavio.transformer.dad.PathNodeSpec;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.dad.simpletypes.Path;
import com.zenvavio.transformer.mom.ComplexNode;
import com.zenvavio.transformer.mom.ExceptionMask;
import com.zenvavio.transformer.mom.MomNode;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.MomRecursion;
import com.zenvavio.transformer.mom.SimpleNode;
import com.zenvavio.transformer.tbeans.ActionFunction;
import com.zenvavio.transformer.tbeans.propertytypes.OptionPropertyValue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PruneEmptyNodes extends ActionFunction
{
    /**
     * Property names looked up in the configuration and properties maps; only the exact text of
     * RECURSE_TRUE_NAME switches recursion on.
     */
    public static final String          RECURSE_NAME             = "Recurse";
    public static final String          RECURSE_FALSE_NAME       = "Immediate children only";
    public static final String          RECURSE_TRUE_NAME        = "All descendants";
    public static final String          PRUNE_MANDATORY_NAME     = "PruneMandatory";
    public static final String          PRUNE_ERROR_FREE_NAME    = "PruneErrorFree";
    public static final String          PRUNE_SIMPLE_EMPTY_STRING= "PruneSimpleEmpty";
    public static final String          PRUNE_SIMPLE_NULL        = "PruneSimpleNull";
    public static final String          OUTPUT_NAME              = "Target";

    /**
     * Spec of the complex node whose descendants are pruned; never pruned itself.
     */
    private NodeSpec _outputNS;
    private boolean  _recurse;
    private boolean  _pruneMandatory;
    private boolean  _pruneErrorFree;
    private boolean  _pruneSimpleEmpty;
    private boolean  _pruneSimpleNull;

    @Override
    public void validateConfiguration(ConfigObject owner, TBeanConfiguration configuration)
    {
        // Both checks below run independently, so one bad path can receive two unusable marks.
        super.validateConfiguration(owner, configuration);

        NodeSpec out = (NodeSpec) configuration.getPropertyValue(OUTPUT_NAME);

        PathNodeSpec pns = out.getPathNodeSpec();
        Path         p   = pns.dgetPathInNAS();

        if (!p.isSingleNode()) configuration.setPropertyUnusable(OUTPUT_NAME, "Path must refer to a single node");

        if (out.dIsSimple()) configuration.setPropertyUnusable(OUTPUT_NAME, "Path must refer to a complex node");
    }

    @Override
    @SuppressWarnings("unchecked")
    public void setProperties(ConfigObject owner, Map properties, TBeanConfiguration configuration)
    {
        _outputNS = (NodeSpec) properties.get(OUTPUT_NAME);

        OptionPropertyValue opv = (OptionPropertyValue) properties.get(RECURSE_NAME);

        // An absent Recurse option, or any text other than RECURSE_TRUE_NAME, leaves recursion
        // off.
        _recurse           = (opv != null) && (RECURSE_TRUE_NAME.equals(opv.value));
        // Each prune property must be present, because the cast Boolean is unboxed into a
        // primitive field.
        _pruneMandatory    = (Boolean) properties.get(PRUNE_MANDATORY_NAME);
        _pruneErrorFree    = (Boolean) properties.get(PRUNE_ERROR_FREE_NAME);
        _pruneSimpleEmpty  = (Boolean) properties.get(PRUNE_SIMPLE_EMPTY_STRING);
        _pruneSimpleNull   = (Boolean) properties.get(PRUNE_SIMPLE_NULL);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void doFunction(FunctionCall owner, Map properties, ActionRuntime runtime) throws MomNodeException
    {
        MomNode momNode  = _outputNS.rgetNode(runtime);
        
        // An unresolved target makes the action a no-op rather than an error.
        if(momNode==null)
        {
        	return;
        }

        new PruningRecursion().recurse(momNode);
    }

    /**
     * All three clauses must hold: the node is empty, it is not mandatory unless PruneMandatory is
     * set, and it has exceptions unless PruneErrorFree is set. For example, an empty, optional
     * node with no exceptions is kept when PruneErrorFree is false.
     */
    private boolean nodeShouldBeRemoved(ComplexNode node)
    {
        return node.nodeIsEmpty() && (_pruneMandatory || !node.nodeIsMandatory()) && (_pruneErrorFree || node.hasExceptions(false));
    }

    /**
     * A leaf qualifies as empty either by nodeIsEmpty when PruneSimpleNull is set, or by a ""
     * string value when PruneSimpleEmpty is set. The mandatory and exception clauses are the same
     * as in the complex-node test.
     */
    private boolean nodeShouldBeRemoved(SimpleNode node)
    {
        return ((_pruneSimpleNull && node.nodeIsEmpty()) || (_pruneSimpleEmpty && "".equals(node.getStringValue()))) && (_pruneMandatory || !node.nodeIsMandatory())
                && (_pruneErrorFree || node.hasExceptions(false));
    }

    private class PruningRecursion extends MomRecursion
    {
        /**
         * Holds one removal list per open branch: preCallback pushes a list and postCallback pops
         * it, so the top list always belongs to the branch being visited.
         */
        List<List<MomNode>> _removalsStack = new ArrayList<List<MomNode>>();

        @Override
        public boolean preCallback(ComplexNode origin, ComplexNode branch)
        {
            // A fresh list is pushed for every branch, including ones the walk does not descend
            // into, so that postCallback's pop stays paired with this push.
            List<MomNode> childrenToRemove = new ArrayList<MomNode>();
            _removalsStack.add(childrenToRemove);
            // Returns true for the origin always and for any other branch only when _recurse is
            // set; the non-short-circuit | evaluates both sides, which has no side effects here.
            return _recurse | (origin == branch);
        }

        @Override
        public void postCallback(ComplexNode origin, ComplexNode branch)
        {
            int            stackIdx         = _removalsStack.size() - 1;
            // Popping first means the list now on top belongs to the parent, which is where this
            // branch is queued below if it qualifies.
            List<MomNode>  childrenToRemove = _removalsStack.remove(stackIdx);
            for (MomNode node : childrenToRemove)
            {
                try
                {
                    branch.removeChild(node, ExceptionMask.MaskEverything);
                }
                catch (MomNodeException e)
                {
                    // With MaskEverything, a MomNodeException is not expected, so one is rethrown
                    // as an unchecked error.
                    throw new IllegalStateException("MaskEverything failed", e);
                }
            }

            // The branch is tested only after its own queued children are removed, so a branch
            // emptied by that removal can qualify; the origin is excluded and so is never removed.
            if (branch != origin && nodeShouldBeRemoved(branch))
            {
                scheduleForRemoval(branch);
            }

        }

        @Override
        public void leafCallback(ComplexNode origin, SimpleNode leaf)
        {
            if (nodeShouldBeRemoved(leaf))
            {
                scheduleForRemoval(leaf);
            }
        }
        
        /**
         * Adds the node to the top list, which belongs to the branch that holds it, so the removal
         * happens in that branch's postCallback.
         */
        private void scheduleForRemoval(MomNode node)
        {
            List<MomNode> childrenToRemove = _removalsStack.get(_removalsStack.size() - 1);
            childrenToRemove.add(node);
        }

    }
}
