/*
 * Finds the ':79:/HSMT/' tag, reads the four characters after it as the type, and asks the project
 * for a message definition of that name in the owner group. Only when none exists does it find the
 * ':79:/HVRN/' tag, read a three-character version, and retry with type and version joined by a
 * dot. The result comes straight from the project's config files rather than through
 * getMessageDef.
 */
package com.zenvavio.transformer.tbeans.messagetypeidentifiers;

import com.zenvavio.transformer.configfiles.ConfigFile;
import com.zenvavio.transformer.configfiles.GroupName;
import com.zenvavio.transformer.dad.MessageDefinitionGroup;
import com.zenvavio.transformer.mom.ReadableMessageContent;
import com.zenvavio.transformer.mom.UnrecognizedMessageException;
import com.zenvavio.util.StringUtils;

import java.nio.charset.CharacterCodingException;

/**
 * Crest message types.<br/>
 * The message type is the four characters following ":79:/HSMT/". If no MessageDefinition
 * has that name, the three-character version following ":79:/HVRN/" is appended without
 * leading zeros, giving a name of the form "type.version".
 */
public class Crest extends DefaultMessageTypeIdentifier
{
   private static final char[]  MSG_TYPE_TAG = ":79:/HSMT/".toCharArray();
   private static final char[]  MSG_VERSION_TAG = ":79:/HVRN/".toCharArray();
   
   protected final ConfigFile doGetMessage (MessageDefinitionGroup owner, ReadableMessageContent content) throws UnrecognizedMessageException
   {
      try
      {
         movePastPosition(content, MSG_TYPE_TAG);
         String typeStr = content.readString(4);
         ConfigFile cf = owner.getProject().getConfigFile(GroupName.MESSAGE_DEFINITION_GROUPS.toString(), owner.getName().toString(), 
                                                          GroupName.MESSAGE_DEFINITIONS.toString(), typeStr);
         if (cf== null)
         {
            movePastPosition(content, MSG_VERSION_TAG);
            String version = content.readString(3);
            // Example: type ABCD and version 003 give the second name ABCD.3.
            version = StringUtils.trimLeft(version, '0');
   			StringBuilder sb = new StringBuilder(typeStr);
   			sb.append(".");
   			sb.append(version);
            cf = owner.getProject().getConfigFile(GroupName.MESSAGE_DEFINITION_GROUPS.toString(), owner.getName().toString(), 
                                                  GroupName.MESSAGE_DEFINITIONS.toString(), sb.toString());   
         }
         if (cf == null)
            throw new UnrecognizedMessageException("There is no MessageDefinition with a name of '" + typeStr + "'", typeStr);
         return cf;
      }
      catch (CharacterCodingException e)
      {
      	throw new UnrecognizedMessageException("Character Coding", e.getCause());
      }
   }
}
