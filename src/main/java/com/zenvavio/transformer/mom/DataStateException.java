/*
 * Exception carrying an optional scenario, whose message is built from the given text, else the
 * scenario, else a fixed default, with the node spec's reporting key added when one is given. The
 * overloads that take a scenario all delegate to the four-argument constructor. The full report
 * appends the cause's full report, with its path shown.
 */
package com.zenvavio.transformer.mom;

import com.zenvavio.transformer.dad.NodeSpec;
import com.zenvavio.transformer.dad.simpletypes.AER_Scenario;

public class DataStateException extends ActionException {
	private AER_Scenario _aerScenario;

	public DataStateException(String x) {
		super(x);
	}

	public DataStateException(String x, MomNodeException momNodeException) {
		super(x, momNodeException);
	}

	public DataStateException(AER_Scenario scenario, String x) {
		this(scenario, null, x, null);
	}

	public DataStateException(AER_Scenario scenario, NodeSpec ns, String x) {
		this(scenario, ns, x, null);
	}

	public DataStateException(AER_Scenario scenario, NodeSpec ns, String x, MomNodeException momNodeException) {
		super(makeMessage(x, scenario, ns), momNodeException);
		_aerScenario = scenario;
	}

	/**
	 * Returns -1 when no scenario was recorded, which is always the case for the two constructors
	 * without a scenario.
	 */
	public int getAerScenarioAsInt() {
		return _aerScenario == null ? -1 : _aerScenario.asInt();
	}

	@Override
	public String getFullReport() {
		String ret = super.getFullReport();
		// The cast relies on the constructors here only handing a MomNodeException or null to the
		// superclass as cause.
		MomNodeException cause = (MomNodeException) getCause();
		if (cause != null) {
			ret += ("\nCaused by:\n" + cause.getFullReport(MomNodeException.SHOW_PATH));
		}
		return ret;
	}

	/**
	 * Message precedence is text, then the scenario's string form, then the class name; e.g. null
	 * text, a scenario and a spec with key "A/B" give "<scenario> when considering 'A/B'".
	 */
	private static String makeMessage(String x, AER_Scenario scenario, NodeSpec ns) {
		StringBuilder b = new StringBuilder();
		if (x != null) {
			b.append(x);
		} else if (scenario != null) {
			b.append(scenario);
		} else {
			b.append("DataStateException");
		}
		if (ns != null) {
			b.append(" when considering '");
			b.append(ns.getReportingKey());
			b.append("'");
		}
		return b.toString();

	}
}
