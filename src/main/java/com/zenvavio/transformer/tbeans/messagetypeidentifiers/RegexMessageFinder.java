/*
 * Runs a configured regular expression over the whole message and uses its first capturing group
 * as the definition name. validateConfiguration compiles the pattern only to check its syntax,
 * setProperties keeps it as text, and doGetMessage compiles it on each call. No match, or a
 * pattern without any capturing group, is reported as an unrecognized message.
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/** 
 * The RegexMessageFinder class obtains the Message Definition Name from the
 * field indicated by a regular expression pattern specified in the configuration.
 * The first capturing group of the first match in the whole message is taken
 * as the Message Definition name.
 */
public class RegexMessageFinder extends DefaultMessageTypeIdentifier
{
   // Property Names
   private static final String NAME_SELECTION_PATTERN = "SelectionPattern";
   
   private String _patternStr;
   
   public void validateConfiguration (ConfigObject owner, TBeanConfiguration configuration)
   {
      String patternStr = (String) configuration.getPropertyValue(NAME_SELECTION_PATTERN);
      if (patternStr == null)
         configuration.setPropertyUnusable(NAME_SELECTION_PATTERN, "not defined");
      else
         try
         {
            Pattern.compile(patternStr);
         }
         catch (PatternSyntaxException e)
         {
            // A syntax error marks the property unusable instead of throwing, so the bad pattern
            // is reported with the configuration.
            configuration.setPropertyUnusable(NAME_SELECTION_PATTERN, " is invalid");
         }
   }
   
   public void setProperties(ConfigObject owner, Map properties, TBeanConfiguration configuration)
   {
      super.setProperties(owner, properties, configuration);
      
      _patternStr = (String) properties.get(NAME_SELECTION_PATTERN);
   }

   protected final ConfigFile doGetMessage (MessageDefinitionGroup owner, ReadableMessageContent content) throws UnrecognizedMessageException
   {
      Pattern p = Pattern.compile(_patternStr);
      Matcher m;
      try
      {
         // The text from 0 to the limit is searched, regardless of the current position.
         m = p.matcher(content.peekString(0, content.getLimit()));
      }
      catch (CharacterCodingException e)
      {
         throw new UnrecognizedMessageException(e.getMessage());
      }
      
      // find accepts a match anywhere in the text, and the first one is used. Example: pattern
      // TYPE=(\w+) on 'id=7;TYPE=ORDER;' gives ORDER.
      if (! m.find())
         throw new UnrecognizedMessageException("Pattern did not match input record");
      // groupCount reflects the pattern, not the match, so this rejects patterns that have no
      // group at all.
      if (m.groupCount() == 0)
         throw new UnrecognizedMessageException("Pattern did not find a message type to extract");
      
      return getMessageDef(owner, m.group(1));
   }
}
