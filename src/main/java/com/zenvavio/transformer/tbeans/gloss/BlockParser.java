/*
 * Reads and writes a bracketed block. The block starts with a one-character start mark, then a
 * block identifier, then a colon, and ends with a one-character end mark. The configuration is
 * checked first in validateConfiguration, then copied into fields by setProperties. After that,
 * parse and formatBeforeChildren handle the block's opening, and parseAfterChildren and
 * formatAfterChildren handle its close once the child nodes are done. The static whitespace
 * skipper is also used by FieldParser after each field.
 */
package com.zenvavio.transformer.tbeans.gloss;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.DadNode;
import com.zenvavio.transformer.dad.FormatSpecifications;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.mom.ComplexNode;
import com.zenvavio.transformer.mom.MomNode;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.ParseException;
import com.zenvavio.transformer.mom.ReadableMessageContent;
import com.zenvavio.transformer.mom.WritableMessageContent;
import com.zenvavio.transformer.mom.WriteMessageContentException;
import com.zenvavio.transformer.tbeans.Parser;

import java.nio.charset.CharacterCodingException;
import java.util.Collections;
import java.util.Map;

public class BlockParser extends Parser
{
  /**
   * Keys in the configuration properties map. BlockStart and BlockEnd must each hold a
   * one-character string.
   */
  private final static String BLOCK_ID_PROP = "Block";
  private final static String BLOCK_START_PROP = "BlockStart";
  private final static String BLOCK_END_PROP = "BlockEnd";
  private final static char GLOSS_SEPARATOR = ':';

  private String _blockID;
  private char _blockStart;
  private char _blockEnd;


  /**
   * A missing property makes the whole reference unusable, while a value that is present but wrong
   * only marks that one property unusable. Each of the three properties is checked on its own, so
   * several problems can be reported at once.
   */
  public void validateConfiguration(ConfigObject owner,
                                    TBeanConfiguration configuration)
  {
    Object o = configuration.getPropertyValue(BLOCK_ID_PROP);
    if (o == null)
    {
      configuration.setReferenceUnusable("Block Parser requires a value for Block Identifier");
    } else
    if (! (o instanceof String))
    {
      configuration.setPropertyUnusable(BLOCK_ID_PROP, "must be a string");
    }
    o = configuration.getPropertyValue(BLOCK_START_PROP);
    if (o == null)
    {
      configuration.setReferenceUnusable("Block Parser requires a value to mark the start of the block");
    } else
    if (! (o instanceof String))
    {
      configuration.setPropertyUnusable(BLOCK_START_PROP, "must be a string");
    }
    else
    {
      String prop = (String) o;
      if (prop.length() != 1)
        configuration.setPropertyUnusable(BLOCK_START_PROP, "Block start must only be a single character");
    }
    o = configuration.getPropertyValue(BLOCK_END_PROP);
    if (o == null)
    {
      configuration.setReferenceUnusable("Block Parser requires a value to mark the end of the block");
    } else
    if (! (o instanceof String))
    {
      configuration.setPropertyUnusable(BLOCK_END_PROP, "must be a string");
    }
    else
    {
      String prop = (String) o;
      if (prop.length() != 1)
        configuration.setPropertyUnusable(BLOCK_END_PROP, "Block end must only be a single character");
    }
  }


  /**
   * This relies on validateConfiguration having passed, because charAt(0) fails on a null or empty
   * string.
   */
  public void setProperties(ConfigObject owner,
                            Map properties,
                            TBeanConfiguration configuration)
  {
    _blockID = (String) properties.get(BLOCK_ID_PROP);
    _blockStart = ((String) properties.get(BLOCK_START_PROP)).charAt(0);
    _blockEnd = ((String) properties.get(BLOCK_END_PROP)).charAt(0);
  }


  /**
   * For example, with start '{', ID "HDR" and content "{HDR:x" at position 0, readChar moves to 1
   * and indexOf returns 4. readString(4 - 1) then yields "HDR". The colon is skipped, and the node
   * is marked as found at position 5.
   */
  public short parse(DadNode owner,
                     Map properties,
                     MomNode newNode,
                     ReadableMessageContent messageContent,
                     boolean isOnlyValidPossibility)
      throws MomNodeException, CharacterCodingException
  {
    // This consumes one character before the start mark is compared.
    char s = messageContent.readChar();
    int sepFoundAt = messageContent.indexOf(GLOSS_SEPARATOR);
    // If the wrong start character is seen, or there is no colon ahead, the result is TYPE_ABSENT.
    // A matching start mark whose identifier differs gives ABSENT instead.
    if (_blockStart == s && sepFoundAt != -1)
    {
      String blockID = messageContent.readString(sepFoundAt - messageContent.getPosition());

      if (!_blockID.equals(blockID))
      {
        return ABSENT;
      }
      // skip trailing GLOSS_SEPARATOR
      messageContent.skipChars(1);

      newNode.foundByParser(-1, messageContent.getPosition(), -1);
      return PRESENT;
    }
    return TYPE_ABSENT;
  }


  public void parseAfterChildren(DadNode owner,
                                 Map properties,
                                 MomNode newNode,
                                 ReadableMessageContent messageContent,
                                 boolean isOnlyValidPossibility)
      throws MomNodeException, CharacterCodingException
  {
    // The position is saved so that a wrong closing character can be left unread for whatever
    // parses next.
    int startPos = messageContent.getPosition();
    if (messageContent.readChar() == _blockEnd)
    {
      ignoreReturnsAndWhitespace(messageContent);
    }
    else
    {
      messageContent.setPosition(startPos);
      // A missing end mark is recorded on the node rather than thrown, so parsing carries on.
      newNode.addException(new ParseException("Missing end of block", null, owner));
    }
  }


  public void formatBeforeChildren(DadNode owner,
                                   Map properties,
                                   ComplexNode node,
                                   WritableMessageContent messageContent)
      throws WriteMessageContentException
  {
    // The char followed by a String concatenates as text, giving for example "{HDR:".
    messageContent.append(_blockStart + _blockID + GLOSS_SEPARATOR);
  }


  public void formatAfterChildren(DadNode owner,
                                  Map properties,
                                  ComplexNode node,
                                  WritableMessageContent messageContent)
      throws WriteMessageContentException
  {
    // The empty string turns the char into a String for append.
    messageContent.append("" + _blockEnd);
  }


  public String getTagForDisplay(FormatSpecifications fs)
  {
    // A null specification falls back to an empty map, so the result is then null.
    Map ph = fs == null ? Collections.EMPTY_MAP : fs.dgetPropertiesMap();
    Object prop = ph.get(BLOCK_ID_PROP);

    if (prop instanceof String) return (String) prop;
    else return null;
  }


  /**
   * This advances past spaces, newlines, carriage returns and tabs, and stops at the first other
   * character. Only positions before the last character of the content are examined, so that final
   * character is never skipped.
   */
  public static void ignoreReturnsAndWhitespace(ReadableMessageContent messageContent) throws CharacterCodingException
  {
    char c;
    boolean charFound = true; // Initialise so that the loop runs at least once
    while (messageContent.getPosition() < messageContent.size() - 1 && charFound)
    {

      c = messageContent.peekChar(messageContent.getPosition());

      switch (c)
      {
        case ' ':
        case '\n':
        case '\r':
        case '\t':
          messageContent.skipChars(1);
          charFound = true;
          break;

        default:
          charFound = false;
          break;
      }
    }
  }
}
