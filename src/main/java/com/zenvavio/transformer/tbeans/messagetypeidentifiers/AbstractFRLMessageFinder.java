/*
 * Picks a message definition from a fixed slice of the message text, where the characters from a
 * start position for a given length become the definition name. Subclasses supply the start
 * through validateStartPosition and setStartPosition, passing an offset that says whether the
 * configured start counts from zero or from one. This class validates and stores the length
 * itself. setProperties must run before doGetMessage, because both fields are only set there.
 */
package com.zenvavio.transformer.tbeans.messagetypeidentifiers;

import com.zenvavio.transformer.configfiles.ConfigFile;
import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.MessageDefinitionGroup;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.mom.ReadableMessageContent;
import com.zenvavio.transformer.mom.UnrecognizedMessageException;

import java.nio.charset.CharacterCodingException;
import java.util.Map;

public abstract class AbstractFRLMessageFinder extends DefaultMessageTypeIdentifier
{
   // Property Names
   private static final String   NAME_LENGTH             = "Length";
   
   /**
    * Zero-based start, already reduced by the subclass's offset.
    */
   private int                   _startPos;
   private int                   _length;
   
   public void validateConfiguration (ConfigObject owner, TBeanConfiguration configuration)
   {
      // Length must be present and at least 1. A bad value marks the property unusable rather than
      // throwing.
      Integer len = (Integer) configuration.getPropertyValue(NAME_LENGTH);
      if (len == null)
         configuration.setPropertyUnusable(NAME_LENGTH, "Not defined");
      else
         if (len.intValue() < 1)
            configuration.setPropertyUnusable(NAME_LENGTH, "Must be greater then zero");
   }
   
   public void setProperties(ConfigObject owner, Map properties, TBeanConfiguration configuration)
   {
      super.setProperties(owner, properties, configuration);
      
      _length = ((Integer) properties.get(NAME_LENGTH)).intValue();
   }

   protected final ConfigFile doGetMessage (MessageDefinitionGroup owner, ReadableMessageContent content) throws UnrecognizedMessageException
   {
      // Exclusive end. Example: a one-based start of 6 with length 3 gives _startPos 5 and endPos
      // 8, so characters 5 to 7 are read.
      int endPos = _startPos + _length;
      if (endPos > content.getLimit())
         throw new UnrecognizedMessageException("Start + length exceeds message length of " + content.getLimit());
      String msgType;
      try
      {
         msgType = content.peekString(_startPos, endPos);
      }
      catch (CharacterCodingException e)
      {
         throw new UnrecognizedMessageException(e.getMessage());
      }
      return getMessageDef(owner, msgType);
   }
   

   protected void validateStartPosition (TBeanConfiguration configuration, String propName, int startOffset)
   {
      Integer startPos = (Integer) configuration.getPropertyValue(propName);
      if (startPos == null)
         configuration.setPropertyUnusable(propName, "Not defined");
      else
         if (startPos.intValue() < startOffset)
            configuration.setPropertyUnusable(propName, "Must be >= " + startOffset);
   }

   protected void setStartPosition (Map properties, String propName, int startOffset)
   {
      Integer val = (Integer) properties.get(propName);
      // Converts to zero-based: a configured 6 with offset 1 gives 5, while with offset 0 it stays
      // 6.
      _startPos = val.intValue() - startOffset;
   }
}
