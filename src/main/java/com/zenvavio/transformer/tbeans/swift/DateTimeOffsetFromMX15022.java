/*
 * Splits one MX date-time source value into up to five output nodes: date, time, milliseconds, UTC
 * offset hours and UTC offset minutes. The inputs are raw source nodes from rgetSource, held in a
 * SimpleNode array. doWork reads the input's XML string, writes the outputs itself and returns
 * null, while updateDestination does nothing and doWorkAffectsDestination returns false. Parts
 * missing from the input cause the matching milliseconds node, or the parent group of the hours
 * node, to be removed.
 */
package com.zenvavio.transformer.tbeans.swift;

import com.zenvavio.transformer.dad.ActionRuntime;
import com.zenvavio.transformer.dad.NodeSpec;
import com.zenvavio.transformer.mom.ActionException;
import com.zenvavio.transformer.mom.ComplexNode;
import com.zenvavio.transformer.mom.ExceptionMask;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.ParseException;
import com.zenvavio.transformer.mom.SimpleNode;
import com.zenvavio.transformer.mom.SkipAction;
import com.zenvavio.transformer.mom.StructureException;
import com.zenvavio.transformer.tbeans.AER_Aware_ActionFunction;

public class DateTimeOffsetFromMX15022 extends AER_Aware_ActionFunction {
	public DateTimeOffsetFromMX15022() {
	}






	@Override
	protected boolean doWorkAffectsDestination() {
		return false;
	}




	@Override
	protected Object[] makeInputArray(int inputCount) {
		return new SimpleNode[inputCount];
	}



	@Override
	protected Object getValidObject(NodeSpec mns, ActionRuntime runtime)
			throws ActionException, StructureException,
			ParseException, SkipAction {
		return mns.rgetSource(runtime);
	}











	/**
	 * Splits an MX date-time (e.g. 2008-03-12T16:37:00.123+05:30) into the output
	 * date, time, milliseconds, UTC offset hours and UTC offset minutes nodes.
	 * Absent milliseconds or offset remove the corresponding output nodes.
	 */

	@Override
	protected Object doWork(Object input, Object destination, ActionRuntime runtime)
			throws MomNodeException, SkipAction, ActionException {

		SimpleNode inDt = (SimpleNode) input;
		String in = inDt.getXmlStringValue();
		Object[] outputs = (Object[]) destination;
		SimpleNode date = (SimpleNode) outputs[0];
		SimpleNode time = (SimpleNode) outputs[1];
		SimpleNode millis = (SimpleNode) outputs[2];
		SimpleNode hours = (SimpleNode) outputs[3];
		SimpleNode mins = (SimpleNode) outputs[4];

		// Fixed positions: characters 0 to 9 are the date and 11 to 18 the time, e.g. 2008-03-12
		// and 16:37:00 from 2008-03-12T16:37:00.123+05:30.
		date.setXmlStringValue(in.substring(0, 10));
		time.setXmlStringValue(in.substring(11, 19));


		int milliOffset = 0; //length of the fractional seconds part including '.', or 0

		//pad milliseconds to 3 digits
		if (in.contains(".")) {
			StringBuilder sb;
			// With 23 or more characters, an offset may follow the fraction, so the helper picks
			// out the digits after the dot; milliOffset counts them plus the dot, e.g. 4 for
			// .123+05:30.
			if (in.length() >= 23) {
				sb = FromDateTimeOffset.getMillisecondsDigits(in.substring(20));
				milliOffset = sb.length() + 1; //digits plus the '.'
			}
			else {
				sb = new StringBuilder(in.substring(20));
				// E.g. 2008-03-12T16:37:00.5 has length 21, so sb is 5, later padded to 500, and
				// milliOffset is 1.
				milliOffset = in.length() - 20;
			}
			if (sb.length() < 3) {
				while (sb.length() < 3) sb.append("0");
			}

			if (millis != null)
				millis.setStringValue(sb.toString());
		}
		else if (millis != null) {
			ComplexNode par = millis.getParent();
			if (par != null)
				par.removeChild(millis, ExceptionMask.MaskEverything);
		}

		// Nothing follows the seconds and fraction, e.g. with .123 (milliOffset 4) any length up
		// to 24.
		if (in.length() <= 20 + milliOffset) {
			//no offset: remove the offset group
			if (hours != null) {
				ComplexNode utc = hours.getParent();
				if (utc != null && utc.getParent() != null)
					utc.getParent().removeChild(utc, ExceptionMask.MaskEverything);
			}
		}
		else if (in.contains("+") || in.substring(12).contains("-")) {
			// The hours are the two characters before the final :MM, e.g. +05:30 gives 05, trimmed
			// to 5, and a preceding '-' makes it -5; the earlier '-' test starts at position 12 to
			// skip the date's hyphens.
			String digits = in.substring(in.length() - 5, in.length() - 3);
			if (digits.startsWith("0"))
				digits = digits.substring(1);
			if (in.substring(in.length() - 6, in.length() - 5).equals("-"))
				digits = "-" + digits;
			if (hours != null)
				hours.setXmlStringValue(digits);

			// Requires 19 date-time characters, the fraction, and six for ±HH:MM; e.g. +05:30
			// gives minutes 30.
			if (in.length() >= 25 + milliOffset) {
				digits = in.substring(in.length() - 2, in.length());
				if (digits.startsWith("0"))
					digits = digits.substring(1);
				if (mins != null)
					mins.setXmlStringValue(digits);
			}

		}

		return null; // no destination to update
	}

	@Override
	protected void updateDestination(Object input, Object destination, Object output, ActionRuntime runtime)
			throws MomNodeException {
		//no action
	}






}
