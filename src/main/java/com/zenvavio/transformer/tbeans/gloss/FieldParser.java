/*
 * Reads and writes one tagged field of the form tag, tag delimiter, value, field delimiter, with
 * optional whitespace after it. Tag and both delimiters are required and checked in
 * validateConfiguration. Value is optional: when it is set, a field only matches if it holds
 * exactly that value. parse moves the read position past the field and records where the value's
 * characters lie. format writes the same layout back out from the node's string value.
 */
package com.zenvavio.transformer.tbeans.gloss;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.DadNode;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.mom.MomNode;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.ReadableMessageContent;
import com.zenvavio.transformer.mom.SimpleNode;
import com.zenvavio.transformer.mom.WritableMessageContent;
import com.zenvavio.transformer.mom.WriteMessageContentException;
import com.zenvavio.transformer.tbeans.Parser;

import java.nio.charset.CharacterCodingException;
import java.util.Map;

public class FieldParser extends Parser
{
  private final static String TAG_PROP = "Tag";
  private final static String VALUE_PROP = "Value";
  private final static String TAG_DELIMITER_PROP = "TagDelimiter";
  private final static String FIELD_DELIMITER_PROP = "FieldDelimiter";

  private String _tag;
  /**
   * This stays null unless a Value property is configured, and null means any value is accepted.
   */
  private String _value;
  private char _tagDelimiter;
  private char _fieldDelimiter;


  /**
   * Value is not checked here because it is optional.
   */
  public void validateConfiguration(ConfigObject owner,
                                    TBeanConfiguration configuration)
  {
    Object o = configuration.getPropertyValue(TAG_PROP);
    if (o == null)
    {
      configuration.setReferenceUnusable("Field Parser requires a value for the field's tag");
    } else
    if (! (o instanceof String))
    {
      configuration.setPropertyUnusable(TAG_PROP, "must be a string");
    }
    o = configuration.getPropertyValue(TAG_DELIMITER_PROP);
    if (o == null)
    {
      configuration.setReferenceUnusable("Field Parser requires a value to mark the end of the tag");
    } else
    if (! (o instanceof String))
    {
      configuration.setPropertyUnusable(TAG_DELIMITER_PROP, "must be a string");
    }
    else
    {
      String prop = (String) o;
      if (prop.length() != 1)
        configuration.setPropertyUnusable(TAG_DELIMITER_PROP, "Tag delimiter must only be a single character");
    }

    o = configuration.getPropertyValue(FIELD_DELIMITER_PROP);
    if (o == null)
    {
      configuration.setReferenceUnusable("Field Parser requires a value to mark the end of the field");
    } else
    if (! (o instanceof String))
    {
      configuration.setPropertyUnusable(FIELD_DELIMITER_PROP, "must be a string");
    }
    else
    {
      String prop = (String) o;
      if (prop.length() != 1)
        configuration.setPropertyUnusable(FIELD_DELIMITER_PROP, "Field delimiter must only be a single character");
    }
  }


  /**
   * charAt(0) depends on the delimiter checks in validateConfiguration having passed.
   */
  public void setProperties(ConfigObject owner,
                            Map properties,
                            TBeanConfiguration configuration)
  {
    _tag = (String) properties.get(TAG_PROP);
    _fieldDelimiter = ((String) properties.get(FIELD_DELIMITER_PROP)).charAt(0);
    _tagDelimiter = ((String) properties.get(TAG_DELIMITER_PROP)).charAt(0);
    _value = (String) properties.get(VALUE_PROP);
  }


  /**
   * For example, with '=' and '|' as delimiters, tag "35" and content "35=D|" at 0, the tag
   * delimiter is found at 2 and the tag read is "35". Data then starts at 3 and the field
   * delimiter is at 4. Value "D" is peeked from 3 to 4, and the position is set to 5.
   */
  public short parse(DadNode owner,
                     Map properties,
                     MomNode newNode,
                     ReadableMessageContent messageContent,
                     boolean isOnlyValidPossibility)
      throws MomNodeException, CharacterCodingException
  {
    String tag;
    String value;

    int index = messageContent.indexOf(_tagDelimiter);
    // With no tag delimiter ahead, the content is not a field at all. A different tag gives ABSENT
    // instead.
    if (index == -1)
      return TYPE_ABSENT;

    tag = messageContent.readString(index - messageContent.getPosition());

    if (!_tag.equals(tag)) return ABSENT;

    messageContent.skipChars(1);

    int startData = messageContent.getPosition();
    int endData = messageContent.indexOf(_fieldDelimiter);

    if (endData == -1)
      return TYPE_ABSENT;

    // Tag matches; the value must also match if one is specified
    if (_value != null)
    {
      // The value is peeked rather than read, so that a mismatch does not advance the position.
      value = messageContent.peekString(startData, endData);
      if (!_value.equals(value))
        return ABSENT;
    }
    messageContent.setPosition(endData + 1);
    // Check trailing white space
    BlockParser.ignoreReturnsAndWhitespace(messageContent);
    newNode.foundByParser(messageContent.getPosition(), startData, endData);
    return PRESENT;
  }


  public void format(DadNode owner,
                     Map properties,
                     SimpleNode node,
                     WritableMessageContent messageContent)
      throws WriteMessageContentException
  {
    // This is the same layout that parse expects: tag, delimiter, value, delimiter.
    messageContent.append(_tag + _tagDelimiter + node.getStringValue() + _fieldDelimiter);
  }
}
