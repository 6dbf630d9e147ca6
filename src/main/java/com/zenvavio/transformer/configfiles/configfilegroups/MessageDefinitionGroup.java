/*
 * Definition group for messages that counts the entries in its named sub-folders, picks its base
 * group and checks names against reserved ones. The base group comes from the properties object's
 * template reference when that reference is valid. Otherwise it is the Global branch at the tree
 * root, and Global itself gets none. The two static helpers work on any group: one tests a group's
 * own name, and the other looks a candidate name up in the project's template and inbuilt folders
 * and builds an error message.
 */
package com.zenvavio.transformer.configfiles.configfilegroups;

import com.zenvavio.transformer.configfiles.ConfigFileGroup;
import com.zenvavio.transformer.configfiles.ConfigFileGroupDefinition;
import com.zenvavio.transformer.configfiles.GroupName;
import com.zenvavio.transformer.dad.smartreferences.MDGTemplateReference;
import com.zenvavio.transformer.util.NestedMapElement;

/**
 * Top level structure for Message Definitions. 
 *
 */
public class MessageDefinitionGroup extends DefinitionGroupConfigFileGroup
{
 
   public MessageDefinitionGroup(ConfigFileGroupDefinition definition)
   {
      super(definition);
   }

   public boolean hasMessages()
   {
      return memberCount(GroupName.MESSAGE_DEFINITIONS.toString()) > 0;
   }
   
   public boolean hasComponentTypes()
   {
      return memberCount(GroupName.COMPONENT_TYPES.toString()) > 0;
   }
   
   public boolean hasComponents()
   {
      return memberCount(GroupName.COMPONENTS.toString()) > 0;
   }
   
   /**
    * Counts the names in the named sub-branch. A missing branch gives 0, so the has* checks return
    * false rather than failing.
    */
   public int memberCount(String folderName)
   {
      ConfigFileGroup cfg = (ConfigFileGroup)getBranch(folderName);
      if (cfg == null)
      {
         return 0;
      }
      else
      {
         return cfg.getNames().length;
      }
   }
   
   protected ConfigFileGroup evaluateBaseGroupFromProperties()
   {
      com.zenvavio.transformer.dad.MessageDefinitionGroup dadMDG = (com.zenvavio.transformer.dad.MessageDefinitionGroup)getPropertiesObject();
      if (dadMDG != null)
      {
         MDGTemplateReference templateRef = dadMDG.getTemplateReference();
         // A template reference that is absent or invalid falls through to Global and is not
         // reported.
         if (templateRef != null && templateRef.isValid())
         {
            return templateRef.configFileGroupForName();
         }
      }
      // else {use global}
      ConfigFileGroup glob = (ConfigFileGroup)getRoot().getBranch(GroupName.GLOBAL.toString());
      // Global would otherwise become its own base group, so it gets null.
      if (this == glob)
      {
         return null;
      }
      else
      {
         return glob;
      }
   }


   public com.zenvavio.transformer.dad.MessageDefinitionGroup getDadMDG()
   {
      return (com.zenvavio.transformer.dad.MessageDefinitionGroup)getPropertiesObject();
   }
   
   /**
    * True when the group's relative name equals either reserved folder name; any other name gives
    * false.
    */
   public static boolean isAReservedName(ConfigFileGroup cfg)
   {
      return GroupName.MESSAGE_DEFINITION_GROUP_TEMPLATES.toString().equals(cfg.getRelativeName()) ||
               GroupName.INBUILT_MESSAGE_DEFINITION_GROUPS.toString().equals(cfg.getRelativeName());
   }
   
   /**
    * Check whether the name is reserved within the project.
    * 
    * @param name The name to be checked
    * @param projectGroup The ProjectGroup
    * @return An error message, or null if the name is not reserved
    */
   public static String getReservedNameError(String name, ConfigFileGroup projectGroup)
   {
      if (name == null)
      {
         return null;
      }
      else
      {
         StringBuilder sb = new StringBuilder();
         sb.append(name).append(" is a reserved name");
         // The Global name is rejected with no further text.
         if (GroupName.GLOBAL.toString().equals(name))
         {
            return sb.toString();
         }
         else
         {
            NestedMapElement nme;
            // Templates are checked before inbuilt groups, so a name present in both gets the
            // template message. Each message quotes the relative name of the entry that was found.
            nme = projectGroup
                  .getBranch(GroupName.MESSAGE_DEFINITION_GROUP_TEMPLATES).get(
                        name);
            if (nme != null)
            {
               sb.append(": There is an MDG Template named '").append(
                     nme.getRelativeName()).append("'.");
               return sb.toString();
            }
            nme = projectGroup.getBranch(
                  GroupName.INBUILT_MESSAGE_DEFINITION_GROUPS).get(name);
            if (nme != null)
            {
               sb.append(
                     ": There is an Inbuilt Message Definition Group named '")
                     .append(nme.getRelativeName()).append("'.");
               return sb.toString();
            }
            return null;
         }
      }
   }
}
