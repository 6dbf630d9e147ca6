/*
 * Builds a RulesetException from two string inputs, an error code and a message, and attaches it
 * to the destination node. The inputs are collected as strings through getValidObject into the
 * String array from makeInputArray. doWork creates the exception, and updateDestination adds it to
 * the node.
 */
package com.zenvavio.transformer.tbeans.mappers;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.ActionRuntime;
import com.zenvavio.transformer.dad.NodeSpec;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.mom.ActionException;
import com.zenvavio.transformer.mom.MomNode;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.RulesetException;
import com.zenvavio.transformer.mom.SkipAction;
import com.zenvavio.transformer.tbeans.AER_Aware_ActionFunction;

import java.util.Map;

public class AddException extends AER_Aware_ActionFunction {
  private static final String NAME_RULESET = "Ruleset";

  private String _rulesetName;

  @Override
  public void setProperties(ConfigObject owner, Map properties, TBeanConfiguration configuration) {
    // Ruleset must be present, or toString throws NullPointerException; the name is stored on
    // every exception this function creates.
    _rulesetName = properties.get(NAME_RULESET).toString();
  }

  protected final Object getValidObject(NodeSpec mns, ActionRuntime runtime)
      throws ActionException, SkipAction {
    return runtime.getStringFromNodeSpec(mns);
  }

  @Override
  protected final Object[] makeInputArray(int inputCount) {
    // A String array is required because doWork casts the collected inputs to String[].
    return new String[inputCount];
  }

  @Override
  protected final Object doWork(Object input, Object destinationNode, ActionRuntime runtime)
      throws MomNodeException, SkipAction, ActionException {
    String[] inputs = (String[]) input;
    // At least two inputs are required: index 0 is the code and index 1 is the message.
    String code = inputs[0];
    String message = inputs[1];
    String ruleConstraint = null;
    // The constraint becomes "Mapping - " plus the action set's name, for example "Mapping -
    // Invoice". It stays null when the set is unnamed.
    if (runtime.getNamedActionSet().getName() != null) ruleConstraint = "Mapping - "
        + runtime.getNamedActionSet().getName().toString();
    RulesetException exception = new RulesetException(_rulesetName, message, ruleConstraint, null);
    exception.setErrorCode(code);
    return exception;
  }

  @Override
  protected final void updateDestination(Object input, Object destinationNode, Object output,
      ActionRuntime runtime) throws MomNodeException {
    MomNodeException exception = (MomNodeException) output;
    ((MomNode) destinationNode).addException(exception);
  }

  /**
   * Returns false because doWork only builds the exception; the node changes only in
   * updateDestination.
   */
  protected final boolean doWorkAffectsDestination() {
    return false;
  }
}
