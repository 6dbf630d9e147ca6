/*
 * Base for actions that combine several input values into one output value. validateConfiguration
 * accepts only matching String or byte[] Input and Output types, and setProperties caches both
 * node specs for subclasses. The subclass's result is written onto the destination SimpleNode in
 * updateDestination. getInputChildNodeSet and makeList give subclasses access to the repeated
 * input nodes.
 */
package com.zenvavio.transformer.splitters;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.ActionRuntime;
import com.zenvavio.transformer.dad.NodeSpec;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.dad.simpletypes.AER_Scenario;
import com.zenvavio.transformer.mom.ActionException;
import com.zenvavio.transformer.mom.IChildNodeSet;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.ParseException;
import com.zenvavio.transformer.mom.SimpleNode;
import com.zenvavio.transformer.mom.SkipAction;
import com.zenvavio.transformer.mom.StructureException;
import com.zenvavio.transformer.tbeans.AER_Aware_ActionFunction;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Joins multiple inputs into one output.
 */
public abstract class JoiningMapper extends AER_Aware_ActionFunction
{
    protected NodeSpec _inputNodeSpec;
    protected NodeSpec _outputNodeSpec;

    @Override
    public void validateConfiguration(ConfigObject owner, TBeanConfiguration configuration)
    {
        super.validateConfiguration(owner, configuration);

        NodeSpec ins = (NodeSpec) configuration.getPropertyValue("Input");
        NodeSpec ons = (NodeSpec) configuration.getPropertyValue("Output");
        // The check passes only when both classes are set, equal, and either String or byte[]; for
        // example, String in and byte[] out marks Output unusable.
        if (ins.dgetBusinessObjectClass() == null 
                || ons.dgetBusinessObjectClass() == null
                || !ins.dgetBusinessObjectClass().equals(ons.dgetBusinessObjectClass())
                || (ins.dgetBusinessObjectClass() != String.class
                && ins.dgetBusinessObjectClass() != byte[].class))
        {
            configuration.setPropertyUnusable("Output", "Input and output must both be String or both be Binary");
        }
    }

    @Override
    public void setProperties(ConfigObject owner, Map properties, TBeanConfiguration configuration)
    {
        super.setProperties(owner, properties, configuration);

        _inputNodeSpec = (NodeSpec) configuration.getPropertyValue("Input");
        _outputNodeSpec = (NodeSpec) configuration.getPropertyValue("Output");
    }

    @Override
    protected boolean doWorkAffectsDestination()
    {
        return false;
    }

    protected IChildNodeSet getInputChildNodeSet(NodeSpec mns, ActionRuntime runtime)
            throws ActionException, StructureException, ParseException, SkipAction
    {
        // An absent node set is reported to maybeThrow under SOURCE_ABSENT; if that call returns,
        // null is passed on, so callers must handle a null set.
        IChildNodeSet cns = mns.rgetCNS(runtime);
        if (cns == null)
        {
            mns.maybeThrow(runtime, AER_Scenario.SOURCE_ABSENT, null);
        }
        return cns;
    }

    @SuppressWarnings("unused")
    protected static <T> List<T> makeList(IChildNodeSet cns, Class<byte[]> clazz)
    {
        List<T> list;
        // A null node set gives an empty list rather than null.
        if (cns == null)
        {
            list = new ArrayList<T>(0);
        }
        else
        {
            int count = cns.getRepeatCount();
            list = new ArrayList<T>(count);
            for (int i = 0; i < count; i++)
            {
                // Children with null values are skipped, so the list can be shorter than the
                // repeat count; the cast to T is unchecked, so a wrong element type only shows up
                // where the elements are used.
                SimpleNode sn = (SimpleNode) cns.getChild(i);
                @SuppressWarnings("unchecked")
                T o = (T) sn.getObjectValue();
                if (o != null)
                {
                    list.add(o);
                }
            }
        }
        return list;
    }

    /**
     * The destination must be a SimpleNode; the output replaces its value under the action's
     * exception mask.
     */
    @Override
    protected void updateDestination(Object input, Object destination, Object output,
            ActionRuntime runtime) throws MomNodeException
    {
        ((SimpleNode) destination).setObjectValue(output, getExceptionMask());
    }
}
