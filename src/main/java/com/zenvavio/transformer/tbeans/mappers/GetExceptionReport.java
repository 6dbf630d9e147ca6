/*
 * Writes a textual exception report for an input node into a simple destination node.
 * setProperties reads the ruleset selector and the IncludeChildren flag. getValidObject skips the
 * action when the source is absent. doWork picks one of three getExceptionReport overloads from
 * the selector, and updateDestination stores the result.
 */
package com.zenvavio.transformer.tbeans.mappers;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.ActionRuntime;
import com.zenvavio.transformer.dad.NodeSpec;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.dad.simpletypes.AER_Scenario;
import com.zenvavio.transformer.mom.ActionException;
import com.zenvavio.transformer.mom.ExceptionMask;
import com.zenvavio.transformer.mom.MomNode;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.ParseException;
import com.zenvavio.transformer.mom.SimpleNode;
import com.zenvavio.transformer.mom.SkipAction;
import com.zenvavio.transformer.mom.StructureException;
import com.zenvavio.transformer.tbeans.AER_Aware_ActionFunction;

import java.util.Map;

public class GetExceptionReport extends AER_Aware_ActionFunction {
	private static final String NAME_RULESET = "Ruleset";
	private static final String NAME_INCLUDE = "IncludeChildren";

	/**
	 * Either one of the special selectors "ALL" or "ALL_SYSTEM", or the name of a single ruleset.
	 */
	private String _rulesetName;
	private boolean _includeChildren;

	public GetExceptionReport() {
		super();
	}

	@Override
	public void setProperties(
                ConfigObject owner, Map properties, TBeanConfiguration configuration) {
		// Both properties must be present, and IncludeChildren must hold a Boolean; a missing
		// entry fails here with an exception.
		_rulesetName = properties.get(NAME_RULESET).toString();
		boolean b = ((Boolean) properties.get(NAME_INCLUDE)).booleanValue();
		_includeChildren = b;
	}

	@Override
	public Object getValidObject(NodeSpec mns, ActionRuntime rt)
			throws ActionException, StructureException, ParseException,
			SkipAction {
		MomNode inputNode = mns.rgetNode(rt);
		// Skipping with SOURCE_ABSENT means doWork never sees a null node.
		if (inputNode == null) {
			throw new SkipAction(rt, AER_Scenario.SOURCE_ABSENT);
		}
		return inputNode;
	}

	@Override
	protected final Object doWork(Object input, Object destinationNode,
			ActionRuntime runtime) throws MomNodeException, SkipAction,
			ActionException {
		MomNode inputNode = (MomNode) input;
		String report;
		// "ALL" uses the overload without a mask, and "ALL_SYSTEM" passes RevealSystem; any other
		// text is looked up as a ruleset name, so the two selectors cannot also be used as ruleset
		// names.
		if (_rulesetName.equals("ALL")) {
			report = inputNode.getExceptionReport(_includeChildren);
		} else if (_rulesetName.equals("ALL_SYSTEM")) {
			report = inputNode.getExceptionReport(ExceptionMask.RevealSystem, _includeChildren);
		} else {
			report = inputNode.getExceptionReport(_rulesetName, _includeChildren);
		}
		return report;
	}

	@Override
	protected final void updateDestination(Object input, Object destinationNode,
			Object output, ActionRuntime runtime) throws MomNodeException {
		String report = (String) output;
		SimpleNode sn = (SimpleNode) destinationNode;
		ExceptionMask mask = getExceptionMask();
		// A null report and an empty report both end up as the empty string, so the destination is
		// always given a string value.
		if ((report == null) || (report.length() == 0)) {
			sn.setStringValue("", mask);
		} else {
			sn.setStringValue(report, mask);
		}
	}

	@Override
	protected final boolean doWorkAffectsDestination() {
		// no work performed for final assignment!
		return false;
	}

}
