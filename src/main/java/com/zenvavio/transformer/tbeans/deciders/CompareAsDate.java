/*
 * Compares two terms by calendar date only and maps the result through the operator set in
 * ComparisonDecider. Each term is resolved at run time. A date is used as it is, and a date-time
 * is cut down to its date with extractDate, so any time of day is ignored. If either term resolves
 * to something that is neither type, the decision is false.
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

public class CompareAsDate extends TimeZonedComparisonDecider {
  public boolean decide(Condition owner, Map properties, ActionRuntime runtime)
    throws ActionException, MomNodeException, SkipAction {

      DateWithoutTime input1 = getAsDate(runtime, _term1);
      DateWithoutTime input2 = getAsDate(runtime, _term2);
      // A term that cannot be turned into a date gives false whatever the operator is, including
      // NE.
      if ((input1 == null) || (input2 == null))
        return false;
      // Only the sign of compareTo matters. For example, when input1 is the earlier date the
      // result is negative, so LT and LE give true.
      return convertToBoolean(input1.compareTo(input2));
  }

  protected boolean isValidBOT(BOTValueAdapter bot)
  {
    // Only Date and DateTime terms are accepted. msgInvalidTerm supplies the message that matches
    // this check.
    return (bot instanceof DateBOT) || (bot instanceof DateTimeBOT);
  }

  protected String msgInvalidTerm()
  {
    return "Term must be Date or DateTime";
  }

  private DateWithoutTime getAsDate(ActionRuntime runtime, NodeSpec path)
    throws ActionException, SkipAction
  {
    // The cast assumes the resolved object implements HasTimeZone. The instanceof checks that
    // follow choose how to convert it.
    HasTimeZone _zoned = (HasTimeZone) runtime.getObjectFromNodeSpec(path);
    if (_zoned instanceof DateWithoutTime)
      return (DateWithoutTime) _zoned;
    if (_zoned instanceof DateTime)
    {
      DateTime dt = ((DateTime) _zoned);
      return dt.extractDate();
    }
    return null;
  }
}
