/*
 * Builds a definition name from the current position: four type characters, one skipped character,
 * then a three-character version with leading '0' characters trimmed, joined with a dot.
 */
package com.zenvavio.transformer.tbeans.messagetypeidentifiers;

import com.zenvavio.transformer.configfiles.ConfigFile;
import com.zenvavio.transformer.dad.MessageDefinitionGroup;
import com.zenvavio.transformer.mom.ReadableMessageContent;
import com.zenvavio.transformer.mom.UnrecognizedMessageException;
import com.zenvavio.util.StringUtils;

import java.nio.charset.CharacterCodingException;

public class Boil extends DefaultMessageTypeIdentifier
{
   protected final ConfigFile doGetMessage (MessageDefinitionGroup owner, ReadableMessageContent content) throws UnrecognizedMessageException
   {
   	try
      {
         String typeStr = content.readString(4);
         int idx = content.getPosition();
         // Skips the single character between type and version. Example: type ABCD, any separator,
         // then version 012 gives the name ABCD.12.
         content.setPosition(idx + 1);
         String version = content.readString(3);
         version = StringUtils.trimLeft(version, '0');
         
			StringBuilder sb = new StringBuilder(typeStr);
			sb.append(".");
			sb.append(version);
	      return getMessageDef(owner, sb.toString());
      }
      catch (CharacterCodingException e)
      {
      	throw new UnrecognizedMessageException("Character Coding", e.getCause());
      }
   }
}
