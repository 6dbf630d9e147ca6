/*
 * Decides whether a string read from a node matches a pattern, using wildcard, Java regex, XML
 * Schema regex or SWIFT format matching. validateConfiguration checks the Pattern and MatchMethod
 * properties and, when the pattern is a literal, compiles it once so errors are reported at
 * configuration time. setProperties stores the node specs and method and prebuilds a matcher for a
 * literal pattern. decide uses that prebuilt matcher when present; otherwise it reads the pattern
 * at runtime and builds a new matcher on every call through matchMaker.
 */
package com.zenvavio.transformer.tbeans.deciders;

import com.ellaria.translator.regex.TranslatorRegex;
import com.ellaria.translator.regex.TranslatorRegexException;
import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.ActionRuntime;
import com.zenvavio.transformer.dad.Condition;
import com.zenvavio.transformer.dad.NodeSpec;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.dad.simpletypes.Literal;
import com.zenvavio.transformer.mom.ActionException;
import com.zenvavio.transformer.mom.ConfigurationRelatedActionException;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.SkipAction;
import com.zenvavio.transformer.tbeans.Decider;
import com.zenvavio.transformer.tbeans.propertytypes.OptionPropertyValue;
import com.zenvavio.transformer.tbeans.swift.SwiftFormat;
import com.zenvavio.transformer.tbeans.swift.SwiftFormat2007;
import com.zenvavio.util.WildcardMatch;

import java.util.Map;
import java.util.regex.Pattern;

/*
 A decider to test if the value of given node matches a given pattern. The matching
 can use either WildCard matching, Regular Expression matching, XML Schema pattern
 facet matching or Swift matching.
 
 Configuration Parameters:
 
 Value
 The value to be matched
 
 Pattern
 The pattern against which to match the value.
 
 MatchMethod
 The matching method to use one one of the strings:
 "WildCard Matching", "Regexp Matching", "Pattern Facet Matching", "Swift Format Matching".
*/

public class Matches extends Decider {

	public static final String NAME_VALUE = "Value";
	public static final String NAME_PATTERN = "Pattern";
	public static final String NAME_MATCH_METHOD = "MatchMethod";

	public static final String OPTION_WILDCARD = "WildCard Matching";
	public static final String OPTION_REGEXP = "Regexp Matching";
	public static final String OPTION_XMLREGEXP = "Pattern Facet Matching";
	public static final String OPTION_SWIFT = "Swift Format Matching";
	
	private NodeSpec		_valueSpec;
	private NodeSpec		_patternSpec;
	private MatchMethod		_matchMethod;
	/**
	 * Built in setProperties only when the pattern is a literal, the method is known and
	 * compilation succeeds; when null, decide compiles the pattern on each call.
	 */
	private PatternMatcher  _literalMatcher;

	@Override
	public void validateConfiguration(ConfigObject container, TBeanConfiguration configuration) {

		String literalPattern = null;
		
		// The pattern may arrive as a NodeSpec or a plain String. A NodeSpec without a literal,
		// such as a path, is only resolved in decide, so it cannot be compiled or checked here.
		Object o = configuration.getPropertyValue(NAME_PATTERN);
		if (o == null) {
			//  Pattern is required for this decider
			configuration.setReferenceUnusable("Value for "+NAME_PATTERN+" required");
		} else if (o instanceof NodeSpec) {
			NodeSpec ns = (NodeSpec)o;
			Literal l = ns.getLiteral();
			if (l != null) {
				String s = l.toString();
				if (s == null || s.length() == 0) {
					configuration.setPropertyUnusable(NAME_PATTERN, "cannot be zero-length");
				} else {
					literalPattern = s;
				}
			}
		} else if (o instanceof String) {
			String s = (String)o;
			if (s.length() == 0) {
				configuration.setPropertyUnusable(NAME_PATTERN, "cannot be zero-length");
			} else {
				literalPattern = s;
			}
		}
		
		// A missing MatchMethod is not flagged here; decide throws at runtime instead when it
		// needs a method.
		OptionPropertyValue method = (OptionPropertyValue) configuration.getPropertyValue(NAME_MATCH_METHOD);
		if (method != null) {
			MatchMethod m = MatchMethod.fromString(method.toString());
			// An unrecognised option name marks the property unusable and skips compiling the
			// pattern.
			if (m == null)
			{
				configuration.setPropertyUnusable(NAME_MATCH_METHOD,
						" must be one of "
								+ OPTION_WILDCARD + ", "
								+ OPTION_REGEXP + " or "
								+ OPTION_SWIFT
								+ ". Any other method of matching is invalid");
			} else if (literalPattern != null) {
				try {
					// The matcher is built only to surface compile errors and is then discarded; a
					// bad regex or invalid SWIFT format is reported against Pattern using the
					// exception's short message.
					matchMaker(m, literalPattern);
				} catch (ConfigurationRelatedActionException e) {
					configuration.setPropertyUnusable(NAME_PATTERN, e.getShortMessage());
				}
			}
		}
		
	}

	@Override
	public void setProperties(ConfigObject container, Map properties, TBeanConfiguration configuration) {

		// Pattern must be present here, since its spec is dereferenced below without a null check.
		_valueSpec = (NodeSpec)properties.get(NAME_VALUE);
		_patternSpec = (NodeSpec)properties.get(NAME_PATTERN);
		OptionPropertyValue method = (OptionPropertyValue) configuration.getPropertyValue(NAME_MATCH_METHOD);
		if (method != null) {
			_matchMethod = MatchMethod.fromString(method.toString());
		}

		Literal l = _patternSpec.getLiteral();
		if (l != null) {
			String patternString = l.toString();
			// A compile failure is swallowed and leaves _literalMatcher null, so decide recompiles
			// the same literal and the exception is raised at runtime instead.
			try {
				if (_matchMethod != null) {
					_literalMatcher = matchMaker(_matchMethod, patternString);
				}
			}
			catch (ConfigurationRelatedActionException ignore)
			{}
		}
		
	}

	@Override
	public boolean decide(Condition container, Map properties, ActionRuntime runtime) throws ActionException, MomNodeException, SkipAction {

		// A null value is a non-match, decided before the pattern or method are consulted.
		String value = runtime.getStringFromNodeSpec(_valueSpec);
		if (value == null) {
			return false;
		}
		
		PatternMatcher pm = _literalMatcher;
		if (pm != null) {
			return pm.matchesPattern(value);
		}
		String pattern = runtime.getStringFromNodeSpec(_patternSpec);
		// This check is reached only when no matcher was prebuilt, so a literal pattern with a
		// valid method never hits it.
		if (_matchMethod == null) {
			throw new ConfigurationRelatedActionException("Value for "+NAME_MATCH_METHOD+" required");
		}
		// Dynamic patterns are compiled again on every call, since the matcher is not cached.
		pm = matchMaker(_matchMethod, pattern);
		return pm.matchesPattern(value);
	}

	private class WildcardMatcher implements PatternMatcher {
		
		private final Pattern pattern;
		
		WildcardMatcher(String pattern) {
			// Compiled once per matcher into a java.util.regex Pattern and reused for each value
			// tested.
			this.pattern = WildcardMatch.getPatternForString(pattern, false, true);
		}
		
		public boolean matchesPattern(String value) {
			return WildcardMatch.matches(this.pattern, value);
		}
	}
	
	private class RegexpMatcher implements PatternMatcher {
		
		private final TranslatorRegex pattern;
		
		RegexpMatcher(String pattern) throws ConfigurationRelatedActionException {
			try {
				// Compile errors are rethrown as configuration exceptions that carry both the
				// pattern and the cause.
				this.pattern = TranslatorRegex.javaRegex(pattern);
			} catch (TranslatorRegexException e) {
				throw new ConfigurationRelatedActionException(String.format("Error in java regular expression %s Unable to compile due to: %s",
					pattern, e.getMessage()));
			}
		}
		
		public boolean matchesPattern(String value) {
			return this.pattern.matchesExactly(value);
		}
	}
	
	private class XmlRegexpMatcher implements PatternMatcher {
		
		private final TranslatorRegex pattern;
		
		XmlRegexpMatcher(String pattern) throws ConfigurationRelatedActionException {
			try {
				// Same as RegexpMatcher but the pattern is compiled using XML Schema regex syntax.
				this.pattern = TranslatorRegex.xmlRegex(pattern);
			} catch (TranslatorRegexException e) {
				throw new ConfigurationRelatedActionException(String.format("Error in xml regular expression %s Unable to compile due to: %s",
					pattern, e.getMessage()));
			}
		}
		
		public boolean matchesPattern(String value) {
			return this.pattern.matchesExactly(value);
		}
	}
	
	private class SwiftMatcher implements PatternMatcher {
		
		private final SwiftFormat swiftFormat;
		
		SwiftMatcher(String pattern) throws ConfigurationRelatedActionException {
			// The format parses the pattern; a non-null validation message means it was rejected.
			this.swiftFormat = new SwiftFormat2007(pattern);
			if (swiftFormat.getValidationMessage() != null) {
				throw new ConfigurationRelatedActionException("Invalid SWIFT Pattern: "+pattern);
			}
		}
		
		/**
		 * Delimiters required by the format are checked and removed before the inner text is
		 * validated. With leading "/" and no trailing delimiter, "/ABC" validates "ABC", while
		 * "ABC" returns false at once.
		 */
		public boolean matchesPattern(String value) {
			
			int startIdx = 0;
			int endIdx = value.length();
			boolean compareSubstring = false;
			String delim;
			
			delim = swiftFormat.getLeadingDelimiter();
			if (delim != null && delim.length() > 0) {
				if (!value.startsWith(delim)) {
					return false;
				}
				startIdx += delim.length();
				compareSubstring = true;
			}
			
			delim = swiftFormat.getTrailingDelimiter();
			if (delim != null && delim.length() > 0) {
				if (!value.endsWith(delim)) {
					return false;
				}
				endIdx -= delim.length();
				// Rejects values that are nothing but delimiters. With "/" as both delimiters, "/"
				// gives start 1 and end 0, and "//" gives 1 and 1, so both return false before
				// substring could throw.
				if (endIdx <= startIdx) {
					return false;
				}
				compareSubstring = true;
			}
			
			if (compareSubstring) {
				return this.swiftFormat.validateValue(value.substring(startIdx, endIdx));
			}
			return this.swiftFormat.validateValue(value);
		}
	}

	/**
	 * Common shape of the four matchers, so decide can test a value without knowing the method.
	 */
	private interface PatternMatcher {
		boolean matchesPattern(String value);
	}
	
	private enum MatchMethod {
		WILDCARD,
		REGEXP,
		XML,
		SWIFT;
		
		/**
		 * Determine the MatchMethod from the name of a matching option.
		 * @param method the option selected
		 * @return the mapped MatchMethod or null if the option doesn't represent a known MatchMethod
		 */
		static MatchMethod fromString(String method) {
			// Option names are compared exactly and case-sensitively, so any other spelling or a
			// null string yields null.
			if (OPTION_WILDCARD.equals(method)) return WILDCARD;
			if (OPTION_REGEXP.equals(method)) return REGEXP;
			if (OPTION_XMLREGEXP.equals(method)) return XML;
			if (OPTION_SWIFT.equals(method)) return SWIFT;
			return null;
		}
	}
	
	/**
	 * Callers check for a null method first, because switching on null would throw a
	 * NullPointerException.
	 */
	private PatternMatcher matchMaker(MatchMethod method, String pattern) throws ConfigurationRelatedActionException {
	    switch (method)
	    {
	    case WILDCARD: return new WildcardMatcher(pattern);
	    case REGEXP: return new RegexpMatcher(pattern);
	    case SWIFT: return new SwiftMatcher(pattern);
	    case XML: return new XmlRegexpMatcher(pattern);
	    default: throw new ConfigurationRelatedActionException("Illegal Pattern Matching selection: "+method.toString());
	    }
	}

}
