package com.zenvavio.transformer.tbeans.iso8583;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.DadNode;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.mom.AbsentMomNodePlaceholder;
import com.zenvavio.transformer.mom.EmulatesMomNode;
import com.zenvavio.transformer.mom.MomNode;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.ReadableMessageContent;
import com.zenvavio.transformer.mom.WritableMessageContent;
import com.zenvavio.transformer.mom.WriteMessageContentException;
import com.zenvavio.transformer.tbeans.converters.FixedWidthAssistant;

import java.nio.charset.CharacterCodingException;
import java.util.Map;

/**
 * Non-bitmapped fixed-length field. Used for subfields.
 */
public class FixedLengthSubfieldParser extends AbstractFixedLengthParser
{
  // Field value indicating "not present"
  protected String _absentValue;
  
  /**
   * Subfields have no bitmap, so a length is mandatory and any absent marker must be that length.
   */
  public void validateConfiguration(ConfigObject co, TBeanConfiguration configuration)
  {
    super.validateConfiguration(co, configuration);
    // Length required
    int length = FixedWidthAssistant.validateMandatoryLength(configuration);
    // Absent values must match specified lengths
    FixedWidthAssistant.validateAbsentValue(configuration, length);
  }
  
  public void setProperties(ConfigObject co, Map properties, TBeanConfiguration configuration)
  {
    super.setProperties(co, properties, configuration);
    // Establish the absent value for the configured length
    _absentValue = FixedWidthAssistant.getAbsentValue(properties, _length);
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
    // If there's an absent value lying around, check for it
    if (_absentValue != null)
    {
      // Peeks rather than reads, so the position is unchanged when the marker does not match.
      int startPos = messageContent.getPosition();
      int endPos = startPos+_absentValue.length();
      String testValue = messageContent.peekString(startPos, endPos);
      if (_absentValue.equals(testValue))
      {
        // An absent match still consumes the marker's characters, ending the node at endPos.
        newNode.foundByParser(endPos, startPos, startPos);
        // Status 5 distinguishes an absent-marker match from the status 2 returned for bitmap
        // absence.
        return SKIP_EMPTY_PARCEL;
      }    
    }      
    // Otherwise, we expect a field
    return parseGivenLength(dadNode, newNode, messageContent, _length);
  }
  
  /**
   * Checks for "absent subfield" due to suppression by formatAbsent() of the parent field
   */
  public void formatAbsent
  (
   EmulatesMomNode                absentee,
   int                                     repetition,
   int                                     maxForDummies,
   DadNode  dadNode,
   Map      tbeanProperties,
   WritableMessageContent sink
  )
   throws WriteMessageContentException
  {
    // We shouldn't have anything to do if the entire parent field is absent
    if (!(absentee.getParent() instanceof AbsentMomNodePlaceholder))
    {
      // Otherwise output either the default absent value for this field,
      // or a format-specific default value
      if (_absentValue != null)
        sink.append(_absentValue);
      else
        sink.append(defaultPadOutputValue("", _length));
    }
  }
}
