/*
 * Parses a component of a tagged separated group that accepts any tag not claimed by a known
 * tagged parser. When properties are set, it builds the list of known tags. The list holds the
 * tags below the nearest enclosing tagged group, plus the tags of each outer tagged group whose
 * TagPrefix and TagSuffix match that nearest group's. At parse time the tag is read from the
 * message. A non-empty tag that is not in the list is parsed as this component; otherwise ABSENT
 * is returned. Since parse reads the list, setProperties must run before parse.
 */
package com.zenvavio.transformer.tbeans.separated;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.configfiles.ConfigObjectRecursion;
import com.zenvavio.transformer.dad.ComponentDefinition;
import com.zenvavio.transformer.dad.DadNode;
import com.zenvavio.transformer.dad.DadNodeUtils;
import com.zenvavio.transformer.dad.DefaultParser;
import com.zenvavio.transformer.dad.FormatSpecifications;
import com.zenvavio.transformer.dad.ParserInfo;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.dad.simpletypes.Compositor;
import com.zenvavio.transformer.mom.MomNode;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.ReadableMessageContent;
import com.zenvavio.transformer.mom.SimpleNode;
import com.zenvavio.transformer.mom.WritableMessageContent;
import com.zenvavio.transformer.mom.WriteMessageContentException;
import com.zenvavio.transformer.tbeans.TBean;

import java.nio.charset.CharacterCodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class UndefinedTagParser extends TaggedSeparatedComponentParser
{
   /**
    * Tags claimed by tagged parsers in the enclosing tagged groups; filled in setProperties and
    * searched on every parse, so duplicates are harmless.
    */
   private List<String> _ancestorAndSiblingTags;
   
   public int instancePattern() {
      return CONTEXT_SPECIFIC;
   }
	
   public void validateConfiguration(ConfigObject owner, TBeanConfiguration configuration)
   {
      // Placement is checked only when core validation passes. The check looks at the parent node,
      // not this one: a parent with no compositor passes, and any compositor other than ALL makes
      // the reference unusable.
      if (coreComponentValidation(owner, configuration))
      {
         DadNode dn = ComponentDefinition.getDadNode(owner);
         if (dn != null)
         {
            dn = dn.getParentDadNode();
            if (dn != null)
            {
               Compositor compositor = DadNodeUtils.dgetCompositor(dn);
               if (compositor != null && compositor.asInt() != Compositor.ALL)
                  configuration.setReferenceUnusable("Parser MUST be part of an ALL");
            }
         }
      }
   }
   
   public void setProperties(ConfigObject owner, Map properties, TBeanConfiguration configuration)
   {
        super.setProperties(owner, properties, configuration);
        DadNode dn = ComponentDefinition.getDadNode(owner);
        // The tag list is built once here, so parse only needs a list lookup.
        _ancestorAndSiblingTags = buildAncestorAndSiblingTags(dn);
   }
      
   public short parse(DadNode owner, Map properties, MomNode newNode, ReadableMessageContent messageContent, boolean isOnlyValidPossibility) throws MomNodeException, CharacterCodingException
   {
       SeparatedParseState state = SeparatedGroupParser.getEffectiveParseState(newNode, this);
       GroupOfTaggedProcessor processor = state.getTaggedProcessor();
       // An empty tag is never treated as undefined. For example, with known tags A and B, tag C
       // is parsed here, while tag A or an empty tag gives ABSENT.
       String tag = processor.extractTag(messageContent);
       // Only an unknown, non-empty tag is parsed here; otherwise report no match
       if (tag.length() != 0 && !_ancestorAndSiblingTags.contains(tag))
         return parseComponent(owner, state, processor, newNode, messageContent, isOnlyValidPossibility);
       return ABSENT;
  }
      
   public void format(DadNode owner, Map properties, SimpleNode node, WritableMessageContent messageContent)
       throws WriteMessageContentException
   {
       // Accept default behaviour 
   }

   /**
    * The nearest tagged group's tags are always taken. Each outer group then adds its tags only if
    * its TagPrefix and TagSuffix equal those of the nearest group, which is originalAncestor, not
    * the previous level.
    */
   private List<String> buildAncestorAndSiblingTags(DadNode owner)
   {
      DadNode originalAncestor = findContainingGroupNode(owner);
      // Construct the list of tags that we know where this parser is defined
      if (originalAncestor == null)
        // No group ancestor, means that all tags are unknown
        return new ArrayList<String>();
      List<String> list = getChildTags(originalAncestor);
      // Now continue, by recursing back up the ancestor chain
      DadNode ancestor = findContainingGroupNode(originalAncestor);
      while (ancestor != null)
      {
         // A prefix or suffix mismatch gives null and skips only this level; the walk still goes
         // on to outer groups.
         List<String> add = getChildTags(ancestor, originalAncestor);
         if (add != null)
            Collections.addAll(list, add.toArray(new String[add.size()]));
         ancestor = findContainingGroupNode(ancestor);
      }
      return list;
   }

   /**
    * Walks up the parents and returns the first whose own parser is a GroupOfTaggedParser. If none
    * is found, the topmost node counts as the group only when it has no parser of its own and the
    * starting node's group has a GroupOfTaggedParser as its effective default parser. A node with
    * no parent gives null.
    */
   private DadNode findContainingGroupNode(DadNode node)
   {
      DadNode parent = node.getParentDadNode();
      if (parent == null)
         return null;
      DadNode group = null;
      while (parent != null)
      {
         group = parent;
         if (definedParser(group) instanceof GroupOfTaggedParser)
            return group;
         parent = group.getParentDadNode();
      }
      // Reached the top of the tree
      if (definedParser(group) != null)
         // top level component has its own parser, so there is no group ancestor
         return null;
      // Else if we have a top-level GroupOfTagged default parser at the top, then we have an ancestor
      DefaultParser dp = node.getDefiningGroup().dgetEffectiveDefaultParserMessage();
      return dp != null && dp.dgetParser() instanceof GroupOfTaggedParser ? group : null;
   }
      
   private List<String> getChildTags(DadNode group)
   {
      // The recursion starts at the group itself and gathers the tags of the first tagged parsers
      // on each branch beneath it.
      XRecursion r = new XRecursion();
      r.recurse((ConfigObject)group);
      return r.getList();
   }

   private List<String> getChildTags(DadNode group, DadNode original)
   {
      // To include these tags, we must have the same tag prefix and suffix at this level
      // Start by extracting the TagPrefix and TagSuffix on the original entity
      Map originalMap = getProcessorProperties(original);
      Map groupMap = getProcessorProperties(group);
      return tagPropertiesMatch(originalMap, groupMap)
           ? getChildTags(group) : null;
   }

   /**
    * Uses the node's own properties when it names a parser. Otherwise it uses the properties of
    * its group's effective default parser, and it throws IllegalStateException when there is none.
    */
   private Map getProcessorProperties(DadNode node)
   {
      FormatSpecifications fs = node.dgetFormatSpecifications();
      ParserInfo pi = fs.dgetParserInfo();
      if (pi != null)
         return fs.dgetPropertiesMap();
      DefaultParser dp = node.getDefiningGroup().dgetEffectiveDefaultParserMessage();
      if (dp == null)
         throw new IllegalStateException("Default parser is not available");
      return dp.dgetPropertiesMap();
   }               

   private boolean tagPropertiesMatch(Map original, Map map)
   {
      return matchProperty(original.get("TagPrefix"), map.get("TagPrefix"))
        && matchProperty(original.get("TagSuffix"), map.get("TagSuffix"));
   }
   
   private boolean matchProperty(Object original, Object found)
   {
      // Two nulls match; otherwise equals decides, so null against "" is a mismatch.
      return found == null ? original == null : found.equals(original);
   }
   
   private TBean definedParser(DadNode dn)
   {
     ParserInfo pi = dn.dgetFormatSpecifications().dgetParserInfo();
     // Null means no parser is set on this node itself.
     return pi == null ? null : pi.dgetInstance();
   }
       
   /**
    * Collects the Tag property of each node whose parser is a tagged separated component or group.
    * Returning false prunes below that node, so tags nested inside an inner tagged group are not
    * collected. Nodes with other parsers, or none, return true and the search goes on into their
    * children.
    */
   private class XRecursion extends ConfigObjectRecursion
   {
      private List<String> _list = new ArrayList<String>();
   
      public boolean preCallback(ConfigObject origin, ConfigObject branch)
      {
         if (branch instanceof DadNode)
         {
            DadNode dn = (DadNode)branch;
            FormatSpecifications fs = dn.dgetFormatSpecifications();
            ParserInfo pi = fs.dgetParserInfo();
            if (pi != null)
            {
               TBean inst = pi.dgetInstance();
               if (inst instanceof TaggedSeparatedComponentParser || inst instanceof TaggedSeparatedGroupParser)
               {
                  // A tagged node without a Tag property adds nothing but still stops the descent.
                  String tag = (String)fs.dgetPropertiesMap().get("Tag");
                  if (tag != null)
                     _list.add(tag);
                  // No point carrying on searching down this branch
                  return false;
               }
            }
         }
         return true;
      }
      
      public List<String> getList()
      {
         return _list;
      }
   }
}
