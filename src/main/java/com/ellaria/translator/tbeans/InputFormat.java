/*
 * Lists the accepted input formats, each keyed by a display label used for lookup.
 */
package com.ellaria.translator.tbeans;

import java.util.Arrays;

public enum InputFormat {

	RAW("Raw"),
	JSON("JSON"),
	XML("XML");

	String representation;

	InputFormat(String representation) {
		this.representation = representation;
	}
	public String getRepresentation() {
		return representation;
	}

	/**
	 * Exact, case-sensitive label match: JSON gives JSON, while json or null gives null.
	 */
	public static InputFormat valueOfFormat(final String format) {
		return Arrays.stream(InputFormat.values())
				.filter( of -> of.getRepresentation().equals(format) )
				.findFirst()
				.orElse(null);
	}

}
