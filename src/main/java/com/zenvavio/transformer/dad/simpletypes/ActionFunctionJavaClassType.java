/*
 * Holds one action function class kind as an index into Strings, which the int constants name; it
 * can be built from the exact name or from the index, and both paths reject anything outside the
 * four entries.
 */
package com.zenvavio.transformer.dad.simpletypes;

import com.zenvavio.transformer.configfiles.ConfigDecodableDecoder;
import com.zenvavio.validation.ValidatedValue;

public class ActionFunctionJavaClassType implements ValidatedValue
{

  private int _type;

  /**
   * Case-sensitive match; for example "ValueGenerator" gives 1, while "valuegenerator" or null
   * throws.
   */
  public ActionFunctionJavaClassType(String value)
  {
    for (int i = 0; i < Strings.length; i++)
    {
      if (Strings[i].equals(value))
      {
        _type = i;
        return;
      }
    }
    throw new ConfigDecodableDecoder.IllegalFieldValue(value + getErrorMsg());
  }

  /**
   * Accepts only 0 to 3, so both constructors leave _type within Strings.
   */
  public ActionFunctionJavaClassType(int type)
  {
    if (type < 0 || type >= Strings.length)
    {
      throw new ConfigDecodableDecoder.IllegalFieldValue(type + getErrorMsg());
    }
    _type = type;
  }

  public int asInt()
  {
    return _type;
  }

  final public static int MAPPERFUNCTION = 0;
  final public static int VALUEGENERATOR = 1;
  final public static int CONVERTERTOTEXT = 2;
  final public static int CONVERTERFROMTEXT = 3;

  final public static String[] Strings =
  { "MapperFunction", "ValueGenerator", "ConverterToText", "ConverterFromText" };

  /**
   * Indexes Strings directly, so a type outside 0 to 3 throws ArrayIndexOutOfBoundsException.
   */
  public static String StringForType(int type)
  {
    return Strings[type];
  }

  @Override
  public String toString()
  {
    return StringForType(_type);
  }

  @Override
  public boolean isValid()
  {
    if (_type < Strings.length)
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
      return "" + _type + " d. The value should be > 0 and < "
          + (Strings.length - 1);
    }
  }

  private static String getErrorMsg()
  {
    return " does not correspond to a valid JavaClassType. The value should be: "
        + String.join(", ", Strings);
  }
}
