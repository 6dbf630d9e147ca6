/*
 * Turns fixed-format number text into Java's canonical form and back. normalizeSign moves a
 * configured sign (leading, trailing, bracketed or overpunched) to a single leading minus, and
 * removeSeparators strips thousands separators while checking their grouping. restoreSeparators
 * and restoreSign rebuild the configured form and re-add zero padding up to the field width. A
 * Normalizer is built from a property map and holds the sign, separator and padding settings that
 * these instance methods share. The static methods check the same properties in a
 * TBeanConfiguration, mark bad ones unusable, and adjust property definitions to the chosen sign
 * position.
 */
package com.zenvavio.transformer.tbeans.converters;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.Property;
import com.zenvavio.transformer.dad.PropertyDefinition;
import com.zenvavio.transformer.dad.PropertyDefinitionSet;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.mom.BotConstructionException;
import com.zenvavio.transformer.tbeans.propertytypes.OptionPropertyValue;
import com.zenvavio.util.StringUtils;

import java.util.Locale;
import java.util.Map;

/*
** Class to handle the messy, confusing, and inconsistent representations
** of signs in fixed format reporting formats.
**/

public class Normalizer
{
	//===========================================================================
	// public static member variables
	//===========================================================================

    public static final String NAME_SIGN_POSITION         = "SignPosition";
    /**
     * These names serve as keys both in TBeanConfiguration and in the property maps given to the
     * constructors.
     */
    public static final String NAME_POSITIVE             = "PositiveSign";
    public static final String NAME_NEGATIVE             = "NegativeSign";
    public static final String NAME_THOUSANDS             = "ThousandsSeparator";
	public static final String NAME_ZERO_PAD             = "ZeroPad";

    /**
     * Marks a configured negative sign equal to the canonical minus, which normalizeSign then
     * leaves in place.
     */
    private static final String STANDARD_NEGATIVE        = "-";
    private static final String LEFT_BRACKET             = "(";
    private static final String RIGHT_BRACKET           = ")";

	private static final String SEPARATOR_ERROR = "Illegally placed Thousand Separators";

	//===========================================================================
	// SignPosition
	//===========================================================================

    public enum SignPosition
    {
        UNSIGNED,
        LEADING,
        TRAILING,
        BRACKETED,
		OVERPUNCHED_TRAILING;

		public static SignPosition getSignPosition(String s)
		{
			// Option text is matched case-insensitively with spaces read as underscores, so
			// "Overpunched Trailing" gives OVERPUNCHED_TRAILING. Unknown text makes valueOf throw
			// IllegalArgumentException.
			return valueOf(s.toUpperCase(Locale.ENGLISH).replace(' ', '_'));
		}
    }

	//===========================================================================
	// Zero Pad
	//===========================================================================

	public enum ZeroPad
	{
		/**
		 * Which side zeros are re-added on, chosen from the justification in evaluateProperties.
		 */
		NONE,
		LEADING,
		TRAILING;
	}

	//===========================================================================
	// member variables
	//===========================================================================

	private SignPosition _position;
    private String _positiveSign;
    private String _negativeSign;
    private boolean _hasStandardNegative;
	/**
	 * Holds the separator character, or char 0 when none is configured.
	 */
	char _thousandSeparator;
	private ZeroPad _padding;
	/**
	 * Target width for re-added zeros, which stays zero when padding is off.
	 */
	private int _paddedFieldWidth;

	//===========================================================================
	// constructors
	//===========================================================================

    public Normalizer(Map properties)
    {
		// Justification decides on which side zero padding is re-added.
		boolean leftJustify =
			FixedWidthAssistant.isLeftJustified(properties);

		evaluateProperties(properties, leftJustify);

    } // constructor

	/**
	 * Lets the caller give the justification instead of reading it from the properties.
	 */
	public Normalizer(Map properties, boolean leftJustify)
	{
		evaluateProperties(properties, leftJustify);
	}

	//===========================================================================
	// static methods
	//===========================================================================

    public static String validateConfiguration(
		ConfigObject object,
		TBeanConfiguration configuration)
    {
		// Each sign and separator property that is present is marked usable before the checks
		// below may mark it unusable again.
		Property p = configuration.getProperty(NAME_SIGN_POSITION);
						if (p != null) p.setUsable();

		p = configuration.getProperty(NAME_NEGATIVE);
						 if (p != null) p.setUsable();

		p = configuration.getProperty(NAME_POSITIVE);
						 if (p != null) p.setUsable();

		p = configuration.getProperty(NAME_THOUSANDS);
						if (p != null) p.setUsable();


        OptionPropertyValue sign =
			(OptionPropertyValue) configuration.getPropertyValue(NAME_SIGN_POSITION);

        if (sign == null)
		{
			// Without a sign position the positive and negative signs are not checked at all, and
			// only the thousands separator is.
			configuration.setReferenceUnusable(
				"SignPosition must be specified");

		} else
		{
            SignPosition pos=
				SignPosition.getSignPosition(
					sign.value);

            // Explicit sign strings are allowed only with leading or trailing signs, because
            // brackets, overpunching and unsigned forms fix the representation themselves.
            boolean requireSigns = pos == SignPosition.LEADING || pos == SignPosition.TRAILING;
			String neg = null;

			// An empty string counts as not specified.
			String s = (String) configuration.getPropertyValue(NAME_NEGATIVE);
            if (s != null && s.length() > 0)
			{
				if (requireSigns) {
					neg = s;
				} else {
					String error =
						"NegativeSign cannot be specified with SignPosition: "
						+ pos;

					configuration.setPropertyUnusable(NAME_NEGATIVE, error);
				}
			}

			s = (String) configuration.getPropertyValue(NAME_POSITIVE);
            if (s != null && s.length() > 0)
			{
				if (requireSigns)
				{
					// Identical signs could not be told apart when parsing, so both properties are
					// marked unusable.
					if (neg != null && neg.equals(s))
					{
						String err = "PositiveSign and NegativeSign are identical";
						configuration.setPropertyUnusable(NAME_POSITIVE, err);
						configuration.setPropertyUnusable(NAME_NEGATIVE, err);
					}
				} else {
					String error =
						"PositiveSign cannot be specified with SignPosition: "
						+ pos;

					configuration.setPropertyUnusable(NAME_POSITIVE, error);
				}
			}

        }

		String thousands = null;
        // Escapes are interpreted before the length check, so the result must be one non-digit
        // character. An empty result is neither an error nor a separator.
        String s = (String) configuration.getPropertyValue(NAME_THOUSANDS);
        if (s != null)
		{
			String es = com.zenvavio.util.StringUtils.interpEscapes(s);

			if (es.length() > 1) {
				String error =
					"ThousandsSeparator must evaluate to a single character";

				configuration.setPropertyUnusable(NAME_THOUSANDS, error);

			} else if (es.length() == 1) {

				if (Character.isDigit(es.charAt(0))) {
					String error =
						"ThousandsSeparator cannot contain a digit";

					configuration.setPropertyUnusable(NAME_THOUSANDS, error);
				} else {
					thousands = es;
				}

			}
		}
		// Returns the accepted separator text, or null if it is absent, empty or rejected.
		return thousands;

    } // method validateConfiguration

	public static void updateDynamicPropertyDefinitions(
		TBeanConfiguration config,
		PropertyDefinitionSet pds)
	{
		// A missing or non-option sign position counts as needing no signs.
		Object o =
			config.getPropertyValue(NAME_SIGN_POSITION);

		boolean requireSigns = false;

		if (o instanceof OptionPropertyValue)
		{
			OptionPropertyValue sign =
				(OptionPropertyValue) o;

            SignPosition pos = SignPosition.getSignPosition(sign.value);
            requireSigns = pos == SignPosition.LEADING || pos == SignPosition.TRAILING;
		}

		if (requireSigns)
		{
            // With leading or trailing signs the negative sign becomes mandatory, while the
            // positive sign's definition is left unchanged.
            PropertyDefinition pd = pds.getPropertyDefinition(NAME_NEGATIVE);
            if (pd != null)
				pd.setOptional(false, null);

		} else
		{
			// N/A
			PropertyDefinition pd = pds.getPropertyDefinition(NAME_NEGATIVE);
			// Otherwise both sign definitions are marked not applicable.
			if (pd != null)
				pd.setNotApplicable(true, null);

			pd = pds.getPropertyDefinition(NAME_POSITIVE);
			if (pd != null)
				pd.setNotApplicable(true, null);
		}

	} // method updateDynamicPropertyDefinitions

	public static void validatePaddingWithJustification(
		TBeanConfiguration configuration,
		String type)
	{
		boolean leftJustify =
			FixedWidthAssistant.isLeftJustified(configuration);

		validatePaddingWithJustification(configuration, leftJustify, type);
	}

	// +-------------------------------------------------------------------------
	// | validatePaddingWithJustification()
	// +-------------------------------------------------------------------------

	public static void validatePaddingWithJustification(
		TBeanConfiguration configuration,
		boolean leftJustify,
		String type)
	{
		// The padding check applies only when a Width property exists.
		Property p = configuration.getProperty("Width");

		if (p != null)
		{
			Boolean pad =
				(Boolean) configuration.getPropertyValue(Normalizer.NAME_ZERO_PAD);

			// The null check guards the unboxing, and with left justification the same message is
			// given to both conflicting properties.
			if (pad != null && pad == true && leftJustify)
			{
				String msg = "Can't specify Zero Padding with "
				+ "left-justified " + type;

				configuration.setPropertyUnusable("Justification", msg);
				configuration.setPropertyUnusable(Normalizer.NAME_ZERO_PAD, msg);
			}

		}

	} // method validatePaddingWithJustification

    //-------------------------------------------------------------------------
    // isUnsigned()
    //-------------------------------------------------------------------------

    static boolean isUnsigned(Map properties)
    {
		OptionPropertyValue sign = (OptionPropertyValue)  properties.get(NAME_SIGN_POSITION);

		// A missing sign position counts as unsigned here, while evaluateProperties leaves the
		// position null for the same input.
		return sign == null
		|| SignPosition.getSignPosition(sign.value) == SignPosition.UNSIGNED;

	}

	//===========================================================================
	// methods
	//===========================================================================

	/*
	** Normalize the case of a NUMBER with possible formatting; basically converts
	** the arbitrary format to the Java canonical format: a single optional minus
	** sign preceding a digits string with no thousands separator.
	**
	** The following checks are performed at the BOT level (rather than the TBC level)
	**     1) no imbedded or trailing minus signs ('-')
	**     2) no repetition of standard negative sign ('-')
	**     3) brackets are balanced correctly (so we can strip them without checking)
	**     4) no thousands separators are present *in the right positions* (only a slight speedup)
	**     5) no illegal characters (covered by BigDecimal conversion at the BOT level)
	**
	*/
	public void normalizeSign(
		StringBuilder value,
		String errMsg)
		throws BotConstructionException
	{
		// The sign step sets isNegative, which the final check uses to tell a produced minus from
		// a stray one. The position must be set, because switching on a null position throws
		// NullPointerException.
		boolean isNegative = false;

		switch (_position)
		{
			case LEADING:
				// The negative sign must start the text, e.g. with negative sign "N", "N123"
				// becomes "-123", while a standard "-" is kept as it is.
				if (value.indexOf(_negativeSign) == 0)
				{
					if (!_hasStandardNegative) {
						value.delete(0, _negativeSign.length());
						value.insert(0, '-');
					}
					isNegative = true;

				} else if (_positiveSign != null)
				{
					// A positive sign is only stripped, which leaves the value unsigned.
					if (value.indexOf(_positiveSign) == 0)
						value.delete(0, _positiveSign.length());

				}
				break;

			case TRAILING:
			{

				int idx;
				// A trailing negative moves to the front, e.g. "123-" becomes "-123".
				if ((idx = endStringIndex(value, _negativeSign)) != -1)
				{
					value.delete(idx, idx + _negativeSign.length());
					value.insert(0, '-');
					isNegative = true;

				} else if (_positiveSign != null)
				{
					if ((idx = endStringIndex(value, _positiveSign)) != -1)
						value.delete(idx, idx + _positiveSign.length());

				}
				break;
			}

			case BRACKETED:
			{
				int idx;
				// Brackets must open at the front and close at the end. The right one is deleted
				// first so idx still points at it, and "(123)" then ends as "-123". Unmatched
				// brackets are left in the text.
				if (value.indexOf(LEFT_BRACKET) == 0
				&& (idx = endStringIndex(value, RIGHT_BRACKET)) != -1)
				{
					value.delete(idx, idx + RIGHT_BRACKET.length());
					value.delete(0, LEFT_BRACKET.length());
					value.insert(0, '-');
					isNegative = true;

				}

				break;
			}

			case OVERPUNCHED_TRAILING:
			 	// The value must be non-empty, since its last character is decoded, e.g. "12N"
			 	// becomes "-125".
			 	int idx = value.length() - 1;
				OverpunchedChar overPunched = new OverpunchedChar(value.charAt(idx));
				if (overPunched.isValid())
				{
					value.setCharAt(idx, overPunched.getDigit());

					// The assignment records the decoded sign in isNegative.
					if (isNegative = overPunched.isNegative())
						value.insert(0, '-');

				} else
					throw new BotConstructionException(errMsg);

				break;

		} // switch

		// ensure we didn't mismatch brackets before

		if (value.length() > 0)
		{
			// Any leading '+' left over is rejected, and a '-' is accepted only if the sign step
			// produced it, so a bracketed format given "-5" fails here.
			switch (value.charAt(0))
			{
			case '+':
				throw new BotConstructionException(errMsg);

			case '-':
				// leading minus sign is only allowable if value is negative
				if (!isNegative)
					throw new BotConstructionException(errMsg);

				break;
			}
		}

	} // normalizeSign

	/*
	** Restores the sign to its original configured position
	*/

	public void restoreSign(StringBuilder sb, boolean isNegative)
	{
		// Padding is applied before the sign and its count leaves room for the sign. For example,
		// leading zero padding with width 6, "123" and negative sign "-" gives "00123", then
		// "-00123".
		int required;

		// reverse any padding we previously stripped

		switch (_padding)
		{
		case LEADING:
			required = _paddedFieldWidth - sb.length() - signLength(isNegative);
			while (required-- > 0)
				sb.insert(0, '0');

			break;

		case TRAILING:
			// Trailing padding first adds a decimal point if there is none and counts it, so with
			// width 6, unsigned "12" becomes "12.000".
			required = _paddedFieldWidth - sb.length() - signLength(isNegative);
			if (required > 0)
			{
				if (sb.indexOf(".") == -1)
				{
					sb.append('.');
					required--;
				}

				while (required-- > 0)
					sb.append('0');
			}
			break;

		case NONE:
			break;
		}

		// reinsert our sign if we have one

		switch (_position)
		{

		// Unsigned formats still write a standard minus for negative values.
		case UNSIGNED:
            if (isNegative)
                sb.insert(0, '-');
			break;

		case LEADING:
			if (isNegative)
				sb.insert(0, _negativeSign);

		    else if (_positiveSign != null)
				sb.insert(0, _positiveSign);

			break;

		case TRAILING:
			if (isNegative)
				sb.append(_negativeSign);

		    else if (_positiveSign != null)
				sb.append(_positiveSign);

			break;

		case BRACKETED:
            if (isNegative)
            {
                // Brackets are written only for negatives, and positives get no mark.
                sb.insert(0, LEFT_BRACKET);
				sb.append(RIGHT_BRACKET);
			}
			break;

		case OVERPUNCHED_TRAILING:
            // Any leading minus is dropped and the sign is encoded in the last digit instead, e.g.
            // negative "-125" becomes "12N".
            if (isNegative && sb.charAt(0) == '-')
				sb.deleteCharAt(0);

				int idx = sb.length() - 1;
				OverpunchedChar overpint =
				new OverpunchedChar(sb.charAt(idx), isNegative);

				sb.setCharAt(idx, overpint.getChar());
				break;

		} // switch

	} // method restoreSign

    //----------------------------------------------------------------------------------------------
    // removeSeparators
    //----------------------------------------------------------------------------------------------
    /**
	** Normalize all cases of a NUMBER with possible thousands separation.
	**
	** The following checks are performed
	**     1) no imbedded or trailing thousands separators
	**
    */

	public void removeSeparators(StringBuilder value, int limit)
		throws BotConstructionException
	{
		// we start at the end of the number for simplicity

		boolean mandateSeparator = false;
		// Scanning runs right to left from limit and counts digits in sigFig, so deleting a
		// separator never shifts the positions still to be read. Other characters are skipped
		// without being counted.
		int lastSep = 0;
		int sigFig = 0;
		int x = limit;

		while (x-- > 0)
		{
			char ch = value.charAt(x);

			// The first separator must follow exactly three digits, and later ones must follow
			// another multiple of three. For example, "1,234,567" becomes "1234567", while "12,34"
			// throws.
			if (ch == _thousandSeparator)
			{
				// separators always follow 3-digit boundaries (starting at right)

				if (sigFig % 3 != 0) {
					throw new BotConstructionException(SEPARATOR_ERROR);

				} else if (sigFig == 0) {
					throw new BotConstructionException(SEPARATOR_ERROR);

				} else if (sigFig == 3) {
					// any separator can follow this 3-digit segment
					mandateSeparator = true;

				} else if (!mandateSeparator) {
					// if separator did not appear in previous cycle
					// then no separators previous
					throw new BotConstructionException(SEPARATOR_ERROR);
				}

				lastSep = sigFig;
				value.deleteCharAt(x);

			} else if (Character.isDigit(ch))
			{
				sigFig++;

				// Once a separator is seen, a fourth digit past the last one means a group is too
				// long, like the 1 in "1234,567".
				if (mandateSeparator && (sigFig - lastSep) > 3) {
					throw new BotConstructionException(SEPARATOR_ERROR);
				}
			}
		}

	} // method removeSeparators

	public void restoreSeparators(StringBuilder sb, int limit, boolean isNegative)
	{
		// A separator goes in after every third position counting leftward from limit, and every
		// character counts. Inserting at x+1 leaves the unread positions below unchanged, so
		// "1234567" with limit 7 becomes "1,234,567".
		int sigFig = 0;
		int x = limit;
		while (x-- > 0)
		{
			if (sigFig > 0 && (sigFig % 3) == 0)
				sb.insert(x + 1, _thousandSeparator);

			sigFig++;
		}

		// reverse any padding we previously stripped

		if (_padding == ZeroPad.LEADING)
		{
			// Leading zeros keep the grouping, so with width 9, unsigned "1,234" grows to
			// "0,001,234".
			int required = _paddedFieldWidth - sb.length() - signLength(isNegative);
			while (required-- > 0)
			{
				if (sigFig > 0 && (sigFig % 3) == 0
				&& sb.charAt(0) != _thousandSeparator) {
					sb.insert(0, _thousandSeparator);
				} else {
					sb.insert(0, '0');
					sigFig++;
				}

			}
		}

	} // method restoreSeparators

	/*
	** Check for illegal negative in unsigned format
	*/
	public boolean negativeUnsignedValue(int sign)
	{
		// True only for an unsigned format given a negative sign value, such as a signum of -1.
		return _position == SignPosition.UNSIGNED && sign < 0;
	}

	//===========================================================================
	// private methods
	//===========================================================================

	private void evaluateProperties(Map properties, boolean leftJustify)
	{
		// A missing sign position leaves _position null.
		OptionPropertyValue sign = (OptionPropertyValue) properties.get(NAME_SIGN_POSITION);
		_position = sign == null ? null : SignPosition.getSignPosition(sign.value);
		_positiveSign = (String) properties.get(NAME_POSITIVE);
		_negativeSign = (String) properties.get(NAME_NEGATIVE);
		_hasStandardNegative = STANDARD_NEGATIVE.equals(_negativeSign);

		String thou = (String) properties.get(NAME_THOUSANDS);

		// Only the first character of the escape-interpreted text is kept, and missing or empty
		// text gives char 0.
		if (thou == null || thou.length() == 0)
		{
			// no thousand separators
			_thousandSeparator = (char) 0;

		} else {
			// interpret escape sequences in the configured separator
			_thousandSeparator = com.zenvavio.util.StringUtils.interpEscapes(thou).charAt(0);
		}

		// Padding is active only with a positive Width and ZeroPad true. Left-justified fields get
		// trailing zeros and all others get leading zeros.
		_padding = ZeroPad.NONE;
		_paddedFieldWidth = 0;
		Integer width = (Integer) properties.get("Width");

		if(width != null && width > 0)
		{
			Boolean pad = (Boolean) properties.get(NAME_ZERO_PAD);
			if(pad != null && pad == true) {
				_padding = leftJustify ? ZeroPad.TRAILING : ZeroPad.LEADING;
				_paddedFieldWidth = width;
			}
		}
	}

	private int endStringIndex(StringBuilder sb, String seek)
	{
		int idx;
		// Returns the start of seek only when seek ends the buffer, and -1 otherwise, so "123CR"
		// with "CR" gives 3.
		if ((idx = sb.lastIndexOf(seek)) == sb.length() - seek.length())
			return idx;

		return -1;

	}

	private int signLength(boolean isNegative)
	{
		// Counts the sign characters restoreSign will add so that padding leaves room for them,
		// and a bracketed negative adds two.
		switch (_position)
		{
		case UNSIGNED:
			return 0;

		case LEADING:
		case TRAILING:
			if (isNegative)
				return _negativeSign.length();

		    else if (_positiveSign != null)
				return _positiveSign.length();

			else
				return 0;

		case BRACKETED:
			return isNegative ? 2 : 0;

		case OVERPUNCHED_TRAILING:
			return 0;
		}

		return 0;
	}

	//===========================================================================
	// public class OverpunchedChar
	//
	// Handles the arithmetic for the case where we want the sign to be
	// overpunched onto the last digit. Only one degree of negativity is
	// supported. For example,
	//
	//    00{   (zero as a positive)
	//    00}   (zero as a negative)
	//    00N   (005 as a negative)
	//===========================================================================

	public static class OverpunchedChar
	{
		//=======================================================================
		// member variables
		//=======================================================================

		private boolean _isValid;
		/**
		 * _isValid is false when the character or digit could not be decoded, and the other fields
		 * then carry no decoded value.
		 */
		private boolean _negative;
		private char _digit;

		//=======================================================================
		// constructors
		//=======================================================================

		public OverpunchedChar(char c)
		{
			_isValid = false;
			_negative = false;

			disassemble(c);
		}

		public OverpunchedChar(char digit, boolean negative)
		{
			_isValid = false;
			_negative = false;

			// Only '0' to '9' are accepted for encoding.
			if (digit >= '0' && digit <= '9')
			{
				_digit = digit;
				_negative = negative;
				_isValid = true;

			} else
				_isValid = false;

		} // constructor

		//=======================================================================
		// methods
		//=======================================================================

		public char getChar()
		{
			// Zero maps to '{' or '}', while digits 1 to 9 map to 'A' to 'I' when positive and to
			// 'J' to 'R' when negative, so a negative '5' gives 'N'.
			if (_digit == '0')
			{
				// zero
				return !_negative ? '{' : '}';
			}

			char charForOne = !_negative ? 'A' : 'J';
			return (char) (charForOne + (_digit - '1'));

		} // method getChar

		public boolean isNegative()
		{
			return _negative;

		} // method isNegative

		public boolean isValid()
		{
			return _isValid;
		}

		public char getDigit()
		{
			return _digit;

		} // method getDigit

		//=======================================================================
		// private methods
		//=======================================================================

		private void disassemble(char cb)
		{
			// Decoding starts as a valid positive zero, so '{' and '}' need only the sign. For
			// example, 'C' gives a positive '3' and 'L' a negative '3', and any other character is
			// marked invalid.
			_isValid = true;
			_digit = '0';

			if (cb == '{')
			{
				_negative = false;

			} else if (cb == '}') {
				_negative = true;

			} else if (cb >= 'A' && cb <= 'I') {
				_digit = Character.forDigit(cb - 'A' + 1, 10);
				_negative = false;

			} else if (cb >= 'J' && cb <= 'R') {
				_digit = Character.forDigit(cb - 'J' + 1, 10);
				_negative = true;
			} else
				_isValid = false;

		} // method disassemble

	} // class OverpunchedChar

} // class Normalizer
