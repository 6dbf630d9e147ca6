/*
 * Compares the number of decimal places in a numeric value with a count read from a second node,
 * using the operator set in ComparisonDecider. When IncludeTrailingZeros is false, trailing zeros
 * are stripped before counting. A missing value or a missing count gives false.
 */
package com.zenvavio.transformer.tbeans.deciders;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.ActionRuntime;
import com.zenvavio.transformer.dad.Condition;
import com.zenvavio.transformer.dad.NodeSpec;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.mom.ActionException;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.SkipAction;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Map;

public class FractionDigits extends ComparisonDecider {
  public static final String VALUE_NAME = "Value";
  public static final String FRACTION_DIGITS_NAME = "FractionDigits";
  public static final String INCLUDE_TRAILING = "IncludeTrailingZeros";

  private NodeSpec _value;
  private NodeSpec _compareToNode;
  private boolean _includeTrailing;

  public void setProperties(ConfigObject owner, Map properties, TBeanConfiguration configuration) {
    super.setProperties(owner, properties, configuration);
    _value = (NodeSpec) (properties.get(VALUE_NAME));
    _compareToNode = (NodeSpec) (properties.get(FRACTION_DIGITS_NAME));
    // IncludeTrailingZeros is read as a Boolean. It decides whether written zeros such as those in
    // 1.500 count as decimal places.
    _includeTrailing = ((Boolean)(properties.get(INCLUDE_TRAILING))).booleanValue();
  }

  public boolean decide(Condition owner, Map properties, ActionRuntime runtime)
    throws ActionException, MomNodeException, SkipAction 
  {
    Object o = runtime.getObjectFromNodeSpec(_value);
    BigDecimal value = (BigDecimal) o;
    if (value == null)
      return false;

    // For example, 1.500 becomes 1.5, so it has 1 place instead of 3.
    if (!_includeTrailing)
      value = value.stripTrailingZeros();

    int hasPlaces = value.scale();
    // A negative scale is counted as no places. For example, 1200 stripped becomes 1.2E+3, whose
    // scale is -2.
    if (hasPlaces < 0)
      hasPlaces = 0;

    o = runtime.getObjectFromNodeSpec(_compareToNode);
    if (o == null)
      return false;
    // The count node is expected to hold a BigInteger, and only its int value is used.
    int compareAgainst = ((BigInteger) o).intValue();
    // The difference acts as a compare result. For example, 3 places against 2 gives 1, which is
    // true for GT, GE and NE.
    return convertToBoolean(hasPlaces - compareAgainst);
  }
}
