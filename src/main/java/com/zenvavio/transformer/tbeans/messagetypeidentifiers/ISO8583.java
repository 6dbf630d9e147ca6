/*
 * Takes the first four characters from the current position as the message type and resolves it
 * through getMessageDef. A decoding failure becomes an unrecognized message.
 */
package com.zenvavio.transformer.tbeans.messagetypeidentifiers;

import com.zenvavio.transformer.configfiles.ConfigFile;
import com.zenvavio.transformer.dad.MessageDefinitionGroup;
import com.zenvavio.transformer.mom.ReadableMessageContent;
import com.zenvavio.transformer.mom.UnrecognizedMessageException;

import java.nio.charset.CharacterCodingException;

public class ISO8583 extends DefaultMessageTypeIdentifier
{
   protected final ConfigFile doGetMessage(MessageDefinitionGroup owner, ReadableMessageContent content) throws UnrecognizedMessageException
   {
   	try
      {
         // Example: content starting ABCDxyz yields the type ABCD.
         String typeStr = content.readString(4);
	      return getMessageDef(owner, typeStr);
      }
      catch (CharacterCodingException e)
      {
      	throw new UnrecognizedMessageException("Character Coding", e.getCause());
      }
   }
}
