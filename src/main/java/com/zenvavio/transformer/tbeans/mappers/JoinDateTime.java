/*
 * Builds a date-time value from a date-only value and a time-only value, passed together as a
 * two-element array, and returns null when either part is missing.
 */
package com.zenvavio.transformer.tbeans.mappers;

import com.zenvavio.transformer.dad.ActionRuntime;
import com.zenvavio.transformer.dad.FunctionCall;
import com.zenvavio.transformer.mom.bots.DateWithoutTime;
import com.zenvavio.transformer.mom.bots.TimeWithoutDate;
import com.zenvavio.transformer.tbeans.ObjectMapperFunction;

import java.util.Map;

public class JoinDateTime extends ObjectMapperFunction
{

  /**
   * Make a Date-Time BOT from a Date BOT and a Time BOT
   * 
   * @see com.zenvavio.transformer.tbeans.ObjectMapperFunction#mapObject(com.zenvavio.transformer.dad.FunctionCall,
   *      java.util.Map, com.zenvavio.transformer.dad.ActionRuntime, java.lang.Object)
   */
  @Override
  public Object mapObject(FunctionCall owner, Map properties, ActionRuntime runtime, Object input)
  {
    // The input must be an Object[] of at least two elements, with the date at index 0 and the
    // time at index 1.
    Object[] inputArray = (Object[]) input;
    DateWithoutTime inDate = (DateWithoutTime) inputArray[0];
    TimeWithoutDate inTime = (TimeWithoutDate) inputArray[1];
    if (inDate != null && inTime != null)
    {
      return inDate.combineWithTime(inTime);
    }
    // For example, a present date with a null time gives null, not a partial value.
    return null;
  }
}
