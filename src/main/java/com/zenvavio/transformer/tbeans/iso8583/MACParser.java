package com.zenvavio.transformer.tbeans.iso8583;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.DadNode;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.mom.MomNode;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.ParseException;
import com.zenvavio.transformer.mom.ReadableMessageContent;
import com.zenvavio.transformer.mom.SimpleNode;
import com.zenvavio.transformer.mom.WritableMessageContent;
import com.zenvavio.transformer.mom.WriteMessageContentException;

import java.nio.charset.CharacterCodingException;
import java.util.Map;

/**
 * MAC value parser.
 */
public class MACParser
 extends AbstractISO8583Parser
 implements IBitMappedFieldParser, ITellDataSize
{
  /**
   * 8 MAC bytes carried as 16 hex characters.
   */
  private static final int MAC_SIZE_BYTES = 8;
  private static final int MAC_SIZE_CHARS = MAC_SIZE_BYTES*2;

  /**
   * Fixed size whatever the node holds, since format pads to 16 characters.
   */
  public int getOutputDataSize(MomNode node)
  {
    return MAC_SIZE_CHARS;
  }
  
  public int getFieldNumber()
  {
    return _fieldNumber;
  }
  
  public void validateConfiguration(ConfigObject co, TBeanConfiguration configuration)
  {
    super.validateConfiguration(co, configuration);
    // Checks the MAC field number, not a general bit field number.
    validateMACFieldProperty(configuration);
  }
  
  public void setProperties(ConfigObject co, Map properties, TBeanConfiguration configuration)
  {
    super.setProperties(co, properties, configuration);
    // Uses the ordinary bit-field setter; validity was ensured by the MAC-specific check.
    setBitFieldProperty(properties);
  }
  
  public short parse
  (
   DadNode    dadNode,
   Map        tbeanProperties,
   MomNode newNode,
   ReadableMessageContent         messageContent,
   boolean                        isOnlyValidPossibility
  ) throws ReadableMessageContent.UnderflowException, CharacterCodingException, MomNodeException
  {
    // Can only parse if present in the FPBM
    if(!isFieldPresent(newNode)) return ABSENT;
    // Always reads 16 characters; no length prefix.
    return parseFixedLengthData(dadNode, newNode, messageContent, MAC_SIZE_CHARS);
  }
  
  /**
   * Formats the MAC value into the output.
   * Outputs the content as recorded during parsing if a ParseException is present.
   * This allows the original message to be rebuilt as far as possible, even if the content
   * is invalid.
   */
  public void format
  (
   DadNode    dadNode,
   Map        tbeanProperties,
   SimpleNode                        containingNode,
   WritableMessageContent         messageContent
  ) throws WriteMessageContentException
  {
    // Content that failed parsing is echoed back verbatim, so its length may differ from 16.
    boolean exceptionPresent = containingNode.hasExceptions
      (
       ParseException.RevealParseExceptions
      );
    String strValue = containingNode.getStringValue();
    if (exceptionPresent)
      // Output the content as recorded during parser run
      messageContent.append(strValue);
    else
      // Ensure that zero padding is applied
      messageContent.append(padOutputValue(strValue, MAC_SIZE_CHARS, '0', true));
  }
}
