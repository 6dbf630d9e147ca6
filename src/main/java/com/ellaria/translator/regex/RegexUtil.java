/*
 * Checks patterns as XML-style regexes before passing them to RgxGen. RgxGen then either produces
 * a matching sample string or tells whether exactly one string can match.
 */
package com.ellaria.translator.regex;

import com.github.curiousoddman.rgxgen.RgxGen;

import java.math.BigInteger;
import java.util.Optional;

/**
 * A class to hide {@link RgxGen} details.
 *
 */
public class RegexUtil {

	private RegexUtil() {
	}

	public static String generateStringFor(String re) {
		try {
			TranslatorRegex.xmlRegex(re);
		} catch(Exception e) {
			throw new TranslatorRegexException("Unable to create a Regular Expression for '"+re+"'",e);
		}
		RgxGen rgxGen = new RgxGen(re);
		return rgxGen.generate();
	}

	public static boolean isFixedValue(String re) {

		try {
			TranslatorRegex.xmlRegex(re);
		} catch(Exception e) {
			throw new TranslatorRegexException("Unable to create a Fixed Value Regular Expression for '"+re+"'",e);
		}

		RgxGen rgxGen = new RgxGen(re);
		Optional<BigInteger> uniqueEst = rgxGen.getUniqueEstimation();
		// Example: ABC estimates 1, giving true. A|B estimates 2, giving false. An empty estimate
		// also gives false.
		return uniqueEst.isPresent() && uniqueEst.get().equals(BigInteger.ONE);
	}
}
