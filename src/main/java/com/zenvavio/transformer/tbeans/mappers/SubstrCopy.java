/*
 * Extracts part of a string from a one-based start position and an optional length, both given as
 * string inputs alongside the source text, and rejects literal configuration values that could not
 * describe a valid range.
 */
package com.zenvavio.transformer.tbeans.mappers;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.ActionRuntime;
import com.zenvavio.transformer.dad.FunctionCall;
import com.zenvavio.transformer.dad.NodeSpec;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.tbeans.StringMapperFunction;
import com.zenvavio.util.StringUtils;

import java.util.Map;

public class SubstrCopy extends StringMapperFunction {

	private static final String NAME_START = "Start";
	private static final String NAME_LENGTH = "Length";

	public SubstrCopy() {
		super();
	}

	/**
	 * Only literal Start and Length values are checked; values bound to nodes are first seen at
	 * run time. A Start of 0 or less, or a Length below 0, marks that property unusable.
	 */
	public void validateConfiguration(ConfigObject owner, TBeanConfiguration configuration) {
		NodeSpec nsStart = (NodeSpec) configuration.getPropertyValue(NAME_START);
		if (nsStart != null && nsStart.getLiteral() != null) {
			String start = nsStart.getLiteral().toString();
			if (Integer.parseInt(start) <= 0) {
				configuration.setPropertyUnusable(NAME_START, "must be positive");
			}
		}
		NodeSpec nsLength = (NodeSpec) configuration.getPropertyValue(NAME_LENGTH);
		if (nsLength != null && nsLength.getLiteral() != null) {
			String length = nsLength.getLiteral().toString();
			if (Integer.parseInt(length) < 0) {
				configuration.setPropertyUnusable(NAME_LENGTH, "must be non-negative");
			}
		}
	}

	public String mapString(FunctionCall owner, Map properties, ActionRuntime runtime, Object input) {
		Object[] objArray = (Object[]) input;
		String inputStr = (String) objArray[0];
		String startStr = (String) objArray[1];
		String lengthStr = (String) objArray[2];

		// Start defaults to the first character; e.g. Start "3" with Length "4" gives start 2 and
		// end 6, selecting characters 2 to 5 by zero-based index.
		int start = 0;
		if (startStr != null)
			start = Integer.parseInt(startStr) - 1; // start = 1 means first char
		// End stays -1 when no length is given, which selects the open-ended substring below.
		int end = -1;
		if (lengthStr != null)
			end = start + Integer.parseInt(lengthStr);

		// absent nodes are marked by an identical sentinel string instance
		if (inputStr == null || inputStr == "** absent node **") {
			// An absent or null source yields an empty string rather than null.
			return "";
		}
		String inputString = inputStr;
		if (end == -1)
			return StringUtils.lenientSubstring(inputString, start);
		else
			return StringUtils.lenientSubstring(inputString, start, end);

	}
}
