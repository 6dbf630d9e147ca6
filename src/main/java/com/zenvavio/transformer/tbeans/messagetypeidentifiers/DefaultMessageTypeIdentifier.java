/*
 * Gives message type identifiers three entry points, for content held as a ReadableMessageContent,
 * a String or a byte array, and each ends in the subclass's doGetMessage. The String and byte
 * forms wrap the input in a fresh content from MessageContentFactory. The ReadableMessageContent
 * form reuses the caller's object and puts its position back afterwards. movePastPosition is the
 * helper subclasses use to jump past a tag.
 */
package com.zenvavio.transformer.tbeans.messagetypeidentifiers;

import com.zenvavio.transformer.configfiles.ConfigFile;
import com.zenvavio.transformer.dad.MessageDefinitionGroup;
import com.zenvavio.transformer.mom.MessageContentFactory;
import com.zenvavio.transformer.mom.ReadableMessageContent;
import com.zenvavio.transformer.mom.UnrecognizedMessageException;
import com.zenvavio.transformer.tbeans.MessageTypeIdentifier;

import java.nio.charset.CharacterCodingException;
import java.util.Map;

/** 
 * The super class for MessageTypeIdentifiers.
 * @see <code>MessageTypeIdentifier</code>
 */
public abstract class DefaultMessageTypeIdentifier extends MessageTypeIdentifier
{
	public final ConfigFile getMessageDef(MessageDefinitionGroup owner, Map properties, ReadableMessageContent content) throws UnrecognizedMessageException
   {
      // Subclasses move the position while reading, so it is saved here and restored, leaving the
      // caller's reading point where it was.
      int save = content.getPosition();
      ConfigFile md = doGetMessage(owner, content);
      content.setPosition(save);
	   return md;
   }


	public final ConfigFile getMessageDef(MessageDefinitionGroup owner, Map properties, String content) throws UnrecognizedMessageException
   {
		return doGetMessage(owner, MessageContentFactory.getDefaultRMC(owner, content));
   }


	public final ConfigFile getMessageDef(MessageDefinitionGroup owner, Map properties, byte[] content) throws UnrecognizedMessageException
   {
		try
      {
	      return doGetMessage(owner, MessageContentFactory.getDefaultRMC(owner, content));
      }
      catch (CharacterCodingException e)
      {
	      throw new UnrecognizedMessageException("Could not decode content", e);
      }
   }

	protected abstract ConfigFile doGetMessage (MessageDefinitionGroup owner, ReadableMessageContent content) throws UnrecognizedMessageException;

	
	static protected int movePastPosition(ReadableMessageContent rmc, char[] find) throws CharacterCodingException
	{
		int idx = rmc.indexOf(find);
		if (idx == -1)
			return idx;
		// Example: a three-character tag found at 10 leaves the position at 13, the first
		// character after the tag. On -1 the position is untouched.
		int posn = idx + find.length;
		rmc.setPosition(posn);
		return posn;
	}
}
