package com.zenvavio.transformer.tbeans.crest;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.tbeans.FormatMatch;

import java.util.Map;

/**
 * Same as the Swift time converter, but also accepts the 4!n and 8!y
 * formats.
 */

public class TimeConverter extends
		com.zenvavio.transformer.tbeans.swift.TimeConverter {
	private static final String FORMAT_FSA = "8!y";

	private static final String FORMAT_ERROR = "For "
			+ "Time converter, must be one of: 4!n, 6!n or 8!y";

	/**
	 * Rejects any Format whose core string is not exactly 6!n, 4!n or 8!y. The property is then
	 * marked unusable rather than an exception being thrown.
	 */
	public void validateConfiguration(ConfigObject owner,
			TBeanConfiguration configuration) {
		FormatMatch form = (FormatMatch) configuration
				.getPropertyValue("Format");
		String core = form.getCoreString();
		if (!core.equals("6!n") && !core.equals("4!n")
				&& !core.equals(FORMAT_FSA)) {
			configuration.setPropertyUnusable("Format", FORMAT_ERROR);
		}
	}

	public void setProperties(ConfigObject owner, Map properties,
			TBeanConfiguration configuration) {
		_format = (FormatMatch) properties.get("Format");

		String core = _format.getCoreString();
		// 6!n and 4!n are parsed without separators. 8!y uses the HH:mm:ss pattern.
		if (core.equals("6!n")) {
			setMsgFormat("HHmmss");
		} else if (core.equals("4!n")) {
			setMsgFormat("HHmm");
		} else {
			setMsgFormat("HH:mm:ss");
		}
	}
}
