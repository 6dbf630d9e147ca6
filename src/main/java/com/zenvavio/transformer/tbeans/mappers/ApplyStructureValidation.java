/*
 * Resolves a configured input node at runtime and asks it to validate its own structure.
 * validateConfiguration rejects a missing, non-spec or literal input, setProperties stores the
 * spec, and doFunction skips the action when no node is found.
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

/**
 * Validates the structure of the input node.
 */
@Deprecated
public class ApplyStructureValidation extends ActionFunction {

	private static final String INPUT_NAME = "Input";

	protected NodeSpec _inputSpec;

	public ApplyStructureValidation() {
		super();
	}

	@Override
	public void validateConfiguration(ConfigObject owner, TBeanConfiguration configuration) {
		Object o = configuration.getPropertyValue(INPUT_NAME);
		// A literal spec names no node in the tree, so there would be no structure to validate.
		if ((o != null) && (o instanceof NodeSpec)) {
			NodeSpec ns = (NodeSpec) o;
			if (ns.getLiteral() != null) {
				configuration.setPropertyUnusable(INPUT_NAME, "The input cannot be a Literal");
			}
		} else {
			// An absent or non-NodeSpec value marks the reference as unusable instead of the
			// property.
			configuration.setReferenceUnusable("Input Must Be Specified");
		}
	}

	@Override
	public void setProperties(ConfigObject owner, Map properties, TBeanConfiguration configuration) {
		_inputSpec = (NodeSpec) properties.get(INPUT_NAME);
	}

	@Override
	public void doFunction(FunctionCall owner, Map properties, ActionRuntime runtime) throws ActionException,
			MomNodeException, SkipAction {
		MomNode inputNode = _inputSpec.rgetNode(runtime);
		// A missing node skips the action as source-absent instead of failing it.
		if (inputNode == null) {
			throw new SkipAction(runtime, AER_Scenario.SOURCE_ABSENT);
		}
		inputNode.validateStructure();
	}
}
