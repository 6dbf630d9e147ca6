/*
 * Definition group for rules whose base group is the Global branch under the tree root. It is
 * fetched through the getBranch overload that takes the GroupName constant rather than its string.
 */
package com.zenvavio.transformer.configfiles.configfilegroups;

import com.zenvavio.transformer.configfiles.ConfigFileGroup;
import com.zenvavio.transformer.configfiles.ConfigFileGroupDefinition;
import com.zenvavio.transformer.configfiles.GroupName;

/**
 * Top level structure for Rule Definitions. 
 *
 */
public class RuleDefinitionGroup extends DefinitionGroupConfigFileGroup
{
 
   public RuleDefinitionGroup(ConfigFileGroupDefinition definition)
   {
      super(definition);
   }
   
   protected ConfigFileGroup evaluateBaseGroupFromProperties()
   {
      return (ConfigFileGroup)getRoot().getBranch(GroupName.GLOBAL);
   }


}
