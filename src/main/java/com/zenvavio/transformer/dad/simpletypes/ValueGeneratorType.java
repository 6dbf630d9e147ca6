/*
 * Holds one of four value-generator kinds as an integer code tied to its name in TYPE_NAMES, plus
 * an optional unusable message that alone decides validity. Shared instances for each kind are
 * created at class load. setUnusable and setUsable change state on whatever instance they are
 * called on, including those shared constants.
 */
package com.zenvavio.transformer.dad.simpletypes;

import com.zenvavio.transformer.configfiles.ConfigDecodableDecoder;
import com.zenvavio.validation.ValidatedValue;

/**
 * Represents the possible types of a value generator.
 */

public class ValueGeneratorType implements ValidatedValue
{
  public static final int FIXED = 0;
  public static final int PLUGGABLE_PROJECT_SPECIFIC = 1;
  public static final int PLUGGABLE_ACROSS_PROJECT = 2;
  public static final int CUSTOM = 3;


  /**
   * Must stay declared above the TYPE_ constants: static fields initialize in textual order, and
   * the int constructor reads TYPE_NAMES.length, which would throw NullPointerException if the
   * array were not yet assigned.
   */
  private static final String[] TYPE_NAMES =
  {
      "FIXED",
      "PLUGGABLE_PROJECT_SPECIFIC",
      "PLUGGABLE_ACROSS_PROJECT",
      "CUSTOM"
  };

  public static final ValueGeneratorType TYPE_FIXED = new ValueGeneratorType(FIXED);
  public static final ValueGeneratorType TYPE_CUSTOM = new ValueGeneratorType(CUSTOM);
  public static final ValueGeneratorType TYPE_PLUGGABLE_PROJECT_SPECIFIC = new ValueGeneratorType(PLUGGABLE_PROJECT_SPECIFIC);
  public static final ValueGeneratorType TYPE_PLUGGABLE_ACROSS_PROJECT = new ValueGeneratorType(PLUGGABLE_ACROSS_PROJECT);

  private int _type;
  /**
   * Null means usable; a non-null message is what makes isValid false.
   */
  private String _unusableString = null;

  public ValueGeneratorType(int type)
  {
    // Accepts only codes 0 to 3, the indexes of TYPE_NAMES.
    if (type < 0 || type >= TYPE_NAMES.length)
    {
      throw new ConfigDecodableDecoder.IllegalFieldValue(type + " is not a valid value generator type");
    }
    _type = type;
  }

  public ValueGeneratorType(String value)
  {
    boolean foundValue = false;
    // Exact, case-sensitive match, so "CUSTOM" gives 3.
    for (int i = 0; i < TYPE_NAMES.length; i++)
    {
      if (TYPE_NAMES[i].equals(value))
      {
        _type = i;
        foundValue = true;
        break;
      }
    }
    if (!foundValue)
    {
      //null value is not allowed
      throw new ConfigDecodableDecoder.IllegalFieldValue(value + " is not a valid value generator type");
    }
  }

  public void setUnusable(String message) {
    // Refusing null keeps isUnusable true after this call; setUsable is the way back to a usable
    // state.
    if(message == null)
      throw new IllegalArgumentException();

    _unusableString = message;      
  }

  public void setUsable() {
    _unusableString = null;
  }

  public boolean isUnusable() {
    return _unusableString != null;
  }

  public boolean isValid()
  {
    // Ignores _type, which both constructors have already range-checked.
    return !isUnusable();
  }

  public String getValidationMessage()
  {
    return _unusableString;
  }


  public int asInt()
  {
    return _type;
  }

  public static String stringForType(int type)
  {
    // Indexes TYPE_NAMES directly, so only codes 0 to 3 have a name.
    return TYPE_NAMES[type];
  }

  public String toString()
  {
    return stringForType(_type);
  }


}
