/*
 * Base class for deciders that turn a compareTo-style integer into true or false.
 * validateConfiguration checks that the Operator option decodes to a known comparison.
 * setProperties decodes it again and stores the test code. Subclasses pass the sign of their own
 * comparison to convertToBoolean, which applies that code.
 */
package com.zenvavio.transformer.tbeans.deciders;

import com.zenvavio.transformer.configfiles.ConfigDecodableDecoder;
import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.dad.simpletypes.ComparisonConditionOperator;
import com.zenvavio.transformer.tbeans.Decider;
import com.zenvavio.transformer.tbeans.propertytypes.OptionPropertyValue;

import java.util.Map;

public abstract class ComparisonDecider extends Decider {
  public static final String OPERATOR = "Operator";
  /**
   * Holds the test code decoded in setProperties. convertToBoolean reads it, so it must be set
   * before any decision is made.
   */
  private int _comparisonTest;

  public void validateConfiguration(ConfigObject owner, TBeanConfiguration configuration) {
    OptionPropertyValue comparison =
      (OptionPropertyValue) (configuration.getPropertyValue(OPERATOR));
    if (comparison == null) {
      configuration.setReferenceUnusable(OPERATOR + " must be a valid comparison");
      // Return here so that a missing option is never passed to the decoder below.
      return;
    }
    try {
      // The decoded value is thrown away. Only the IllegalFieldValue exception matters here,
      // because it marks the reference unusable.
      ComparisonConditionOperator.comparisonTestForString(comparison.toString());
    } catch (ConfigDecodableDecoder.IllegalFieldValue _ife) {
      configuration.setReferenceUnusable(OPERATOR + " must be a valid comparison");
    }
  }

  public void setProperties(ConfigObject owner, Map properties, TBeanConfiguration configuration) {
    OptionPropertyValue comparison = (OptionPropertyValue) (properties.get(OPERATOR));
    // The option is decoded again here because validation keeps no state. The code stored here
    // stays fixed for every later call to decide.
    _comparisonTest = ComparisonConditionOperator.comparisonTestForString(comparison.toString());
  }

  // Test codes: 0 eq, 1 ge, 2 gt, 3 le, 4 lt, 5 ne
  protected final boolean convertToBoolean(int result) {
    // Only the sign of result counts. For example, a result of 3 gives true for GE, GT and NE, and
    // false for EQ, LE and LT.
    switch (_comparisonTest) {
    case ComparisonConditionOperator.EQ_TEST:
      return (result == 0);
    case ComparisonConditionOperator.GE_TEST:
      return (result >= 0);
    case ComparisonConditionOperator.GT_TEST:
      return (result > 0);
    case ComparisonConditionOperator.LE_TEST:
      return (result <= 0);
    case ComparisonConditionOperator.LT_TEST:
      return (result < 0);
    case ComparisonConditionOperator.NE_TEST:
      return (result != 0);
    default :
      // An unrecognised test code gives false for every result.
      return false;
    }
  }

}
