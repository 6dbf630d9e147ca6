package com.zenvavio.transformer.tbeans.iso8583;

import com.zenvavio.transformer.dad.ActionRuntime;
import com.zenvavio.transformer.dad.FunctionCall;
import com.zenvavio.transformer.mom.ActionException;
import com.zenvavio.transformer.mom.DataStateException;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.SkipAction;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Map;

/**
 * Transforms an Object[2], with [0]=a BigInteger amount and [1]=the currency, to a BigDecimal
 * scaled by the currency's decimal places.
 */
public class ISO8583AmountToDecimal extends AbstractISO8583AmountMapper
{
  public Object mapObject(FunctionCall         fc,
                          Map                  tbeanProperties,
                          ActionRuntime actionRuntime,
                          Object               contextObject)
    throws MomNodeException,SkipAction,ActionException
  {
    // We do nothing if null is supplied
    if (contextObject == null)
      return null;
    // Otherwise given an Object[2], use the first two entries
    Object [] inputs = (Object[]) contextObject;
    // Expects inputs[0] a BigInteger and inputs[1] a currency String; other types cause a
    // ClassCastException.
    String currency = ((String) inputs [1]);
    String pointPlaces = lookupDecimalPlaces(currency);
    // Convert to a decimal and move the point by the given scale
    try
    {
      // Example: amount 12345 with places "2" gives 123.45; "0" leaves 12345 unchanged.
      int places = Integer.parseInt(pointPlaces);
      BigDecimal decimalAmount = new BigDecimal((BigInteger) inputs [0]);
      return decimalAmount.movePointLeft(places);
    }
    catch (NumberFormatException nfe)
    {
      // Thrown when the looked-up places text is not an integer.
      throw new DataStateException("Currency " + currency + " has non-integer decimal places: " + pointPlaces);
    }
  }
}
