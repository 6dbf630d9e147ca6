/*
 * Definition group whose base group is the Global branch under the tree root. That branch is
 * looked up by name each time the superclass asks, and any properties are ignored.
 */
package com.zenvavio.transformer.configfiles.configfilegroups;

import com.zenvavio.transformer.configfiles.ConfigFileGroup;
import com.zenvavio.transformer.configfiles.ConfigFileGroupDefinition;
import com.zenvavio.transformer.configfiles.GroupName;

/**
 * Top level structure for Mapping Definitions. 
 *
 */
public class MappingDefinitionGroup extends DefinitionGroupConfigFileGroup
{
 
   public MappingDefinitionGroup(ConfigFileGroupDefinition definition)
   {
      super(definition);
   }
   
   protected ConfigFileGroup evaluateBaseGroupFromProperties()
   {
      return (ConfigFileGroup)getRoot().getBranch(GroupName.GLOBAL.toString());
   }


}
