/*
 * Compares two terms by time of day only and maps the result through the configured operator. A
 * time-only term is used as it is. A date-time is cut down to its time with extractTime, so its
 * date part is ignored. Only Time and DateTime terms pass isValidBOT, and any other resolved
 * object makes the decision false.
 */
package com.zenvavio.transformer.tbeans.deciders;

import com.zenvavio.transformer.dad.ActionRuntime;
import com.zenvavio.transformer.dad.Condition;
import com.zenvavio.transformer.dad.NodeSpec;
import com.zenvavio.transformer.mom.ActionException;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.SkipAction;
import com.zenvavio.transformer.mom.bots.BOTValueAdapter;
import com.zenvavio.transformer.mom.bots.DateTime;
import com.zenvavio.transformer.mom.bots.DateTimeBOT;
import com.zenvavio.transformer.mom.bots.HasTimeZone;
import com.zenvavio.transformer.mom.bots.TimeBOT;
import com.zenvavio.transformer.mom.bots.TimeWithoutDate;

import java.util.Map;

public class CompareAsTime extends TimeZonedComparisonDecider {
  public boolean decide(Condition owner, Map properties, ActionRuntime runtime)
    throws ActionException, MomNodeException, SkipAction {
    TimeWithoutDate input1 = getAsTime(runtime, _term1);
    TimeWithoutDate input2 = getAsTime(runtime, _term2);
    // A term that cannot be turned into a time gives false whatever the operator is.
    if ((input1 == null) || (input2 == null))
      return false;
    // For example, when input1 is the later time, compareTo is positive, so GT and GE give true.
    return convertToBoolean(input1.compareTo(input2));
  }

 protected boolean isValidBOT(BOTValueAdapter bot)
  {
    // Plain Date terms are not accepted here, because they carry no time to compare.
    return (bot instanceof TimeBOT) || (bot instanceof DateTimeBOT);
  }

  protected String msgInvalidTerm()
  {
    return "Term must be Time or DateTime";
  }


  private TimeWithoutDate getAsTime(ActionRuntime runtime, NodeSpec path)
    throws ActionException, SkipAction 
  {
    // The cast assumes the resolved object implements HasTimeZone. A time is kept, and a date-time
    // is reduced to its time.
    HasTimeZone _zoned = (HasTimeZone) runtime.getObjectFromNodeSpec(path);
    if (_zoned instanceof TimeWithoutDate)
      return (TimeWithoutDate) _zoned;
    if (_zoned instanceof DateTime)
    {
      DateTime dt = ((DateTime) _zoned);
      return dt.extractTime();
    }
    return null;
  }
}
