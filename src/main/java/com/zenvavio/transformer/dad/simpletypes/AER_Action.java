/*
 * Holds one action-and-error-recovery action as an index into STRINGS, parsed from its exact name,
 * with the int constants naming each index so asInt and toString convert between the two forms.
 */
package com.zenvavio.transformer.dad.simpletypes;

import com.zenvavio.transformer.configfiles.ConfigDecodableDecoder;
import com.zenvavio.validation.ValidatedValue;

public class AER_Action implements ValidatedValue
{

  private int _type;

  /**
   * Matches case-sensitively and the matching position becomes the type; any other string, null
   * included, throws IllegalFieldValue listing all allowed names.
   */
  public AER_Action(String value)
  {
    for (int i = 0; i < STRINGS.length; i++)
    {
      if (STRINGS[i].equals(value))
      {
        _type = i;
        return;
      }
    }
    throw new ConfigDecodableDecoder.IllegalFieldValue(value + getErrorMsg());
  }

  public int asInt()
  {
    return _type;
  }

  final public static int SKIP_OPERATION = 0;
  final public static int THROW_EXCEPTION = 1;
  final public static int IGNORE_EXCEPTION = 2;
  final public static int CREATE = 3;
  final public static int CREATE_AND_UPDATE = 4;
  final public static int UPDATE = 5;

  /**
   * For boolean results, or for action types that are not applicable.
   */
  final public static int EVALUATE_AS_FALSE = 6;
  final public static int EVALUATE_AS_TRUE = 7;
  final public static int NOT_APPLICABLE = 8;
  final public static int SMART_SKIP = 9;

  final public static String[] STRINGS =
  { "SKIP_OPERATION", "THROW_EXCEPTION", "IGNORE_EXCEPTION", "CREATE",
      "CREATE_AND_UPDATE", "UPDATE", "EVALUATE_AS_FALSE", "EVALUATE_AS_TRUE",
      "NOT_APPLICABLE", "SMART_SKIP" };

  /**
   * No range check: a type outside 0 to 9 throws ArrayIndexOutOfBoundsException.
   */
  public static String StringForType(int type)
  {
    return STRINGS[type];
  }

  @Override
  public String toString()
  {
    return StringForType(_type);
  }

  @Override
  public boolean isValid()
  {
    if (_type < STRINGS.length)
    {
      return true;
    }
    else
    {
      return false;
    }
  }

  @Override
  public String getValidationMessage()
  {
    if (isValid())
    {
      return null;
    }
    else
    {
      return "" + _type + getErrorMsg();
    }
  }

  /**
   * Must stay below STRINGS, because static fields initialise in textual order and the constructor
   * reads STRINGS.
   */
  public static final AER_Action NOT_APPLICABLE_ACTION = new AER_Action(
      "NOT_APPLICABLE");

  private static String getErrorMsg()
  {
    return " does not correspond to a valid AER action type. The value should be: "
        + String.join(", ", STRINGS);
  }
}
