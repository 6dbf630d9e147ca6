package com.zenvavio.w3c.xmlschema;

/**
 * Utilities for generating valid xml names.
 */
public class XmlNameUtils {

	/**
	 * Restricts the substitute to characters that are valid NCName characters in any position, so
	 * substituting can never bring in a new invalid character.
	 */
	public enum ValidChars {
		DOT('.'),
		DASH('-'),
		UNDERSCORE('_');

		private final char value;

		private ValidChars(char ch) {
			value = ch;
		}
	}

	private static final char DOT = '.';
	private static final char DASH = '-';
	private static final char UNDERSCORE = '_';
	private static final char COLON = ':';

	/**
	 * @return true if the string is a xsd:Name
	 */
	public static boolean isName(String s) {
		if (s == null || s.length() == 0)
			return false;
		// The empty string was rejected above, so reading the first character here is always in
		// bounds.
		char[] chars = s.toCharArray();
		if (!isNameStart(chars[0]))
			return false;
		for (int i = 1; i < chars.length; i++)
			if (!isNameChar(chars[i]))
				return false;
		return true;
	}

	/**
	 * Whether the character can start a unicode xml name.
	 *
	 * @return true if the character is a unicode name start char
	 */
	public static boolean isNameStart(char c) {
		// Unlike the NCName test, a colon is accepted here, including as the first character.
		switch (c) {
		case UNDERSCORE:
		case COLON:
			return true;
		default:
			return Character.isLetter(c);
		}
	}

	/**
	 * Whether the character can follow the first character of an xml name.
	 *
	 * @return true if the character is a unicode name char
	 */
	public static boolean isNameChar(char c) {
		switch (c) {
		case DOT:
		case DASH:
		case UNDERSCORE:
		case COLON:
			return true;
		default:
			return Character.isLetter(c) || Character.isDigit(c) || isExtender(c);
		}
	}

	/**
	 * @return true if the string is a xsd:NCName
	 */
	public static boolean isNCName(String s) {
		if (s == null || s.length() == 0)
			return false;
		char[] chars = s.toCharArray();
		if (!isNCNameStart(chars[0]))
			return false;
		for (int i = 1; i < chars.length; i++)
			if (!isNCNameChar(chars[i]))
				return false;
		return true;
	}

	/**
	 * Whether the character can start a unicode xml name without a namespace.
	 *
	 * @return true if the character is a unicode NCName start char
	 */
	public static boolean isNCNameStart(char c) {
		// A colon is excluded, so a prefixed name such as "a:b" is a Name but not an NCName.
		return c == UNDERSCORE || Character.isLetter(c);
	}

	/**
	 * Whether the character can follow the first character of an xml name
	 * without a namespace.
	 *
	 * @return true if the character is a unicode NCName char
	 */
	public static boolean isNCNameChar(char c) {
		switch (c) {
		case DOT:
		case DASH:
		case UNDERSCORE:
			return true;
		default:
			return Character.isLetter(c) || Character.isDigit(c) || isExtender(c);
		}
	}

	/**
	 * @return true if the character is considered an extender
	 */
	private static boolean isExtender(char c) {
		// check for the cjk ideographic iteration marks
		if (c >= '\u3031' && c <= '\u3035')
			return true;
		// check for the katakana phonetic extensions
		if (c >= '\u30fc' && c <= '\u30fe')
			return true;
		// Check for the other individual characters
		switch (c) {
		case '\u00b7':
		case '\u02d0':
		case '\u02d1':
		case '\u0387':
		case '\u0640':
		case '\u0e46':
		case '\u0ec6':
		case '\u3005':
		case '\u309d':
		case '\u309e':
			return true;
		default:
			return false;
		}
	}

	/**
	 * @return an underscore if the string is null, otherwise the NCName modified
	 *         so all the characters are valid and the first character is valid.
	 * @param s
	 *            the string to replace chars
	 * @param substitute
	 *            the valid character to use to replace invalid characters, or
	 *            null to just remove them
	 */
	public static String replaceInvalidChars(String s, ValidChars substitute) {
		// A null input yields "_" rather than an error, so the result is never null.
		if (s == null)
			return String.valueOf(UNDERSCORE);
		// An empty input takes this removal path even when a substitute is given, so "" becomes
		// "_". The later path reads the first character and would fail on an empty array.
		if (substitute == null || s.length() <= 0) {
			StringBuilder builder = new StringBuilder();
			for (char c : s.toCharArray())
				if (isNCNameChar(c))
					builder.append(c);
			// Removal can leave nothing or a leading digit, dot or dash, so "_" is added in front.
			// For example, "1a b" becomes "_1ab".
			if (builder.length() == 0 || !isNCNameStart(builder.charAt(0))) {
				builder.insert(0, UNDERSCORE);
			}
			return builder.toString();
		}
		char[] chars = s.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			if (!isNCNameChar(chars[i])) {
				chars[i] = substitute.value;
			}
		}
		// The substitute is valid only after the first character, so a leading digit or
		// substituted dash still needs the "_" prefix. For example, with DASH, "9 x" becomes
		// "_9-x".
		if (!isNCNameStart(chars[0])) {
			return UNDERSCORE + String.valueOf(chars);
		}
		return String.valueOf(chars);
	}
}
