package com.zenvavio.transformer.tbeans.swift;

import com.zenvavio.transformer.dad.ActionRuntime;
import com.zenvavio.transformer.dad.FunctionCall;
import com.zenvavio.transformer.tbeans.StringMapperFunction;

import java.util.Map;

/**
 * A formatter for Swift party identifiers. Values consisting of a known
 * two-letter code followed by a value in that code's format get a '/' prefix;
 * all other values are passed through unchanged.
 */
public class PartyIdentifierMapper extends StringMapperFunction {

	private static final String PREFIX = "/"; //$NON-NLS-1$

	@Override
	public String mapString(FunctionCall owner, Map properties,
			ActionRuntime actionRuntime, Object input) {
		// This is an identity comparison, so it only matches that exact string instance and not an
		// equal string built elsewhere.
		if ((input == null) || (input == "** absent node **")) { //$NON-NLS-1$
			return ""; //$NON-NLS-1$
		}
		return partyIdentifierCode((String) input);
	}

	/**
	 * Add the prefix if this complies with the party identifier code, i.e. a
	 * two letter code followed by a value which respects the format for that
	 * code.
	 */
	private String partyIdentifierCode(String input) {
		// Values shorter than two characters have no code and are returned unchanged.
		if (input.length() < 2) {
			return input;
		}
		// For example, "AT12345" becomes "/AT12345", but "AT1234" is returned unchanged because AT
		// needs exactly five digits.
		return matchesCodeFormat(input.substring(0, 2), input.substring(2)) ? PREFIX
				+ input
				: input;
	}

	private boolean matchesCodeFormat(String code, String remainder) {
		if ("AT".equals(code)) { //$NON-NLS-1$
			return X_5N.validateValue(remainder);
		}
		if ("AU".equals(code)) { //$NON-NLS-1$
			return X_6N.validateValue(remainder);
		}
		if ("BL".equals(code)) { //$NON-NLS-1$
			return X_8N.validateValue(remainder);
		}
		if ("CC".equals(code)) { //$NON-NLS-1$
			return X_9N.validateValue(remainder);
		}
		if ("CH".equals(code)) { //$NON-NLS-1$
			return X_6N.validateValue(remainder);
		}
		if ("CP".equals(code)) { //$NON-NLS-1$
			return X_4N.validateValue(remainder);
		}
		if ("ES".equals(code)) { //$NON-NLS-1$
			// This requires eight or nine digits: the length check sets the minimum and the format
			// sets the maximum.
			return (remainder.length() >= 8)
					&& MAX_9N.validateValue(remainder);
		}
		if ("FW".equals(code)) { //$NON-NLS-1$
			// FW also accepts a bare code with nothing after it.
			return (remainder.length() == 0) || X_9N.validateValue(remainder);
		}
		if ("GR".equals(code)) { //$NON-NLS-1$
			return X_7N.validateValue(remainder);
		}
		if ("HK".equals(code)) { //$NON-NLS-1$
			return X_3N.validateValue(remainder);
		}
		if ("IE".equals(code)) { //$NON-NLS-1$
			return X_6N.validateValue(remainder);
		}
		if ("IN".equals(code)) { //$NON-NLS-1$
			return X_11C.validateValue(remainder);
		}
		if ("IT".equals(code)) { //$NON-NLS-1$
			return X_10N.validateValue(remainder);
		}
		if ("PL".equals(code)) { //$NON-NLS-1$
			return X_8N.validateValue(remainder);
		}
		if ("PT".equals(code)) { //$NON-NLS-1$
			return X_8N.validateValue(remainder);
		}
		if ("RT".equals(code)) { //$NON-NLS-1$
			// RT is valid only on its own, with no value after the code.
			return (remainder.length() == 0);
		}
		if ("RU".equals(code)) { //$NON-NLS-1$
			return X_9N.validateValue(remainder);
		}
		if ("SC".equals(code)) { //$NON-NLS-1$
			return X_6N.validateValue(remainder);
		}
		if ("SW".equals(code)) { //$NON-NLS-1$
			// This requires three to six digits.
			return (remainder.length() >= 3)
					&& MAX_6N.validateValue(remainder);
		}
		// Unknown codes never get the prefix.
		return false;
	}

	private static final SwiftFormat X_3N = new SwiftFormat2007("3!n"); //$NON-NLS-1$
	private static final SwiftFormat X_4N = new SwiftFormat2007("4!n"); //$NON-NLS-1$
	private static final SwiftFormat X_5N = new SwiftFormat2007("5!n"); //$NON-NLS-1$
	private static final SwiftFormat X_6N = new SwiftFormat2007("6!n"); //$NON-NLS-1$
	private static final SwiftFormat MAX_6N = new SwiftFormat2007("6n"); //$NON-NLS-1$
	private static final SwiftFormat X_7N = new SwiftFormat2007("7!n"); //$NON-NLS-1$
	private static final SwiftFormat X_8N = new SwiftFormat2007("8!n"); //$NON-NLS-1$
	private static final SwiftFormat X_9N = new SwiftFormat2007("9!n"); //$NON-NLS-1$
	private static final SwiftFormat MAX_9N = new SwiftFormat2007("9n"); //$NON-NLS-1$
	private static final SwiftFormat X_10N = new SwiftFormat2007("10!n"); //$NON-NLS-1$
	private static final SwiftFormat X_11C = new SwiftFormat2007("11!c"); //$NON-NLS-1$

}
