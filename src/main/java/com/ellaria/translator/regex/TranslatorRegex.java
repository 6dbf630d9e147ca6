package com.ellaria.translator.regex;

import com.ellaria.translator.regex.xmlimpl.TranslatorXMLRegex;

import java.util.regex.Pattern;

import lombok.NonNull;

/**
 * Represents a regular expression rule.
 * The {@link TranslatorRegex} format can follow either the XML regex convention or the Java style regex convention,
 * depending on implementation.
 *
 */
public interface TranslatorRegex {

	/** Used for Java style regular expressions which are compiled using {@link java.util.regex.Pattern}
	 * depending on which we can then search for either exact or partial matches using the {@link #matchesExactly(String)}
	 * or {@link #containsMatch(String)} respectively.
	 */
	public static TranslatorRegex javaRegex(final String pattern) {
		return new TranslatorJavaRegex(pattern);
	}

	/** Used for XML style regular expressions.
	 * These regular expressions can only be checked for exact matches via the {@link #matchesExactly(String)}.
	 */
	public static TranslatorRegex xmlRegex(final String pattern) {
		return new TranslatorXMLRegex(pattern);
	}

	/** Used to match the {@code candidate} <b>exactly</b> to this regular expression. If the candidate
	 * is not an exact match for the regular expression or any extra character is found then it is not considered a valid match. */
	boolean matchesExactly(final String candidate);

	/** Used to match the {@code candidate} <b>partially</b> to this regular expression. Can be useful to look for a portion of text in robust parsing. */
	boolean containsMatch(final String candidate);

	/**
	 * A generic implementation of the {@link TranslatorRegex}, that supports partial search for matches.
	 */
	public final class TranslatorJavaRegex implements TranslatorRegex {

		private final Pattern javaPattern;

		public TranslatorJavaRegex(@NonNull final String pattern) {
			try {
				// Any compile failure, including a syntax error, is rethrown unchecked as
				// TranslatorRegexException with the same message.
				this.javaPattern = Pattern.compile(pattern);
			} catch (final Exception e) {
				throw new TranslatorRegexException(e.getMessage(), e);
			}
		}

		@Override
		public boolean matchesExactly(final String candidate) {
			// Whole-string match: "ab" does not match pattern "a", but containsMatch would find
			// it.
			return this.javaPattern.matcher(candidate).matches();
		}

		@Override
		public boolean containsMatch(final String candidate) {
			// Succeeds if any substring matches, so pattern "a" finds a match in "bab".
			return this.javaPattern.matcher(candidate).find();
		}
	}

}
