/*
 * Aborts message processing when a chosen node carries validation exceptions. setProperties stores
 * the node spec, the ruleset selector and the children flag. doWork then asks the resolved node
 * for an exception report and throws when that report is non-empty. The function never writes to
 * its destination: updateDestination does nothing and doWork returns null on success.
 */
package com.zenvavio.transformer.tbeans.mappers;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.ActionRuntime;
import com.zenvavio.transformer.dad.NodeSpec;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.mom.ActionException;
import com.zenvavio.transformer.mom.ExceptionMask;
import com.zenvavio.transformer.mom.MessageProcessingActionException;
import com.zenvavio.transformer.mom.MomNode;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.ParseException;
import com.zenvavio.transformer.mom.SkipAction;
import com.zenvavio.transformer.mom.StructureException;
import com.zenvavio.transformer.mom.ValidationFailureException;
import com.zenvavio.transformer.tbeans.AER_Aware_ActionFunction;

import java.util.Map;

public class AbortIfInvalid extends AER_Aware_ActionFunction {
  private static final String NAME_NODE = "Node";
  private static final String NAME_RULESET = "Ruleset";
  private static final String NAME_INCLUDE = "IncludeChildren";

  /**
   * Node spec whose runtime node is inspected, and whose root object's name labels the failure.
   */
  private NodeSpec _inputSpec;
  /**
   * Either one of the keywords ALL or ALL_SYSTEM, or the name of a single ruleset to report on.
   */
  private String _rulesetName;
  /**
   * Passed through to getExceptionReport so the report can cover the node's children as well.
   */
  private boolean _includeChildren;

  @Override
  public void setProperties(ConfigObject owner, Map properties, TBeanConfiguration configuration) {
    _inputSpec = (NodeSpec) properties.get(NAME_NODE);
    // Ruleset and IncludeChildren must both be present; a missing entry throws
    // NullPointerException, and a non-Boolean IncludeChildren throws ClassCastException.
    _rulesetName = properties.get(NAME_RULESET).toString();
    boolean includeChildren = ((Boolean) properties.get(NAME_INCLUDE)).booleanValue();
    _includeChildren = includeChildren;
  }

  protected boolean doWorkAffectsDestination() {
    return false; // for spec purposes, we return (null) to the destination,
    // so we (obviously) don't affect it. Probably should be refactored...
  }

  @Override
  protected Object getValidObject(NodeSpec mns, ActionRuntime runtime) throws ActionException,
      StructureException, ParseException, SkipAction {
    return mns.rgetSource(runtime);
  }

  @Override
  protected void updateDestination(Object input, Object destination, Object output,
      ActionRuntime runtime) throws MomNodeException {
    // Narrow interface has no affiliation to destination
  }

  @Override
  protected Object doWork(Object input, Object destination, ActionRuntime runtime)
      throws MomNodeException, SkipAction, ActionException {
    MomNode inputNode = _inputSpec.rgetNode(runtime);
    String errorReport;
    // Exact, case-sensitive matches pick a mask: ALL uses MaskNothing, and ALL_SYSTEM uses
    // RevealSystem. Any other string, including "all", is treated as a ruleset name.
    if (_rulesetName.equals("ALL"))
      errorReport = inputNode.getExceptionReport(ExceptionMask.MaskNothing, _includeChildren);
    else if (_rulesetName.equals("ALL_SYSTEM"))
      errorReport = inputNode.getExceptionReport(ExceptionMask.RevealSystem, _includeChildren);
    else {
      errorReport = inputNode.getExceptionReport(_rulesetName, _includeChildren);
    }
    // A null or empty report counts as valid, so processing continues.
    if (errorReport != null && errorReport.length() != 0) {
      // The thrown exception carries the report text and the node's exception list. The label
      // reads, for example, "Order : AbortIfInvalid" when the root object is named Order.
      throw new MessageProcessingActionException(new ValidationFailureException(_inputSpec
          .getRootObject().getName()
          + " : AbortIfInvalid", errorReport, inputNode.getExceptions()));
    }
    return null;
  }

}
