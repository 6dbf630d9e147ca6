package com.zenvavio.transformer.configfiles.configfilegroups;

import com.zenvavio.transformer.configfiles.ConfigFile;
import com.zenvavio.transformer.configfiles.ConfigFileGroup;
import com.zenvavio.transformer.configfiles.ConfigFileGroupDefinition;
import com.zenvavio.transformer.configfiles.ConfigType;
import com.zenvavio.transformer.configfiles.GroupName;
import com.zenvavio.transformer.dad.DefinitionGroup;
import com.zenvavio.transformer.dad.NamedActionSet;
import com.zenvavio.transformer.dad.PublisherInfo;
import com.zenvavio.transformer.dad.smartreferences.DefinitionGroupReference;
import com.zenvavio.transformer.tbeans.publishers.Publisher;
import com.zenvavio.transformer.util.NestedMap;
import com.zenvavio.transformer.util.NestedMapElement;

import java.util.HashMap;
import java.util.Map;

/**
 * A not very intuitively named class to contain a group of Publishers.
 * 
 * The root node for the Publishers is a Group because a number of Publisher Definition properties
 * files can be included in this group.
 * 
 */
public class Publishers extends ConfigFileGroup
{

   /**
    * Marker value; nothing in these classes reads it.
    */
   public static final Object NOT_PUBLISHABLE = "NOT_PUBLISHABLE";
   
   /**
    * Per-type cache of canPublish results; a cached entry is never cleared in this class.
    */
   private Map<ConfigType, Boolean> _publishersMap = new HashMap<ConfigType, Boolean>();
   
   public Publishers(ConfigFileGroupDefinition definition)
   {
      super(definition);
   }

   /**
    * Check if we can publish an asset of the type indicated in the provided ConfigType.
    * If no ConfigType is provided return false.
    */
   public boolean canPublish(ConfigType ct)
   {
      // Stops at the first publisher that accepts the type; the answer, true or false, is then
      // cached.
      if (ct == null)
      {
         return false;
      }
      else if (_publishersMap.containsKey(ct))
      {
         return _publishersMap.get(ct).booleanValue();
      }
      
      boolean publishable = false;

      String[] names = getNames();
      
      for (String name:names)
      {
         ConfigFile cf = configFileForName(name);
         // Opened without a listener only for this check and closed again before the next file.
         cf.openWithoutListening(this);
         
         PublisherInfo pubInfo = (PublisherInfo)cf.getObject();
         if (pubInfo == null)
         {
            publishable = false;
         }
         else
         {
            Publisher pub = (Publisher)pubInfo.dgetInstance();
            publishable = canGetXmlProducer(ct) && pub != null && pub.canPublish(ct, name, getProject());
         }
         cf.closeWithoutListening(this);
         if (publishable)
         {
            break;
         }
      }
      _publishersMap.put(ct, publishable);
      return publishable;
   }
   
   /**
    * Find the Publishers of a particular NestedMapElement.
    * Use the Publishers of the nearest enclosing Definition Group,
    * else those of the Global group of the Project.
    */
   public static Publishers getPublishers(NestedMapElement nme)
   {
      // For a file, its parent group is used; anything not in a group gets null.
      ConfigFileGroup cfg = null;
      if (nme instanceof ConfigFileGroup)
      {
         cfg = (ConfigFileGroup)nme;
      }
      else if (nme.getParent() instanceof ConfigFileGroup)
      {
         cfg = (ConfigFileGroup)nme.getParent();
      }
      if (cfg == null)
      {
         return null;
         
      }
      NestedMap map = cfg.getRoot();
      if (map instanceof ProjectGroup)
      {
         ProjectGroup pg = (ProjectGroup)map;
         ConfigFileGroup cfgForDefinitionGroup = null;
         // Walks up from the group to the nearest enclosing definition group, resolving it through
         // its qualified name.
         for(;cfg != null && cfgForDefinitionGroup == null;cfg = (ConfigFileGroup)cfg.getParent())
         {
            ConfigFileGroupDefinition.Role role = cfg.getDefinition().getRole();
            if (role.getRoleType() == ConfigFileGroupDefinition.RoleType.DEFINITION_NAME &&
                     DefinitionGroup.class.isAssignableFrom(role.getDefinitionClass()))
            {
                  String qualifiedName = DefinitionGroupReference.getQualifiedName(cfg);
                  cfgForDefinitionGroup = DefinitionGroupReference.configFileGroupForName(pg, qualifiedName);
                  break;
            }
         }
         // No enclosing definition group, so the project's Global group supplies the publishers.
         if (cfgForDefinitionGroup == null)
         {
            cfgForDefinitionGroup = 
               (ConfigFileGroup)pg.get(GroupName.GLOBAL.toString());
         }
         // Assumes Functions, Publishing and Publishers branches exist under the chosen group.
         return (Publishers)
		   cfgForDefinitionGroup.getBranch(GroupName.FUNCTIONS.toString())
		      .getBranch(GroupName.PUBLISHING.toString())
		      .getBranch(GroupName.PUBLISHERS.toString());
      }
      else
      {
         return null;
      }
   }
   
   /**
    * Check whether at least one of the components of this group are publishable.
    * So a file group that contains a Mapping Definition that is publishable
    * is also publishable.
    * 
    * @param cfg The group to be checked
    */
   public boolean isGroupPublishable(ConfigFileGroup cfg)
   {
      if (cfg == null)
      {
         return false;
      }
      ConfigFileGroupDefinition cfgd = cfg.getDefinition();
      // A group that needs a properties file but has a missing or invalid one is never
      // publishable.
      if (cfgd.getConfigTypeForPropertiesFile() != null && 
            (cfg.getPropertiesFile() == null || !cfg.getPropertiesFile().isValid()))
      {
         return false;
      }
      
      if (canPublish(cfgd.getConfigTypeForUserFiles()))
      {
         return true;
      }
      else
      {
         // Any publishable nested group makes this group publishable; the search is depth first.
         for (int i = cfg.size() - 1;i >= 0;i--)
         {
            NestedMapElement child = cfg.get(i);
            if (child instanceof ConfigFileGroup)
            {
               if (isGroupPublishable((ConfigFileGroup)child))
               {
                  return true;
               }
            }
         }
         return false;
      }
   }
   
   /**
    * Only config types whose class is a NamedActionSet can produce XML for publishing.
    */
   public static boolean canGetXmlProducer(ConfigType configType)
   {
      return NamedActionSet.class.isAssignableFrom(configType.getConfigClass());
   }

}
