/*
 * Converts Swift dates in 6!n or 8!n format between strings and date objects. Configuration
 * validation requires the Format core string to be one of those two, and type-checks the optional
 * RestrictShortYear and ShortDateRange properties. setProperties then picks the date pattern and
 * length from the format and reads those two properties, using defaults when they are absent.
 * validate checks the two-digit year of short dates against the chosen range, and the string
 * conversions delegate to the parent, turning parse failures into a Swift error.
 */
package com.zenvavio.transformer.tbeans.swift;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.mom.BotConstructionException;
import com.zenvavio.transformer.mom.ConverterConstraintException;
import com.zenvavio.transformer.mom.SimpleNode;
import com.zenvavio.transformer.tbeans.FormatMatch;
import com.zenvavio.transformer.tbeans.converters.AbstractDateConverter;
import com.zenvavio.transformer.tbeans.propertytypes.OptionPropertyValue;

import java.util.Map;

public class DateConverter extends AbstractDateConverter {
	
	protected FormatMatch _format;
	protected int _formatLen;

	private static final String FORMAT_ERROR = "For Date converter, must be either 6!n or 8!n";
	
	



	@Override
	public void validateConfiguration(ConfigObject owner, TBeanConfiguration configuration) {


		FormatMatch form = (FormatMatch) configuration.getPropertyValue("Format");

		String core = form.getCoreString();
		if (!(core.equals("8!n") || core.equals("6!n")))
			configuration.setPropertyUnusable("Format", FORMAT_ERROR);

		Object o = configuration.getPropertyValue(NAME_RESTRICT_YEAR);
		if (o != null && !(o instanceof Boolean))
			configuration.setPropertyUnusable(NAME_RESTRICT_YEAR, "Must be boolean");

		o = configuration.getPropertyValue(NAME_SHORT_DATE_RANGE);
		if (o != null) {
			if (!(o instanceof OptionPropertyValue))
				configuration.setPropertyUnusable(NAME_SHORT_DATE_RANGE, "Must be option");
			else if (DateValidationRange.fromString( ((OptionPropertyValue) o).getValue()) == null)
				configuration.setPropertyUnusable(NAME_SHORT_DATE_RANGE, "Unrecognised option " + o);
		}



	}




	@Override
	public void setProperties(ConfigObject owner, Map properties, TBeanConfiguration configuration) {

		_format = (FormatMatch) properties.get("Format");
		String core = _format.getCoreString();
		if (core.equals("6!n")) {
			setMsgFormat("yyMMdd");
			// Only the six-digit pattern sets a first short year, 1980, for the parent's handling
			// of two-digit years.
			setFirstShortYear(FIRST_SHORT_YEAR);
			_formatLen = 6;
		}
		else {
			setMsgFormat("yyyyMMdd");
			_formatLen = 8;
		}

		Boolean b = (Boolean) properties.get(NAME_RESTRICT_YEAR);
		// A missing flag counts as true, so the restriction is on unless explicitly set to false.
		_restrictShortYear =  b == null || b.booleanValue();


		OptionPropertyValue opt = (OptionPropertyValue) properties.get(NAME_SHORT_DATE_RANGE);
		// PRE_2020 is the default; an unknown option text gives null here, a case
		// validateConfiguration marks unusable.
		_shortDateRange = opt == null ? DateValidationRange.PRE_2020 : DateValidationRange.fromString(opt.getValue());

	}








	/**
	 * For short (6!n) dates with the year restriction on, rejects two-digit years
	 * outside the configured short date range.
	 */

	@Override
	public void validate(SimpleNode node) throws ConverterConstraintException {

		String value = _format.getValidatedValue(node);

		if (_restrictShortYear && _formatLen == 6) {
			// The first two characters of the validated value, e.g. 071231 gives 07.
			String yr = value.substring(0, 2);
			switch (_shortDateRange) {
				case V_2020:
					// String comparison works here because both sides are two digits: 00 and 61 to
					// 99 are rejected, so 65 fails and 05 passes.
					if ("00".equals(yr) || yr.compareTo("60") > 0)
						throw new SwiftConverterException(FormatMatchStatus.YEAR_RANGE_ERROR_2020);
					break;
				default:
					// Rejects 61 to 79 only, e.g. 70 fails while 85 and 00 pass.
					if (yr.compareTo("60") > 0 && yr.compareTo("80") < 0) 
						throw new SwiftConverterException(FormatMatchStatus.YEAR_RANGE_ERROR);
			}

		}

	}





	@Override
	public Object objectFromString(String value) throws BotConstructionException {

		try {
			return makeDateFromString(value);
		}
		catch (BotConstructionException e) {
			// The original exception is not kept; callers see only the BAD_DATE status.
			throw new SwiftBotConstructionException(FormatMatchStatus.BAD_DATE);
		}

	}


	@Override
	public String stringFromObject(Object o) {
		return formatDateObject(o);
	}






	private static final int FIRST_SHORT_YEAR = 1980;



	private enum DateValidationRange {
		PRE_2020("1980 - 2060"),
		V_2020("2001 - 2060");

		private String _text;

		DateValidationRange(String s) {
			_text = s;
		}

		/**
		 * Matches the option text exactly, e.g. "2001 - 2060" gives V_2020; any other text gives
		 * null.
		 */
		private static DateValidationRange fromString(String s) {
			for (DateValidationRange x : DateValidationRange.values())
				if (x._text.equals(s))
					return x;
			return null;
		}
	}
	private boolean _restrictShortYear;
	private DateValidationRange _shortDateRange;

	/* ****** Properties ************** */

	private static final String NAME_RESTRICT_YEAR = "RestrictShortYear";
	private static final String NAME_SHORT_DATE_RANGE = "ShortDateRange";

}
