/*
 * Identifies FIX messages by reading tagged values: tag 8 with its dots removed names the message
 * definition group, and tag 35 names the message type within it. When the group name begins with
 * FIXT, tag 1128 is read and mapped through the configured ApplVerId lookup table to the group
 * name. The name is matched, ignoring case, against _candidateGroupNames, that group is loaded
 * from the project, and the type is resolved inside it through getMessageDef. Tags are read in the
 * order 8, 35, 1128, and each read leaves the position just past its value's delimiter.
 */
package com.zenvavio.transformer.tbeans.messagetypeidentifiers;

import com.zenvavio.transformer.configfiles.ConfigFile;
import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.configfiles.GroupName;
import com.zenvavio.transformer.dad.LookupTable;
import com.zenvavio.transformer.dad.MessageDefinitionGroup;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.lookup.ILookupKeys;
import com.zenvavio.transformer.lookup.ILookupKeysAndValues;
import com.zenvavio.transformer.mom.ReadableMessageContent;
import com.zenvavio.transformer.mom.UnrecognizedMessageException;

import java.nio.charset.CharacterCodingException;
import java.util.Map;

/**
 * FIX (Financial Information Exchange) is a trade messaging protocol. This Transform Bean
 * determines the message definition group from tag 8 (BeginString, dots removed) and the
 * message type from tag 35. For FIXT messages the group is instead looked up from the
 * value of tag 1128 (ApplVerId). Because the tagging structure is a name-value pair
 * structure, we need to search for tags to get the corresponding values.
 */
public class Fix extends DefaultMessageTypeIdentifier
{
   private static final char[]   BEGIN_STRING_TAG     = "8=".toCharArray();
   private static final char[]   MESSAGE_TYPE_TAG     = "35=".toCharArray();
   private static final char[]   APPL_VERSION_ID_TAG  = "1128=".toCharArray();
   
   private static final String   NAME_APPLVERID       = "ApplVerId";
   private static final String   FIXT_PREFIX          = "FIXT";
   
   // Properties
   private LookupTable           _lt;
   
   @Override
   public void setProperties(ConfigObject owner, Map properties, TBeanConfiguration configuration)
   {
      super.setProperties(owner, properties, configuration);
      // Lookup table from ApplVerId codes to group names, used only for FIXT messages.
      _lt = (LookupTable) properties.get(NAME_APPLVERID);
   }

   protected final ConfigFile doGetMessage (MessageDefinitionGroup owner, ReadableMessageContent content) throws UnrecognizedMessageException
   {
      String mdgName = getMDGName(content);
      if (mdgName == null)
         throw new UnrecognizedMessageException("Failed to find field tag: 8");
      
      String typeValue = getTypeValue(content);
      if (typeValue == null)
         throw new UnrecognizedMessageException("Failed to find field tag: 35");
      
      if (mdgName.substring(0,4).equalsIgnoreCase(FIXT_PREFIX))
      {
         String applVerId = getApplVerIdCode(content);
         if (applVerId == null)
            throw new UnrecognizedMessageException("Failed to find field tag: 1128");
         ILookupKeys<Object> map = _lt.getLookup();
         // Only a table that also holds values can replace the name. Otherwise the name derived
         // from tag 8 is kept.
         if (map instanceof ILookupKeysAndValues)
            mdgName = (String) ((ILookupKeysAndValues) map).getValue(applVerId);
         if (mdgName == null)
            throw new UnrecognizedMessageException("Lookup ApplVerId " + applVerId + " - entry not found");
      }
      
      String groupName = null;
      // Stops at the first case-insensitive match and takes the candidate's own spelling as the
      // group name.
      for (int x=0; groupName == null && x<_candidateGroupNames.length; x++)
         if (mdgName.equalsIgnoreCase(_candidateGroupNames[x]))
            groupName = _candidateGroupNames[x];
      
      ConfigFile cf = owner.getProject().getConfigFile(GroupName.MESSAGE_DEFINITION_GROUPS.toString(), groupName);
      if (cf == null)
         throw new UnrecognizedMessageException("No MessageDefinitionGroup " + groupName + " exists");
      // The group file is opened just long enough to fetch its MessageDefinitionGroup object, then
      // closed before the type lookup.
      cf.openWithoutListening(this);
      MessageDefinitionGroup mdg = (MessageDefinitionGroup) cf.getObject();
      cf.closeWithoutListening(this);
      ConfigFile md;
      try
      {
         md = getMessageDef(mdg, typeValue);
      }
      catch (UnrecognizedMessageException ignore)
      {
         md = null;
      }
      
      if (md == null)
         throw new UnrecognizedMessageException("No MessageDefinition of Type '" + typeValue + "' in MDG " + groupName);
      return md;      
   }

   private String getMDGName (ReadableMessageContent content) throws UnrecognizedMessageException
   {
      String value = getTaggedValue (content, BEGIN_STRING_TAG);
      if (value == null)
         return null;
      StringBuilder mdgName = new StringBuilder(value);
      int idx = 0;
      // No increment is needed, because after a dot is deleted the next character moves into idx.
      // Example: FIX.4.4 becomes FIX44 and FIXT.1.1 becomes FIXT11.
      while ((idx = mdgName.indexOf(".", idx)) >= 0)
         mdgName.deleteCharAt(idx);
      return mdgName.toString();
   }
   
   private String getTypeValue (ReadableMessageContent content) throws UnrecognizedMessageException
   {
      return getTaggedValue (content, MESSAGE_TYPE_TAG);
   }
      
   private String getApplVerIdCode (ReadableMessageContent content) throws UnrecognizedMessageException
   {
      return getTaggedValue (content, APPL_VERSION_ID_TAG);
   }

   private String getTaggedValue (ReadableMessageContent content, char[] tag) throws UnrecognizedMessageException
   {
      try
      {
         int start = movePastPosition (content, tag);
         if (start < 0)
            return null;
         // FIX fields end with the SOH character, value 1. Example: for 35=D followed by SOH,
         // start is just past the '=', end is at the SOH, and D is read.
         int end = content.indexOf((char) 1);
         String value = content.readString (end - start);
         // Steps over the SOH so the position rests past this field.
         content.skipChars(1);
         return value;
      }
      catch (CharacterCodingException e)
      {
         throw new UnrecognizedMessageException("Character Coding", e.getCause());
      }
   }
}
