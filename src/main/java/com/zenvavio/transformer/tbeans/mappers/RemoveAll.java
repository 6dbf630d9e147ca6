/*
 * Removes every repetition of a target repeating node. setProperties caches the Target node spec,
 * and doFunction resolves it to a child node set at runtime and clears it.
 */
package com.zenvavio.transformer.tbeans.mappers;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.ActionRuntime;
import com.zenvavio.transformer.dad.FunctionCall;
import com.zenvavio.transformer.dad.NodeSpec;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.mom.IChildNodeSet;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.tbeans.ActionFunction;

import java.util.Map;

public class RemoveAll extends ActionFunction
{
    private NodeSpec _outputNS;

    private static final String OUTPUT_NAME = "Target";

    @Override
    @SuppressWarnings("unchecked")
    public void setProperties(ConfigObject owner, Map properties, TBeanConfiguration configuration)
    {
        _outputNS = (NodeSpec) properties.get(OUTPUT_NAME);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void doFunction(FunctionCall owner, Map properties, ActionRuntime runtime) throws MomNodeException
    {
        // Resolved on each call, so the repetitions belonging to the current runtime are the ones
        // removed.
        IChildNodeSet cns = _outputNS.rgetCNS(runtime);
        // should always be non-null if Action is skipped properly but just in
        // case
        if (cns != null)
        {
            // After this the set holds no repetitions; calling it on an already empty set has
            // nothing to remove.
            cns.removeAllRepetitions();
        }
    }
}
