/*
 * Removes exceptions recorded on a target node for a named ruleset. setProperties stores the
 * ruleset name and the Node spec, and doFunction resolves the node at runtime and delegates the
 * removal to it.
 */
package com.zenvavio.transformer.tbeans.mappers;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.ActionRuntime;
import com.zenvavio.transformer.dad.FunctionCall;
import com.zenvavio.transformer.dad.NodeSpec;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.dad.simpletypes.AER_Scenario;
import com.zenvavio.transformer.mom.ActionException;
import com.zenvavio.transformer.mom.MomNode;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.SkipAction;
import com.zenvavio.transformer.tbeans.ActionFunction;

import java.util.Map;

public class RemoveExceptions extends ActionFunction
{
    private static final String NAME_RULESET = "Ruleset";
    private static final String NAME_OUTPUT = "Node";

    /**
     * Taken from the Ruleset property by toString, so that property must be present when
     * setProperties runs.
     */
    private String _rulesetName;
    private NodeSpec _outputSpec;

    @Override
    @SuppressWarnings("unchecked")
    public void setProperties(ConfigObject owner, Map properties, TBeanConfiguration configuration)
    {
        // The property value can be of any type; only its string form is used as the ruleset name.
        _rulesetName = properties.get(NAME_RULESET).toString();
        _outputSpec = (NodeSpec) properties.get(NAME_OUTPUT);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void doFunction(FunctionCall owner, Map properties, ActionRuntime runtime) throws ActionException, MomNodeException, SkipAction
    {
        MomNode outputNode = _outputSpec.rgetNode(runtime);
        // An unresolved node ends the action with SkipAction under the SOURCE_ABSENT scenario
        // rather than doing nothing.
        if (outputNode == null)
            throw new SkipAction(runtime, AER_Scenario.SOURCE_ABSENT);

        outputNode.removeExceptions(_rulesetName);
    }
}
