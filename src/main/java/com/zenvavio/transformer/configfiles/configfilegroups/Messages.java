/*
 * Message-definition group that finds its config files by message ID or by root element through
 * the cached lookup it inherits. Each kind of key is built by its own producer.
 */
package com.zenvavio.transformer.configfiles.configfilegroups;

import com.zenvavio.transformer.configfiles.ConfigFile;
import com.zenvavio.transformer.configfiles.ConfigFileGroupDefinition;
import com.zenvavio.transformer.dad.MessageDefinition;
import com.zenvavio.transformer.util.CompositeKey;

public class Messages extends TopLevelDadNodes
{
   public Messages(ConfigFileGroupDefinition definition)
   {
      super(definition);
   }
   
   public ConfigFile getMsgDefForId(String id)
   {
      return getConfigFile(MESSAGE_ID_CACHER, id);
   }

   public MessageDefinition getDadNode()
   {
      return (MessageDefinition)getPropertiesObject();
   }
   
   @Override
   public ConfigFile getConfigFile(String nsURI, String rootElementName)
   {
      // The key order is local name, then namespace, matching getCacheKeyForQName. So a lookup for
      // root "order" in namespace N finds the file cached under CompositeKey("order", N).
      return getConfigFile(ROOT_ELEMENT_CACHER, new CompositeKey(rootElementName, nsURI));
   }
   
   public static final CacheKeyProducer MESSAGE_ID_CACHER = new CacheKeyProducer()
   {
      @Override
      public String getCacheKey(ConfigFile cf)
      {
         MessageDefinition md = (MessageDefinition)cf.getObject();
         return md == null ? null : md.getMessageID();
      }         
   };
   
   public static final CacheKeyProducer ROOT_ELEMENT_CACHER = new QNameCacheKeyProducer()
   {
      @Override
      public CompositeKey getCacheKey(ConfigFile cf)
      {
         MessageDefinition md = (MessageDefinition)cf.getObject();
         if (md != null)
         {
            // References are instantiated first, while the file is open, and only then is the
            // effective root element name read.
            md.instantiateAllReferences();
         }
         return md == null ? null : getCacheKeyForQName(md.getNamespaceURI(), md.getEffectiveRootElementName());
      }         
   };

}
