/*
 * Listens for project file and group events and discards the rule set's built run time whenever
 * the change could affect config-object content. Every handler except fileChanging passes the
 * affected element to considerUnbuilding. That method ignores config files whose type is absent or
 * is not a config-object class, user-named-file groups with no config type, and any other kind of
 * element. Anything else triggers ruleSet.unbuildRunTime().
 */
package com.zenvavio.transformer.dad;

import com.zenvavio.transformer.configfiles.ConfigFile;
import com.zenvavio.transformer.configfiles.ConfigFileGroup;
import com.zenvavio.transformer.configfiles.ConfigFileGroupDefinition;
import com.zenvavio.transformer.configfiles.FileChangedEvent;
import com.zenvavio.transformer.configfiles.FileChangingEvent;
import com.zenvavio.transformer.configfiles.ProjectListener;
import com.zenvavio.transformer.util.NestedMap;
import com.zenvavio.transformer.util.NestedMapElement;

import java.util.List;

class RuleSetProjectListener implements ProjectListener
{
   private final RuleSet ruleSet;

   public RuleSetProjectListener(RuleSet ruleSet)
   {
      this.ruleSet = ruleSet;
   }
   
   @Override
   public void fileChanging(FileChangingEvent event) {}

   @Override
   public void fileChanged(FileChangedEvent event)
   {
      considerUnbuilding(event.sourceConfigFile());
   }

   @Override
   public void fileDiscardUnsaved(ConfigFile source)
   {
      considerUnbuilding(source);
   }

   @Override
   public void projectGroupChanged(NestedMapElement[] path)
   {
      // The last element of the path is the group that changed. An empty path is ignored rather
      // than indexed.
      if (path.length > 0)
      {
         NestedMapElement element = path[path.length - 1];
         considerUnbuilding(element);
      }
   }

   @Override
   public void projectGroupInsertion(List<NestedMap> path, NestedMapElement element)
   {
      considerUnbuilding(element);
   }

   @Override
   public void projectGroupRemoval(List<NestedMap> path, NestedMapElement element)
   {
      considerUnbuilding(element);
   }
   
   /**
    * Filters by element kind so the run time is discarded only for content that can hold config
    * objects. Returning early from a branch skips unbuildRunTime; falling out of either the
    * ConfigFile or the ConfigFileGroup branch reaches it.
    */
   private void considerUnbuilding(NestedMapElement nme)
   {
      if (nme instanceof ConfigFile)
      {
         ConfigFile cf = (ConfigFile) nme;
         if (cf.getType() == null || cf.getType().isTypeClassAConfigObject() == false)
         {
            return;
         }
      }
      else if (nme instanceof ConfigFileGroup)
      {
         ConfigFileGroup cfg = (ConfigFileGroup) nme;
         ConfigFileGroupDefinition cfgDefinition = cfg.getDefinition();
         // A group of user-named files with no config type for those files cannot hold config
         // objects, so it is skipped. Groups with any other files option always unbuild.
         if (cfgDefinition.getFilesOption() == ConfigFileGroupDefinition.Files.USER_NAMED_FILES && cfgDefinition.getConfigTypeForUserFiles() == null)
         {
            return;
         }
      }
      else
      {
         return;
      }
      ruleSet.unbuildRunTime();
   }
}
