/*
 * Creates the node named by the Output node spec in the output data. validateConfiguration rejects
 * an Output path of "." that has no context position, and any path that does not address a single
 * node. setProperties keeps the spec in _outputNS, which doFunction resolves later, so
 * setProperties must run before doFunction.
 */
package com.zenvavio.transformer.tbeans.mappers;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.ActionExceptionSet;
import com.zenvavio.transformer.dad.ActionRuntime;
import com.zenvavio.transformer.dad.ActionStep;
import com.zenvavio.transformer.dad.FunctionCall;
import com.zenvavio.transformer.dad.NodeSpec;
import com.zenvavio.transformer.dad.PathNodeSpec;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.dad.simpletypes.AER_Action;
import com.zenvavio.transformer.dad.simpletypes.AER_Scenario;
import com.zenvavio.transformer.dad.simpletypes.Path;
import com.zenvavio.transformer.mom.DataStateException;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.tbeans.ActionFunction;

import java.util.Map;

/**
 * Action bean to create an empty node at the configured output path.
 *
 * If that node already exists then the outcome depends upon the destination-already-present AER option.
 *
 */

public class CreateNode extends ActionFunction {
    /**
     * Set only by setProperties and read by doFunction at run time.
     */
    private NodeSpec _outputNS;

    private static final String OUTPUT_NAME ="Output";

    public void validateConfiguration(ConfigObject owner, TBeanConfiguration configuration) {
        NodeSpec out = (NodeSpec)configuration.getPropertyValue(OUTPUT_NAME);
        PathNodeSpec pns = out.getPathNodeSpec();
        // A bare "." with no context position would address the whole output, so it is marked
        // unusable.
        if (pns.getPathString().toString().equals(".")&&pns.getContextPosnSpec()==null) {
            configuration.setPropertyUnusable(OUTPUT_NAME,"Path cannot refer to entire output specification");
        }
        Path p = pns.dgetPathInNAS();
        if (!p.isSingleNode()) {
            configuration.setPropertyUnusable(OUTPUT_NAME,"Path must refer to a single node");
        }
    }

    public void setProperties(ConfigObject owner, Map properties, TBeanConfiguration configuration) {
        _outputNS = (NodeSpec)properties.get(OUTPUT_NAME);
    }

    public void doFunction(FunctionCall owner, Map properties, ActionRuntime runtime) throws MomNodeException, DataStateException {
        // The exception rules come from the containing ActionStep, so the owner's containing
        // object must be an ActionStep or the cast fails.
        ActionExceptionSet aerSet=((ActionStep)owner.getContainingObject()).getActionExceptionSet();
        // scenario 6: destination already present; action 1: throw
        int destinationPresentAction=aerSet.getEffectiveAsInt(AER_Scenario.DESTINATION_PRESENT);
        // An existing node is looked up only when the setting is throw; because && short-circuits,
        // any other setting skips the lookup.
        if (destinationPresentAction==AER_Action.THROW_EXCEPTION&&_outputNS.rgetNode(runtime)!=null) throw new DataStateException(new AER_Scenario(AER_Scenario.DESTINATION_PRESENT),null);
        // Under any other setting, no error is raised here and the node is fetched or created.
        _outputNS.rgetOrCreateNode(runtime);
    }
}
