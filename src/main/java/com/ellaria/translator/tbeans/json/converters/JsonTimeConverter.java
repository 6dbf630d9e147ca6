/*
 * Converts between JSON time strings and time-only values through JsonDateTimeUtil; formatting
 * returns null for non-time objects.
 */
package com.ellaria.translator.tbeans.json.converters;

import com.zenvavio.transformer.mom.BotConstructionException;
import com.zenvavio.transformer.mom.bots.TimeWithoutDate;
import com.zenvavio.transformer.tbeans.converters.AbstractTimeConverter;

/**
 ** Converts between strings and JSON time values.
 **
 ** @see JsonDateTimeUtil
 */
public class JsonTimeConverter
    extends AbstractTimeConverter
{
  @Override
public Object objectFromString(
    String    value)
    throws BotConstructionException
  {
    // A null string yields null without parsing, so fromTimeString, whose upper-casing runs before
    // its try block, never receives null from here.
    if (value == null)
      return null;
    final Object result = JsonDateTimeUtil.fromTimeString(
      value);
    return result;
  }


  @Override
public String stringFromObject(
    Object  o)
  {
    if (o instanceof TimeWithoutDate) {
      return JsonDateTimeUtil.toTimeString(
        (TimeWithoutDate)o);
    }
    else {
      // Objects that are not time-only values have no string form here.
      return null;
    }
  }
}
