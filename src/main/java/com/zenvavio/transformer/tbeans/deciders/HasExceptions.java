/*
 * Decides whether a node carries exceptions. It can check all rulesets, system-revealed
 * exceptions, or one named ruleset, and can optionally count the node's children. setProperties
 * stores the node path, the ruleset name and the flag for including children. decide resolves the
 * node and chooses the query from the ruleset name.
 */
package com.zenvavio.transformer.tbeans.deciders;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.ActionRuntime;
import com.zenvavio.transformer.dad.Condition;
import com.zenvavio.transformer.dad.NodeSpec;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.dad.simpletypes.AER_Scenario;
import com.zenvavio.transformer.mom.ActionException;
import com.zenvavio.transformer.mom.ExceptionMask;
import com.zenvavio.transformer.mom.MomNode;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.SkipAction;
import com.zenvavio.transformer.tbeans.Decider;

import java.util.Map;

public class HasExceptions extends Decider {
  public static final String NAME_NODE = "Node";
  public static final String NAME_RULESET = "Ruleset";
  public static final String NAME_INCLUDE = "IncludeChildren";

  private NodeSpec _inputSpec;
  private String _rulesetName;
  private boolean _includeChildren;

  public void setProperties(ConfigObject owner, Map properties, TBeanConfiguration configuration) {
    _inputSpec = (NodeSpec) (properties.get(NAME_NODE));
    // The ruleset property is read through toString, so its text form is what gets compared below.
    _rulesetName = properties.get(NAME_RULESET).toString();
    boolean includeChildren = ((Boolean)properties.get(NAME_INCLUDE)).booleanValue();
    _includeChildren = includeChildren;
  }


  public boolean decide(Condition owner, Map properties, ActionRuntime runtime)
    throws ActionException, MomNodeException, SkipAction {
    MomNode inputNode = _inputSpec.rgetNode(runtime);
    if (inputNode == null)
      throw new SkipAction(runtime, AER_Scenario.CONDITION_ABSENT);

    // "ALL" and "ALL_SYSTEM" are checked before the name is treated as a ruleset, so a ruleset
    // literally named either of them cannot be chosen on its own.
    if (_rulesetName.equals("ALL"))
      return inputNode.hasExceptions(_includeChildren);

    if (_rulesetName.equals("ALL_SYSTEM"))
      return inputNode.hasExceptions(ExceptionMask.RevealSystem, _includeChildren);

    return inputNode.hasExceptions(_rulesetName, _includeChildren);
  }
}
