/*
 * Produces a sample string for a Java-syntax pattern using RgxGen.
 */
package com.ellaria.translator.regex;

import com.github.curiousoddman.rgxgen.RgxGen;

/**
 * A class to hide {@link RgxGen} details.
 *
 */
public class JSONRegexUtil {

	private JSONRegexUtil() {
	}

	public static String generateStringFor(String re) {
		try {
			// The pattern is compiled here only to check it. Any failure is rethrown as a
			// TranslatorRegexException whose message holds the pattern text.
			TranslatorRegex.javaRegex(re);
		}catch(Exception e) {
			throw new TranslatorRegexException("Unable to create a Regular Expression for '"+re+"'",e);
		}
		RgxGen rgxGen = new RgxGen(re);
		return rgxGen.generate();
	}
}
