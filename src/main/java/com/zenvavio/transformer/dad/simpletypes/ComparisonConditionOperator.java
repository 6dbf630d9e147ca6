/*
 * Encodes a comparison operator as one code from 0 to 17 that packs a comparison basis and a test.
 * The code divided by 6 picks the basis (object, case-sensitive text, case-insensitive text) and
 * the remainder picks the test (=, >=, >, <=, <, <>). The STRINGS names, the basis and test string
 * tables and the int constants all follow that layout, so reordering any of them changes what
 * existing codes mean. Validity does not come from the code: callers flag an instance unusable
 * with a message, and isValid and getValidationMessage report that flag.
 */
package com.zenvavio.transformer.dad.simpletypes;

import com.zenvavio.transformer.configfiles.ConfigDecodableDecoder;
import com.zenvavio.validation.ValidatedValue;

public class ComparisonConditionOperator implements ValidatedValue
{

  final public static int EQ = 0;
  final public static int GE = 1;
  final public static int GT = 2;
  final public static int LE = 3;
  final public static int LT = 4;
  final public static int NE = 5;
  final public static int STREQ = 6;
  final public static int STRGE = 7;
  final public static int STRGT = 8;
  final public static int STRLE = 9;
  final public static int STRLT = 10;
  final public static int STRNE = 11;
  final public static int ISTREQ = 12;
  final public static int ISTRGE = 13;
  final public static int ISTRGT = 14;
  final public static int ISTRLE = 15;
  final public static int ISTRLT = 16;
  final public static int ISTRNE = 17;

  /**
   * Three runs of six names in basis order, each run in the same test order as
   * COMPARISON_TEST_STRINGS.
   */
  final public static String[] STRINGS =
  { "EQ", "GE", "GT", "LE", "LT", "NE", "STREQ", "STRGE", "STRGT", "STRLE",
      "STRLT", "STRNE", "ISTREQ", "ISTRGE", "ISTRGT", "ISTRLE", "ISTRLT",
      "ISTRNE" };

  final public static String[] COMPARISON_TEST_STRINGS =
  { "=", ">=", ">", "<=", "<", "<>" };

  final public static String OBJECT_COMPARISON_TEXT = "Business Object";
  final public static String STRING_COMPARISON_TEXT = "Text - Case Sensitive";
  final public static String STRING_IGNORECASE_COMPARISON_TEXT = "Text - Case Insensitive";

  final public static String[] COMPARISON_BASIS_STRINGS =
  { OBJECT_COMPARISON_TEXT, STRING_COMPARISON_TEXT,
      STRING_IGNORECASE_COMPARISON_TEXT };

  final public static int OBJECT_COMPARISON = 0;
  final public static int STRING_COMPARISON = 1;
  final public static int STRING_IGNORECASE_COMPARISON = 2;

  final public static int EQ_TEST = 0;
  final public static int GE_TEST = 1;
  final public static int GT_TEST = 2;
  final public static int LE_TEST = 3;
  final public static int LT_TEST = 4;
  final public static int NE_TEST = 5;
  private int _intValue;

  /**
   * Set and cleared only through setUnusable and setUsable; _unusableString is the message
   * reported while the flag is set.
   */
  protected boolean _unusable = false;

  protected String _unusableString = null;

  public ComparisonConditionOperator(int type)
  {
    if (type < 0 || type >= STRINGS.length || (STRINGS[type] == null))
    {
      throw new ConfigDecodableDecoder.IllegalFieldValue(type
          + " is not a valid ComparisonConditionOperator type");
    }
    else
    {
      _intValue = type;
    }
  }

  public ComparisonConditionOperator(String value)
  {
    for (int i = 0; i < STRINGS.length; i++)
    {
      // A null value matches nothing and falls through to the exception.
      if ((value != null) && (STRINGS[i].equals(value)))
      {
        _intValue = i;
        return;
      }
    }
    throw new ConfigDecodableDecoder.IllegalFieldValue(value
        + " is not a valid ComparisonConditionOperator type");
  }

  public int asInt()
  {
    return _intValue;
  }

  /**
   * Returns the position of the symbol, which equals the matching *_TEST constant; for example ">"
   * gives 2, and an unknown symbol or null throws.
   */
  public static int comparisonTestForString(String comparison)
  {
    for (int i = 0; i < COMPARISON_TEST_STRINGS.length; i++)
    {
      if ((comparison != null) && COMPARISON_TEST_STRINGS[i].equals(comparison))
      {
        return i;
      }
    }
    throw new ConfigDecodableDecoder.IllegalFieldValue(comparison
        + " is not a valid comparison test");
  }

  public static String stringForType(int type)
  {
    return STRINGS[type];
  }

  public static String comparisonBasisStringForType(int type)
  {
    return COMPARISON_BASIS_STRINGS[basisFromIntVal(type)];
  }

  public static String comparisonTestStringForType(int type)
  {
    return COMPARISON_TEST_STRINGS[testFromIntVal(type)];
  }

  @Override
  public String toString()
  {
    return stringForType(_intValue);
  }

  public String getComparisonTestString()
  {
    return comparisonTestStringForType(_intValue);
  }

  public String getComparisonBasisString()
  {
    return comparisonBasisStringForType(_intValue);
  }

  public void setUnusable(String unusableString)
  {
    _unusable = true;
    _unusableString = unusableString;
  }

  public void setUsable()
  {
    _unusable = false;
    _unusableString = null;
  }

  public boolean isUnusable()
  {
    return _unusable;
  }

  @Override
  public boolean isValid()
  {
    return !isUnusable();
  }

  @Override
  public String getValidationMessage()
  {
    if (_unusable)
    {
      return _unusableString;
    }
    else
    {
      return null;
    }
  }

  public int getBasis()
  {
    return basisFromIntVal(_intValue);
  }

  public int getTest()
  {
    return testFromIntVal(_intValue);
  }

  /**
   * For example ISTRLE is 15: 15 / 6 is 2, the case-insensitive text basis, and 15 % 6 is 3, the
   * <= test.
   */
  private static int basisFromIntVal(int comparisonVal)
  {
    return comparisonVal / 6;
  }

  private static int testFromIntVal(int comparisonVal)
  {
    return comparisonVal % 6;
  }

  /**
   * Treats the argument as a test index and returns its code under each basis; 1 gives 1, 7 and
   * 13, that is GE, STRGE and ISTRGE.
   */
  public static int[] getBasisEquivalents(int BOTBasisOperator)
  {
    return new int[]
    { BOTBasisOperator, BOTBasisOperator + 6, BOTBasisOperator + 12 };

  }

}
