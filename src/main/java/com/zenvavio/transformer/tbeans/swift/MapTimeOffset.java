package com.zenvavio.transformer.tbeans.swift;

import com.zenvavio.transformer.dad.ActionRuntime;
import com.zenvavio.transformer.dad.NodeSpec;
import com.zenvavio.transformer.mom.ActionException;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.ParseException;
import com.zenvavio.transformer.mom.SimpleNode;
import com.zenvavio.transformer.mom.SkipAction;
import com.zenvavio.transformer.mom.StructureException;
import com.zenvavio.transformer.tbeans.AER_Aware_ActionFunction;

/**
 * An Action that combines a time, a sign and an offset into a single time
 * value carrying an offset from UTC. The destination receives the time,
 * followed by the sign, followed by the first five characters of the offset.
 */
public class MapTimeOffset extends AER_Aware_ActionFunction {

	@Override
	protected boolean doWorkAffectsDestination() {
		// The destination is written directly inside doWork, not through updateDestination.
		return false;
	}

	@Override
	protected Object[] makeInputArray(int inputCount) {
		return new SimpleNode[inputCount];
	}

	@Override
	protected Object getValidObject(NodeSpec mns, ActionRuntime actionRuntime)
			throws ActionException, StructureException, ParseException,
			SkipAction {
		return mns.rgetSource(actionRuntime);
	}

	@Override
	protected Object doWork(Object input, Object destination,
			ActionRuntime actionRuntime) throws MomNodeException,
			SkipAction, ActionException {
		// The inputs are expected in the order time, sign, offset; reordering them in the
		// configuration changes the output.
		SimpleNode[] sn = (SimpleNode[]) input;
		SimpleNode time = sn[0];
		SimpleNode sign = sn[1];
		SimpleNode offset = sn[2];

		StringBuilder buf = new StringBuilder(time.getXmlStringValue());
		buf.append(sign.getStringValue());
		String off = offset.getXmlStringValue();
		// Only the first five characters of the offset are kept, so an offset shorter than five
		// characters throws here.
		buf.append(off.substring(0, 5));
		((SimpleNode) destination).setXmlStringValue(buf.toString());
		return null;
	}

	@Override
	protected void updateDestination(Object input, Object destination,
			Object output, ActionRuntime actionRuntime)
			throws MomNodeException {
		// Intentionally empty.
	}

}
