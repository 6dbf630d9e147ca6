/*
 * Parses an ISO 8583 field that is flagged in the field presence bitmap and holds a fixed number
 * of characters. validateConfiguration checks the inherited settings and then the bit field
 * property, and setProperties stores the inherited properties before the bit field number that
 * getFieldNumber reports. parse returns ABSENT without reading input when the node's field is not
 * flagged.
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

public class FixedLengthBitMappedFieldParser
 extends AbstractFixedLengthParser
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
    // Only reached when the field's bit is set; the stored _length sets how much is read, so every
    // occurrence has the same width.
    return parseGivenLength
      (
       dadNode,
       newNode,
       messageContent,
       _length
      );
  }
}
