package com.zenvavio.transformer.tbeans.fix;

import com.zenvavio.transformer.dad.FormatSpecificationTraitKey;
import com.zenvavio.transformer.mom.BotConstructionException;
import com.zenvavio.transformer.mom.bots.DateTime;
import com.zenvavio.transformer.tbeans.converters.AbstractDateTimeConverter;
import com.zenvavio.transformer.tbeans.converters.FixDateTimeUtil;

/**
 * Parses UTC Timestamp values. Converts between Strings formatted as defined
 * in the FIX spec and DateTime objects.
 */

public class TimeStampConverter extends AbstractDateTimeConverter
{
  /**
   * Formats a DateTime as a FIX timestamp string; the node must be a DateTime or the cast throws
   * ClassCastException.
   */
  public String stringFromObject(Object node)
  {
    return FixDateTimeUtil.toDateTimeString((DateTime)node);
  }

  /**
   * Parses a FIX timestamp string into a DateTime; failures surface as BotConstructionException.
   */
  public Object objectFromString(String parsedValue)
      throws BotConstructionException
  {
    return FixDateTimeUtil.fromTZDateTime(parsedValue);
  }

  /**
   * The return type <T> corresponds to the type of the field and is returned
   * because it avoids the need to explicitly cast the object that this method
   * returns. Dangers of return type:
   * 1) will error if the result of this is assigned to an object of the
   * wrong type.
   * 2) It will assume incorrectly that all values are returned from this
   * call.
   * @param key the trait to look up
   * @return the defined value, otherwise null.
   */
  public <T> T getFormatSpecificationTrait(FormatSpecificationTraitKey<T> key)
  {
    // Keys are compared by identity, so only the DATE_FORMAT constant itself matches; any other
    // key yields null.
    if (key == FormatSpecificationTraitKey.DATE_FORMAT)
    {
      // This pattern gives text such as 20240115-13:45:07, with no milliseconds.
      return (T) "yyyyMMdd-HH:mm:ss"; // This must match the spec in SimpleDateFormat
    }
    return null;
  }

}
