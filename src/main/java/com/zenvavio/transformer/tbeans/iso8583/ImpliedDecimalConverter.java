/*
 * Converts between BigDecimal values and digit strings with no decimal point, where the configured
 * number of decimal places is implied by position. Reading parses the string through the generic
 * decimal converter and shifts the point left, and writing shifts it right before formatting.
 * Padding and justification come from a Normalizer built in setProperties.
 */
package com.zenvavio.transformer.tbeans.iso8583;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.mom.BotConstructionException;
import com.zenvavio.transformer.tbeans.converters.GenericDecimalConverter;
import com.zenvavio.transformer.tbeans.converters.Normalizer;

import java.math.BigDecimal;
import java.util.Map;

/**
 * Implied Decimal format for ISO 8583 applications. e.g. 1234 is read as 12.34 for 2 implied dec places.
 */
public class ImpliedDecimalConverter extends GenericDecimalConverter
{
  public void validateConfiguration(ConfigObject      co,
                                    TBeanConfiguration configuration)
  {
    // Check input parameters
    Normalizer.validateConfiguration(co, configuration);
    // Justification is worked out here the same way as in setProperties, so the padding checked
    // now matches the Normalizer built later.
    boolean leftJustified = AbstractLengthBasedParser.isLeftJustified(co, configuration);
    Normalizer.validatePaddingWithJustification(configuration, leftJustified, "Implied Decimal");
    // Check decimal places
    validateDecimalPlaces(configuration, true);
  }
  
  public void setProperties(ConfigObject co, Map properties, TBeanConfiguration configuration)
  {
    boolean leftJustified = AbstractLengthBasedParser.isLeftJustified(co, configuration);
    _norm = new Normalizer(properties, leftJustified);
    // The point is implied by position, so its text form is empty.
    _decimalPointRepresentation = "";
    setDecimalPlaces(properties);
  }
  
  public Object objectFromString(String stringValue) throws BotConstructionException
  {
    // A string with a point is rejected, because the point's position comes only from
    // _decimalPlaces; "12.34" throws rather than being scaled again.
    if (stringValue.indexOf('.') != -1)
      throw new BotConstructionException("Illegal characters in Decimal");
    // With 2 places, "1234" parses to 1234 and moving the point left gives 12.34.
    return ((BigDecimal)super.objectFromString(stringValue)).movePointLeft(_decimalPlaces);
  }
  
  public String stringFromObject(Object o)
  {
    BigDecimal val = (BigDecimal)o;
    // Reverses the read shift: 12.34 with 2 places becomes 1234 before formatting.
    return super.stringFromObject(val.movePointRight(_decimalPlaces));
  }
}
