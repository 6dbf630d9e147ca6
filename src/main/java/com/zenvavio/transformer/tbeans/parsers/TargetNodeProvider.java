package com.zenvavio.transformer.tbeans.parsers;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.ComponentDefinition;
import com.zenvavio.transformer.dad.DadNode;
import com.zenvavio.transformer.dad.Property;
import com.zenvavio.transformer.dad.PropertyDefinition;
import com.zenvavio.transformer.dad.simpletypes.Path;
import com.zenvavio.transformer.mom.MomNode;
import com.zenvavio.transformer.mom.MomPath;

/**
 * Supports the definition of a 'target' value, i.e., a value relative to a MomNode, using a
 * Path, which is converted to a MomPath under the ancestral MomNode that definition is
 * applied to.
 */
public class TargetNodeProvider
   {

   private int _upLevels;
   private Path _path;

   /**
    * Counts how many DadNode levels lie between this config object and the root, so the path can
    * later be resolved from the matching ancestor MomNode. When CONTEXT_IS_ROOT is false the path
    * is resolved from the node itself.
    */
   public TargetNodeProvider(PropertyDefinition pdef, Path p, ConfigObject co)
      {
      _path = p;
      _upLevels = 0;
      boolean contextIsRoot = true;
      Property metaRootContextP = pdef
               .getMetaProperty("CONTEXT_IS_ROOT");
      if (metaRootContextP != null)
         contextIsRoot = (Boolean)metaRootContextP.getValue();
      if (contextIsRoot)
         {
         DadNode dn = ComponentDefinition.getDadNode(co);
         // The null check stops the climb if the root is never reached; the count then covers
         // every parent walked.
         while (dn != co.getRootObject() && dn != null)
            {
            _upLevels++;
            dn = dn.getParentDadNode();
            }
         }
      }

   public MomNode getTargetNode(MomNode beingParsed)
      {
      MomNode context = beingParsed;
      // Walks up the same number of levels; e.g. two levels below the root means two getParent
      // calls. Running out of parents gives null.
      for (int i = 0; i < _upLevels; i++)
         {
         if (context == null)
            return null;
         context = context.getParent();
         }
      MomPath mp = new MomPath(context, _path);
      return mp.getAddressee();
      }
   }
