/*
 * Represents an XML name form, "qualified" or "unqualified", stored as the short codes 1 and 2.
 * The private short constructor turns its code into a name with stringForType and passes it to the
 * String constructor, so the shared constants and parsed values go through the same check.
 * Equality and hashing use only the code.
 */
package com.zenvavio.transformer.dad.simpletypes;

import com.zenvavio.transformer.configfiles.ConfigDecodableDecoder;
import com.zenvavio.validation.ValidatedValue;

public class XmlNameForm implements ValidatedValue, Searchable
{
  /**
   * Codes start at 1, not at STRINGS positions; the String constructor and stringForType map them
   * by comparison and switch, not by array index.
   */
  private static final short QUALIFIED_INT = 1;
  private static final short UNQUALIFIED_INT = 2;

  public static final String[] STRINGS = {
    "qualified",
    "unqualified"
  };

  /**
   * These initializers use only the compile-time constants above, so their position relative to
   * STRINGS does not affect them.
   */
  public static final XmlNameForm QUALIFIED = new XmlNameForm(QUALIFIED_INT);
  public static final XmlNameForm UNQUALIFIED = new XmlNameForm(UNQUALIFIED_INT);

  private short _type;

  private XmlNameForm(short type) {
    this(stringForType(type));
  }

  public XmlNameForm(String value)
  {
    // Calling equals on the literal makes a null value fall through to the exception instead of
    // throwing NullPointerException.
    if("qualified".equals(value))
    {
      _type = QUALIFIED_INT;
    }
    else if("unqualified".equals(value))
    {
      _type = UNQUALIFIED_INT;
    }
    else
    {
      throw new ConfigDecodableDecoder.IllegalFieldValue(value + " is not a valid name form");
    }
  }

  /**
   * @return <code>"qualified"</code> or <code>"unqualified"</code>
   */
  public String toString()
  {
    return stringForType(_type);
  }

  public int asInt()
  {
    return _type;
  }

  /**
   * Both constructors throw for anything except codes 1 and 2, so a constructed instance holds one
   * of these.
   */
  public boolean isValid()
  {
    switch(_type) {
      case QUALIFIED_INT:
      case UNQUALIFIED_INT:
        return true;
      default:
        return false;
    }
  }

  public String getValidationMessage()
  {
    if(isValid())
      return null;

    return _type + " does not correspond to a valid name.";
  }

  public boolean equals(Object obj)
  {
    if(obj instanceof XmlNameForm)
      return ((XmlNameForm)obj).asInt() == _type;

    return false;
  }

  public int hashCode()
  {
    return _type;
  }

  private static String stringForType(int type)
  {
    switch(type) {
      case QUALIFIED_INT:
        return "qualified";
      case UNQUALIFIED_INT:
        return "unqualified";
      default:
        // Any other code, such as 0, throws rather than returning null.
        throw new ConfigDecodableDecoder.IllegalFieldValue("" + type + " is not a valid name form");
    }
  }
}
