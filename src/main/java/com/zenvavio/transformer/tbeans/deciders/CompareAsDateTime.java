/*
 * Compares two terms as full date-times and maps the result through the configured operator. A
 * date-only term is widened with expandToDateTime so that it can be compared with a date-time. A
 * date-time term is used as it is. If either term resolves to neither type, the decision is false
 * and no comparison is made.
 */
package com.zenvavio.transformer.tbeans.deciders;

import com.zenvavio.transformer.dad.ActionRuntime;
import com.zenvavio.transformer.dad.Condition;
import com.zenvavio.transformer.dad.NodeSpec;
import com.zenvavio.transformer.mom.ActionException;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.SkipAction;
import com.zenvavio.transformer.mom.bots.BOTValueAdapter;
import com.zenvavio.transformer.mom.bots.DateBOT;
import com.zenvavio.transformer.mom.bots.DateTime;
import com.zenvavio.transformer.mom.bots.DateTimeBOT;
import com.zenvavio.transformer.mom.bots.DateWithoutTime;
import com.zenvavio.transformer.mom.bots.HasTimeZone;

import java.util.Map;

public class CompareAsDateTime extends TimeZonedComparisonDecider {
  public boolean decide(Condition owner, Map properties, ActionRuntime runtime)
    throws ActionException, MomNodeException, SkipAction {
    DateTime input1 = getAsDateTime(runtime, _term1);
    DateTime input2 = getAsDateTime(runtime, _term2);
    // A missing or unconvertible term gives false for every operator, including NE.
    if ((input1 == null) || (input2 == null))
      return false;
    // The sign of compareTo decides the result. For example, equal instants give 0, which is true
    // for EQ, GE and LE.
    return convertToBoolean(input1.compareTo(input2));
  }


  protected boolean isValidBOT(BOTValueAdapter bot)
  {
    // The accepted term types are Date and DateTime, the same two types getAsDateTime can convert.
    return (bot instanceof DateBOT) || (bot instanceof DateTimeBOT);
  }

  protected String msgInvalidTerm()
  {
    return "Term must be Date or DateTime";
  }

  private DateTime getAsDateTime(ActionRuntime runtime, NodeSpec path)
    throws ActionException, SkipAction 
  {
    // The cast assumes the resolved object implements HasTimeZone. The branches below then widen a
    // date or keep a date-time.
    HasTimeZone _zoned = (HasTimeZone) runtime.getObjectFromNodeSpec(path);
    if (_zoned instanceof DateWithoutTime)
    {
      DateWithoutTime date = (DateWithoutTime) _zoned;
      // The date is widened to a date-time so that both sides compare as the same type.
      return date.expandToDateTime();
    }
    if (_zoned instanceof DateTime)
      return (DateTime) _zoned;
    return null;
  }
}
