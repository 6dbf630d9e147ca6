/*
 * Maps Julian date numbers, written as decimal text, to DateTime values and back, using the
 * JulianDate helpers for the day arithmetic and a GMT calendar for the result. XML input and
 * output use the same text form as plain strings, with whitespace collapsed.
 */
package com.zenvavio.transformer.tbeans.converters;

import com.zenvavio.transformer.mom.BotConstructionException;
import com.zenvavio.transformer.mom.ConverterConstraintException;
import com.zenvavio.transformer.mom.SimpleNode;
import com.zenvavio.transformer.mom.bots.DateTime;
import com.zenvavio.transformer.mom.bots.DateWithoutTime;
import com.zenvavio.transformer.tbeans.Converter;
import com.zenvavio.w3c.xmlschema.WhitespaceNormalization;

import java.math.BigDecimal;

public class JulianDateConverter 
	extends Converter
{
	@Override
	public String getBOTName()
	{
		return "DateTime";
	}

	@Override
	public WhitespaceNormalization getXmlWhitespaceNormalization()
	{
		return WhitespaceNormalization.COLLAPSE;
	}

	@Override
	public void validate(SimpleNode object)
		throws ConverterConstraintException
	{
		// N/A
	}

	@Override
	public Object objectFromString(String externalString)
		throws BotConstructionException
	{
		long millis;
		try { // build a BigDecimal
			// BigDecimal parsing rejects non-numeric text, which is reported as a
			// BotConstructionException. The value is then used as a double, so 2440587.5 gives 0
			// milliseconds.
			BigDecimal dec = new BigDecimal(externalString);
		// calculate the millis using the JD		
			millis = JulianDate.fromJulianDate(dec.doubleValue());
			return new DateTime(JulianDate.asCalendar(millis));
		} catch (NumberFormatException ignore) {
			throw new BotConstructionException("Invalid character in decimal");
		}			
	}

	@Override
	public Object objectFromXmlString(String xmlString)
		throws BotConstructionException
	{
		return objectFromString(xmlString);
	}

	@Override
	public String stringFromObject(Object botObject)
	{
		double jd;
	// get the time in millis		
		long millis;
		// Objects of any other type yield null rather than an error.
		if (botObject instanceof DateTime)
			millis = ((DateTime) botObject).getTimeOnTimeLine();
		else if (botObject instanceof DateWithoutTime)
			millis = ((DateWithoutTime) botObject).getTimeOnTimeLine();
		else
			return null;
	// calculate the JD from the millis		
		jd = JulianDate.toJulianDate(millis);
		// Double.toString decides the output digits, e.g. 0 milliseconds becomes 2440587.5.
		return Double.toString(jd);
	}

	@Override
	public String xmlStringFromObject(Object botObject)
	{
		return stringFromObject(botObject);
	}

}
