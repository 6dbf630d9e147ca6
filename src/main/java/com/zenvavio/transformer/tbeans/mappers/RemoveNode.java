/*
 * Deletes a configured target node from the message at run time, once configuration has checked
 * that the target path names a single node. validateConfiguration reads the Target property from
 * the configuration. setProperties caches the same NodeSpec in a field, and doFunction uses that
 * field, so setProperties must run before doFunction.
 */
package com.zenvavio.transformer.tbeans.mappers;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.ActionRuntime;
import com.zenvavio.transformer.dad.FunctionCall;
import com.zenvavio.transformer.dad.InputOutputDefinition;
import com.zenvavio.transformer.dad.NamedActionSet;
import com.zenvavio.transformer.dad.NodeSpec;
import com.zenvavio.transformer.dad.PathNodeSpec;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.dad.simpletypes.NodeSpecType;
import com.zenvavio.transformer.dad.simpletypes.Path;
import com.zenvavio.transformer.mom.DataStateException;
import com.zenvavio.transformer.mom.ExceptionMask;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.tbeans.ActionFunction;

import java.util.Map;

public class RemoveNode extends ActionFunction {

    /**
     * Target node set by setProperties; it is null until then.
     */
    private NodeSpec _outputNS;

    private static final String OUTPUT_NAME = "Target";

    @Override
    public void validateConfiguration(ConfigObject owner, TBeanConfiguration configuration) {
        NodeSpec out = (NodeSpec) configuration.getPropertyValue(OUTPUT_NAME);
        PathNodeSpec pns = out.getPathNodeSpec();

        Path p = pns.dgetPathInNAS();
        // Because of the else-if, a multi-node path is rejected before the whole-element check, so
        // only one of the two messages is ever set.
        if (!p.isSingleNode())
            configuration.setPropertyUnusable(OUTPUT_NAME, "Path must refer to a single node");
        else if (pns.getSpecType().equals(NodeSpecType.TO_DATA_TYPE)
                && ".".equals(pns.getPathString().toString())) {
            // refers to the entire subelement - probably not what they want
            NamedActionSet nas = (NamedActionSet) out.getRootObject();
            if (nas != null) {
                InputOutputDefinition iod = nas.getOutputDefinition(pns.getContextName());
                // A '.' path to a data type removes the whole output element, which is allowed
                // only when that output is optional or repeating; a missing action set or output
                // definition skips the check.
                if (iod != null && !iod.getOptional() && !iod.getRepeating())
                    configuration.setPropertyUnusable(OUTPUT_NAME, "Path cannot refer to entire target specification");

            }
        }
    }


    public void setProperties(ConfigObject owner, Map properties, TBeanConfiguration configuration) {
        _outputNS = (NodeSpec) properties.get(OUTPUT_NAME);
    }


    public void doFunction(FunctionCall owner, Map properties, ActionRuntime runtime) throws MomNodeException, DataStateException {
        _outputNS.rremoveNode(runtime, ExceptionMask.MaskEverything);
    }

}
