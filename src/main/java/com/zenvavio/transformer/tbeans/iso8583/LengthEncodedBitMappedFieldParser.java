/*
 * Parses an ISO 8583 bit-mapped field by handing the read to parseLengthEncoded. As with the
 * fixed-length variant, the bit field number is validated and stored after the inherited
 * configuration, and getFieldNumber reports it through IBitMappedFieldParser so a parent parser
 * can look up the field's presence.
 */
package com.zenvavio.transformer.tbeans.iso8583;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.DadNode;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.mom.MomNode;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.ReadableMessageContent;

import java.nio.charset.CharacterCodingException;
import java.util.Map;

public class LengthEncodedBitMappedFieldParser
 extends AbstractLengthEncodedParser
 implements IBitMappedFieldParser
{
  public int getFieldNumber()
  {
    return _fieldNumber;
  }
  
  public void validateConfiguration(ConfigObject co, TBeanConfiguration configuration)
  {
    super.validateConfiguration(co, configuration);
    validateBitFieldProperty(configuration);
  }
  
  public void setProperties(ConfigObject co, Map properties, TBeanConfiguration configuration)
  {
    super.setProperties(co, properties, configuration);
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
    // Only reached when the field's bit is set; when it is not, ABSENT is returned and no input is
    // consumed.
    return parseLengthEncoded(dadNode, newNode, messageContent);
  }
}
