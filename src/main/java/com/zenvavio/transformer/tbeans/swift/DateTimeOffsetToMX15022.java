/*
 * Builds one date-time string with an optional UTC offset from five node inputs: date, time,
 * fractional-second digits, offset hours and offset minutes, in that order. Because the input
 * array is a NodeSpec array and each input is passed through unresolved, doWork receives the raw
 * specs and reads each value itself. doWork writes the result straight into the destination
 * SimpleNode and returns null, so updateDestination has nothing left to do. For example, time
 * 10:15:30, decimals "5", hours "-5" and no minutes give <date>T10:15:30.005-05:00.
 */
package com.zenvavio.transformer.tbeans.swift;

import com.zenvavio.transformer.dad.ActionRuntime;
import com.zenvavio.transformer.dad.DadNode;
import com.zenvavio.transformer.dad.NodeSpec;
import com.zenvavio.transformer.mom.ActionException;
import com.zenvavio.transformer.mom.DataStateException;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.ParseException;
import com.zenvavio.transformer.mom.SimpleNode;
import com.zenvavio.transformer.mom.SkipAction;
import com.zenvavio.transformer.mom.StructureException;
import com.zenvavio.transformer.tbeans.AER_Aware_ActionFunction;

/**
 * This FN combines DateTime and DateTimeOffset (part of ISO20022) 
 * into the MX 15022 format.
 */
public class DateTimeOffsetToMX15022 extends AER_Aware_ActionFunction
{
	@Override
	protected boolean doWorkAffectsDestination()
	{
		return false;
	}
	
	@Override
	protected Object[] makeInputArray(int inputCount)
	{
		return new NodeSpec[inputCount];
	}
	@Override
	protected Object getValidObject(NodeSpec mns, ActionRuntime runtime)
		throws ActionException, StructureException,
		   ParseException, SkipAction
	{
		return mns;
	}
	
	@Override
	protected void updateDestination(Object input, 
								 Object destination,
								 Object output,
								 ActionRuntime runtime)
		throws MomNodeException
	{
		// Do-nothing
	}
		
	@Override
	protected Object doWork(Object input, Object destination, ActionRuntime runtime) 
			throws MomNodeException, SkipAction, ActionException {
		NodeSpec [] ns = (NodeSpec []) input;
		NodeSpec date = ns[0];
		NodeSpec time = ns[1];
		NodeSpec decimals = ns[2];
		NodeSpec hours = ns[3];
		NodeSpec mins = ns[4];
		// A spec without a DadNode is read as a string through the runtime; otherwise the value
		// comes from the resolved SimpleNode, and a missing node leaves dateStr null.
		DadNode dn = date.dgetDadNode();
		String dateStr = null;
		if(dn == null) {
			dateStr = runtime.getStringFromNodeSpec(date);
		}else {
			SimpleNode simpleNode = date.rgetSimpleNode(runtime);
			if(simpleNode != null)
				dateStr = simpleNode.getXmlStringValue();
		}
		// Without a date the destination is left untouched.
		if(dateStr == null)
			return null;
		
		StringBuilder buf = new StringBuilder(dateStr);
		buf.append("T");
		dn = time.dgetDadNode();
		String timeStr = null;
		if(dn == null) {
			timeStr = runtime.getStringFromNodeSpec(time);
		}else {
			// The time value is not required: a missing time node leaves timeStr null.
			if(time.rgetSimpleNode(runtime) != null)
				timeStr = time.rgetSimpleNode(runtime).getXmlStringValue();
		}
		// Without a time no date-time can be made, so, as without a date, nothing is written.
		if(timeStr == null)
			return null;
		// Decimals are optional: a null spec or an empty value leaves the time's own fraction, if
		// any, as it is.
		String decStr = null;
		if(decimals != null) {
			decStr = runtime.getStringFromNodeSpec(decimals);
			if(decStr != null && decStr.length() != 0)
				decStr = ensureThreeDigits(decStr);
		}
		
		// Any existing fraction is replaced, not extended: time 10:15:30.7 with decimals "25"
		// becomes 10:15:30.025.
		if(timeStr != null && timeStr.contains(".")) {
			// time already has fractional seconds; replace them if decimals were supplied
			if(decStr == null || decStr.length() == 0) {
				buf.append(timeStr);
			}else {
				buf.append(timeStr.substring(0, timeStr.indexOf(".")));
				buf.append(".");
				buf.append(decStr);
			}
		}else {
			buf.append(timeStr);
			if(decStr != null && decStr.length() != 0) {
				buf.append(".");
				buf.append(decStr);
			} 
		}
		
		
		
		// The offset is written only when hours has a value, and the minutes then default to
		// ":00".
		if(hours != null) {
			String hoursStr = runtime.getStringFromNodeSpec(hours);
			if(hoursStr != null && hoursStr.length() != 0) {
				// any hours value that begins with a '-'
				// or an 'N' is considered to be negative.
				
				if(hoursStr.charAt(0) == '-' || hoursStr.charAt(0) == 'N') {
					buf.append("-");
					buf.append(ensureTwoDigits(hoursStr.substring(1)));
				}else {
					buf.append("+");
					buf.append(ensureTwoDigits(hoursStr));
				}
				boolean minsDone = false;
				if(mins != null) {
					String minsStr = runtime.getStringFromNodeSpec(mins);
					if(minsStr != null && minsStr.length() != 0) {
						buf.append(":");
						buf.append(ensureTwoDigits(minsStr));
						minsDone = true;
					}
				}
				if(!minsDone)
					buf.append(":00");
			}
		}
		
		((SimpleNode)destination).setXmlStringValue(buf.toString());
		
		return null;
	}
	
	/**
	 * Left-pads with zeros to three characters ("5" becomes "005"). Any other length, including
	 * empty, throws DataStateException.
	 */
	private String ensureThreeDigits(String in) throws ActionException {
		if(in.length() == 3)
			return in;
		if(in.length() == 2)
			return "0" + in;
		if(in.length() == 1)
			return "00" + in;
		
		throw new DataStateException("A Three digit value was supplied with more than three digits: " + in);
	}
	/**
	 * Left-pads to two characters ("7" becomes "07"). Any length other than one or two throws
	 * DataStateException, which stops the whole conversion.
	 */
	private String ensureTwoDigits(String in) throws ActionException {
		if(in.length() == 2)
			return in;
		if(in.length() == 1)
			return "0" + in;
		
		throw new DataStateException("A Two digit value was supplied with more than two digits: " + in);
	}
	
	
}
