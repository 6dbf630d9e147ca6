/*
 * Connects the date/time parsing and formatting in JsonDateTimeUtil to the converter framework.
 */
package com.ellaria.translator.tbeans.json.converters;

import com.zenvavio.transformer.mom.BotConstructionException;
import com.zenvavio.transformer.mom.bots.DateTime;
import com.zenvavio.transformer.tbeans.converters.AbstractDateTimeConverter;

/**
 ** Converts between strings and JSON date/time values.
 **
 ** @see JsonDateTimeUtil
 */
public class JsonDateTimeConverter
    extends AbstractDateTimeConverter
{
  @Override
public Object objectFromString(
    String  value)
    throws BotConstructionException
  {
    // Lowercase input is accepted because the utility upper-cases it before parsing; failures end
    // in a BotConstructionException.
    return JsonDateTimeUtil.fromDateTimeString(
      value);
  }


  @Override
public String stringFromObject(
    Object  o)
  {
    if (o instanceof DateTime) {
      return JsonDateTimeUtil.toDateTimeString(
        (DateTime)o);
    }
    else {
      // Objects that are not DateTime values have no string form here.
      return null;
    }
  }
}
