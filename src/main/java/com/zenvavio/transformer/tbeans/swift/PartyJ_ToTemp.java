/*
 * Splits a slash-delimited string, read from the source node spec, into consecutive code/value
 * pairs and writes each pair as one two-child repetition of the destination set. doWork does
 * nothing, so all of the work happens in updateDestination. That method clears the existing
 * repetitions before it appends new ones. validateConfiguration marks the Output property unusable
 * when its target node does not repeat, since each pair needs its own repetition.
 */
package com.zenvavio.transformer.tbeans.swift;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.ActionRuntime;
import com.zenvavio.transformer.dad.DadNode;
import com.zenvavio.transformer.dad.NodeSpec;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.dad.simpletypes.Path;
import com.zenvavio.transformer.mom.ActionException;
import com.zenvavio.transformer.mom.ComplexNode;
import com.zenvavio.transformer.mom.ExceptionMask;
import com.zenvavio.transformer.mom.IChildNodeSet;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.ParseException;
import com.zenvavio.transformer.mom.SimpleNode;
import com.zenvavio.transformer.mom.SkipAction;
import com.zenvavio.transformer.mom.StructureException;
import com.zenvavio.transformer.tbeans.AER_Aware_ActionFunction;
import com.zenvavio.util.StringUtils;

/**
 * Splits a slash-delimited Party J value into code-value pairs in a repeating
 * output set.
 */
public class PartyJ_ToTemp extends
		AER_Aware_ActionFunction {

	private static final String OUTPUT_NAME = "Output"; //$NON-NLS-1$


	@Override
	protected boolean doWorkAffectsDestination() {
		return false;
	}

	@Override
	protected Object getValidObject(NodeSpec mns, ActionRuntime actionRuntime)
			throws ActionException, StructureException, ParseException,
			SkipAction {
		return actionRuntime.getStringFromNodeSpec(mns);
	}

	@Override
	protected Object doWork(Object input, Object destination,
			ActionRuntime actionRuntime) throws MomNodeException,
			SkipAction, ActionException {
		// Take no action.
		return null;
	}

	@Override
	protected void updateDestination(Object input, Object destination,
			Object output, ActionRuntime actionRuntime)
			throws MomNodeException {
		// Split the input at the slashes.
		if (input == null) {
			// A null input stops here with an explicit message, before the cast and string
			// handling below.
			throw new IllegalArgumentException(
					"The 'input' argument is null, meaning that would throw later a NullPointerException"); //$NON-NLS-1$
		}

		String delimiter = "/"; //$NON-NLS-1$
		// CR LF pairs are removed first, so a value wrapped over lines is rejoined before
		// splitting; e.g. "/AB/12\r\n34" becomes "/AB/1234".
		String s = StringUtils.replace((String) input, "\r\n", ""); //$NON-NLS-1$ //$NON-NLS-2$
		// Only one leading slash is dropped, so "/AB/123" splits into [AB, 123] rather than
		// starting with an empty code.
		if (s.indexOf(delimiter) == 0) {
			s = s.substring(1);
		}
		// String.split drops trailing empty strings, so "AB/123//" gives [AB, 123] and no empty
		// pair is created.
		String[] arr = s.split(delimiter);

		// Populate the 2-element tuples in the Temp set.
		IChildNodeSet cns = (IChildNodeSet) destination;
		ExceptionMask mask = getExceptionMask();
		// Clearing first means a rerun replaces the pairs instead of adding to them.
		cns.removeAllRepetitions();
		for (int i = 0; i < arr.length;) {
			// The code. The value may be empty
			String code = arr[i++];
			// With an odd number of pieces the last code gets an empty value; e.g. [AB, 123, CD]
			// gives (AB, 123) and (CD, "").
			String value = (i < arr.length) ? arr[i++] : ""; //$NON-NLS-1$
			// Create the code-value pair.
			ComplexNode codeValuePair = (ComplexNode) cns
					.createAndAppendChild(mask);
			// Child 0 holds the code and child 1 the value; the casts require each repetition to
			// be a complex node whose first two children are simple nodes.
			SimpleNode codeNode = (SimpleNode) codeValuePair.createChild(0,
					mask);
			SimpleNode valueNode = (SimpleNode) codeValuePair.createChild(1,
					mask);

			codeNode.setStringValue(code, mask);
			valueNode.setStringValue(value, mask);
		}
	}

	@Override
	public void validateConfiguration(ConfigObject owner,
			TBeanConfiguration configuration) {
		// Only the addressee of the output path is checked; if the path or its node cannot be
		// resolved, the property stays usable.
		NodeSpec out = (NodeSpec) configuration.getPropertyValue(OUTPUT_NAME);
		Path p = out.getPathNodeSpec().dgetPathInNAS();
		if (p != null) {
			DadNode d = p.getAddressee();
			if (d != null) {
				if (!d.getMaxOccurs().isRepeating()) {
					configuration.setPropertyUnusable(OUTPUT_NAME,
							"Output must be repeating"); //$NON-NLS-1$
				}
			}
		}
	}

}
