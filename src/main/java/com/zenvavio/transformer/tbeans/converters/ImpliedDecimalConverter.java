/*
 * Reads and writes decimals whose decimal point is implied by a configured count of places.
 * Parsing shifts the point left, and formatting shifts it right before the superclass renders the
 * digits. Validation and setup reuse Normalizer for the sign, separator and zero-pad rules.
 */
package com.zenvavio.transformer.tbeans.converters;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.mom.BotConstructionException;

import java.math.BigDecimal;
import java.util.Map;

/**
 * A converter for decimals with implied placed decimal points. For example,
 * "12345" and a <i>Decimal Places</i> of "2" = "123.45".
 *
 */
public class ImpliedDecimalConverter 
	extends GenericDecimalConverter
{

	@Override
	public void validateConfiguration(ConfigObject object, TBeanConfiguration configuration)
	{
		Normalizer.validateConfiguration(object, configuration);
		Normalizer.validatePaddingWithJustification(configuration, "Implied Decimal");

		validateDecimalPlaces(configuration, true);
	}

	@Override
	public void setProperties(ConfigObject object, Map properties, TBeanConfiguration configuration)
	{
		_norm = new Normalizer(properties);
		_decimalPointRepresentation = "";

		setDecimalPlaces(properties);
	}

	@Override
	public Object objectFromString(String externalString)
		throws BotConstructionException
	{
		// An explicit point is rejected, since the scale comes only from the decimal places
		// setting.
		if (externalString.indexOf('.') != -1)
			throw new BotConstructionException("Illegal characters in Decimal");

		return ((BigDecimal) super.objectFromString(externalString)).movePointLeft(_decimalPlaces);
	}

	@Override
	public String stringFromObject(Object botObject)
	{
		BigDecimal val = (BigDecimal) botObject;
		// Shifting right undoes the parse, e.g. 123.45 with two places becomes 12345 before
		// formatting.
		return super.stringFromObject(val.movePointRight(_decimalPlaces));
	}

}
