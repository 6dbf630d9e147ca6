/*
 * Builds, for one complex-content node, name-keyed tables of the nodes that can appear beneath it
 * in a DOM, and answers name queries against them. build walks a ComplexContentInterface once.
 * Elements, simple content and text go to the child map, attributes to the attribute map and
 * wildcards to their own holders. Every other kind goes to the invisible map and is recursed into,
 * so its descendants land in the same tables with their ancestor chain recorded. A table value
 * holds one DomChildOrAttribute or a LazyList of several, and lookups return null, one entry or
 * such a list.
 */
package com.zenvavio.transformer.dad;

import com.zenvavio.transformer.configfiles.TransformerEnv;
import com.zenvavio.transformer.dad.simpletypes.Compositor;
import com.zenvavio.transformer.dad.simpletypes.Name;
import com.zenvavio.transformer.dad.simpletypes.SchemaEquivalent;
import com.zenvavio.transformer.util.LazyList;

import java.util.HashMap;
import java.util.Map;

class DomChildren {
   //This represents the interesting dadnodes below this one, mapped by dom name
   HashMap<String, Object>               _domChildMap;
   /**
    * Keyed by the resolver's node key; attributes with a default value are also collected in
    * _defaultableAttributes.
    */
   HashMap<String, Object>               _domAttributes;
   HashMap<String, Object>               _domInvisible;
   /**
    * Wildcard holders are not keyed by name; name lookups that miss the maps fall back to them.
    */
   Object                                _wildcards;
   Object                                _attributeWildcard;
   Object                                _defaultableAttributes;
   /**
    * Set once some element is registered under its XML name as well as its resolver key.
    */
   boolean                               _overriddenElementNames;
   private NameResolver                  _nameResolver;

   DomChildren() {
      _nameResolver  = new NameResolver();
   }

   /**
    * Lets a caller supply a resolver with its own keying and matching rules.
    */
   DomChildren(NameResolver resolver) {
      _nameResolver = resolver;
   }

   void build(DomChildOrAttribute parent, ComplexContentInterface cci) {
      if (cci == null)
         return;
      // With the default limit of 20, recorded entries carry at most 20 invisible ancestors;
      // building under a parent that already has that many adds nothing.
      if (parent != null && parent.invisibleAncestors != null &&
          parent.invisibleAncestors.length >=  INVISIBLE_ANCESTOR_LIMIT)
         return;

      int childCount = cci.dgetChildCount();
      boolean canBeFirst = true; // whether the current child may still be the first one present
      for (int i=0; i<childCount; i++) {
         DadNode child = cci.dgetChild(i);

         if (child.getMaxOccurs().getValue() == 0)
            continue;  // We will never find anything beneath this child.

         int childTse = child.getSchemaEquivalentAsInt();
         String nodeName = _nameResolver.getKeyForNode(child);
         DomChildOrAttribute dc = new DomChildOrAttribute();
         dc.dadNode = child;
         // The position within cci, so children skipped for maxOccurs 0 still count.
         dc.childIndex = i;
         // Taken before this child updates the flag, so it reflects only earlier siblings.
         dc.canBeFirst = canBeFirst;

         if (parent != null) {
            // The child's four ancestor arrays are the parent's with the parent appended; a parent
            // with no invisible ancestors starts chains of length one.
            if (parent.invisibleAncestors == null) {
               dc.invisibleAncestors = new DadNode[] { parent.dadNode };
               dc.ancestorIndex = new int[] { parent.childIndex };
               dc.ancestorCanBeFirst = new boolean[] {parent.canBeFirst};
               dc.ancestorIsParticle = new boolean[] {parent.isParticle};
            } else {
               // Example: a parent with two invisible ancestors yields arrays of length three, the
               // first two slots copied from the parent and the last holding the parent's node,
               // index, canBeFirst and isParticle.
               dc.invisibleAncestors = new DadNode[parent.invisibleAncestors.length+1];
               System.arraycopy(parent.invisibleAncestors, 0, dc.invisibleAncestors, 0, parent.invisibleAncestors.length);
               dc.invisibleAncestors[parent.invisibleAncestors.length] = parent.dadNode;

               dc.ancestorIndex = new int[dc.invisibleAncestors.length];
               System.arraycopy(parent.ancestorIndex, 0, dc.ancestorIndex, 0, parent.invisibleAncestors.length);
               dc.ancestorIndex[parent.ancestorIndex.length] = parent.childIndex;

               dc.ancestorCanBeFirst = new boolean[dc.invisibleAncestors.length];
               System.arraycopy(parent.ancestorCanBeFirst, 0, dc.ancestorCanBeFirst, 0, parent.invisibleAncestors.length);
               dc.ancestorCanBeFirst[parent.ancestorCanBeFirst.length] = parent.canBeFirst;

               dc.ancestorIsParticle = new boolean[dc.invisibleAncestors.length];
               System.arraycopy(parent.ancestorIsParticle, 0, dc.ancestorIsParticle, 0, parent.invisibleAncestors.length);
               dc.ancestorIsParticle[parent.ancestorIsParticle.length] = parent.isParticle;
            }
         }

         // Set before dispatch, so the flag is already in place when dc is copied into
         // descendants' ancestorIsParticle during the recursion below.
         switch (childTse) {
            case SchemaEquivalent.ELEMENT:
            case SchemaEquivalent.GROUP:
            case SchemaEquivalent.UNNAMED_MODELGROUP:
            case SchemaEquivalent.REPEATING_PARTICLE:
            case SchemaEquivalent.DUPLICATE_SIBLING:
            case SchemaEquivalent.WILDCARD:
               dc.isParticle = true;
         }

         switch (childTse) {
            case SchemaEquivalent.ELEMENT:
            case SchemaEquivalent.SIMPLE_CONTENT:
            case SchemaEquivalent.TEXT:
               if (_domChildMap == null) {
                  _domChildMap = new HashMap<>();
               }
               updateMap(_domChildMap, nodeName, dc);
               // When the XML name differs from the resolver key, the element is stored under both
               // so either key finds it.
               if (_nameResolver.registerOverriddenElementNames() && !nodeName.equals(child.getXMLName())) {
                  _overriddenElementNames = true;
                  updateMap(_domChildMap, child.getXMLName(), dc);
               }
               break;

            case SchemaEquivalent.ATTRIBUTE:
               if (_domAttributes == null) {
                  _domAttributes = new HashMap<>();
               }
               updateMap(_domAttributes, nodeName, dc);
               if (child.getDefaultValue() != null)
                  _defaultableAttributes = LazyList.add(_defaultableAttributes, dc);
               break;

            case SchemaEquivalent.WILDCARD:
               _wildcards = updateCandidate(_wildcards, dc);
               break;

            case SchemaEquivalent.ATTRIBUTE_WILDCARD:
               _attributeWildcard = updateCandidate(_attributeWildcard, dc);
               break;

            default:
               if (_domInvisible == null) {
                  _domInvisible = new HashMap<>();
               }
               updateMap(_domInvisible, nodeName, dc);
               // dc becomes the parent, so descendants go into these same tables with this node
               // appended to their chain.
               build(dc, child.dgetComplexContent(DadNode.RUNTIME_TREE));
               break;

         }
         // A required, non-emptiable child means the following children cannot come first
         if ((canBeFirst) && (cci.dgetCompositor().asInt() == Compositor.SEQUENCE))
            switch (childTse) {
               case SchemaEquivalent.ATTRIBUTE:
               case SchemaEquivalent.SIMPLE_CONTENT:
               case SchemaEquivalent.ATTRIBUTE_GROUP:
               case SchemaEquivalent.ATTRIBUTE_WILDCARD:
               case SchemaEquivalent.TEXT:
               case SchemaEquivalent.BASE_CONTENT:
               case SchemaEquivalent.EXTENSION_CONTENT:
                  break;
               default:
                  // Example: in a sequence of optional a, required b, then c, a and b are recorded
                  // as canBeFirst and c is not. Under other compositors the flag stays true.
                  if (child.getMinOccurs().getValue() > 0 && !child.isEmptiable()) {
                     canBeFirst = false;
                  }
            }
      }
   }

   /**
    * This returns either:<br>
    *    null : if the transform name is not recognised<br>
    *    DomChildOrAttribute if only that matches<br>
    *    a lazy list of matching DomChildOrAttributes otherwise<br>
    * @param transformerName
    * @return
    */
   Object getDomChildren(String transformerName) {
      // Looks up by local name, then keeps entries whose full name matches; on a miss the
      // wildcards are filtered by the same test.
      Object dc = getDomChildOrAttribute(transformerName, _domChildMap);
      if (dc == null && _wildcards != null) {
         return checkTransformerName( transformerName, _wildcards );
      }
      else return dc;
   }

   /**
    * This returns either:<br>
    *    a DomChildOrAttribute if only one dadnode matches<br>
    *    a lazy list of matching DomChildOrAttributes otherwise<br>
    *    the wildcards (possibly null) if nothing matches<br>
    * @param namespaceURI
    * @param localName
    * @param parentsNamespaceURI
    * @return
    */
   Object getDomChildren(String namespaceURI, String localName, String parentsNamespaceURI) {
      // Unlike the lookup by transformer name, a miss returns the wildcard holder unfiltered,
      // possibly null.
      Object dc = getDomChildOrAttribute(namespaceURI, localName, parentsNamespaceURI, _domChildMap, _overriddenElementNames);
      if (dc == null)
         return _wildcards;
      else return dc;
   }

   public Object getDomAttribute(String transformerName) {
      Object dc = getDomChildOrAttribute(transformerName, _domAttributes);
      if (dc == null && _attributeWildcard != null) {
         return checkTransformerName( transformerName, _attributeWildcard );
      }
      else return dc;
   }

   public Object getDomAttribute(String namespaceURI, String localName, String parentsNamespaceURI) {
      // Attributes are stored under one key only, so the XML local name check is off.
      Object dc = getDomChildOrAttribute(namespaceURI, localName, parentsNamespaceURI, _domAttributes,false);
      if (dc == null)
         return _attributeWildcard;
      else return dc;
   }

   public Object getDomInvisible(String transformerName) {
      // Invisible nodes have no wildcard fallback.
      return getDomChildOrAttribute(transformerName, _domInvisible);
   }

   Object getDomChildOrAttribute( String transformerName, HashMap map ) {
      if ( map == null )
         return null;  // Just in case.

      // Different names with the same local name share a bucket; checkTransformerName narrows it
      // by full name.
      String name = _nameResolver.getKeyForName(transformerName);
      return checkTransformerName( transformerName, map.get( name ) );
   }

   Object checkTransformerName( String transformerName, Object candidates ) {
      // Keeps each candidate the resolver accepts for the name; the result stays null when none
      // does.
      int count = LazyList.size(candidates);
      Object matching = null;
      for ( int i=0; i<count; i++ ) {
         DomChildOrAttribute dc = (DomChildOrAttribute) LazyList.get( candidates, i );
         if ( _nameResolver.isNameMatching(transformerName, dc.dadNode) )
         {
            matching = LazyList.add( matching, dc );
         }
      }
      return matching;
   }

   static Object getDomChildOrAttribute( String namespaceURI, String localName, String parentsNamespaceURI, HashMap map,
                                         boolean checkXMLLocalName) {
      if ( map == null )
         return null;  // Just in case.

      Object candidate = map.get( localName );
      int count = LazyList.size(candidate);
      Object matching = null;
      for ( int i=0; i<count; i++ ) {
         DomChildOrAttribute dc = (DomChildOrAttribute) LazyList.get( candidate, i );
         if ( namespaceUriMatches(dc, namespaceURI, parentsNamespaceURI) ) {
            // With overridden names, a node may sit under a key that is not its XML name; such
            // entries are skipped.
            if ( checkXMLLocalName && !localName.equals(dc.dadNode.getXMLName()) )
               continue;
            matching = LazyList.add( matching, dc );
         }
      }
      return matching;
   }



   /**
    * Flattens all attribute entries into one list of DadNodes, in HashMap iteration order, which
    * is not defined.
    */
   public Object getAttributeNodes() {
      if ( _domAttributes == null || _domAttributes.isEmpty() )
         return null;

      Object ll = null;
      for ( Object o : _domAttributes.values() ) {
         int count = LazyList.size( o );
         for ( int i=0; i<count; i++ ) {
            DomChildOrAttribute dca = (DomChildOrAttribute) LazyList.get( o, i );
            ll = LazyList.add( ll, dca.dadNode );
         }
      }

      return ll;
   }

   public Object getDefaultableAttributes() {
      return _defaultableAttributes;
   }

   public boolean hasAttributeWildcard() {
      return _attributeWildcard != null;
   }

   public boolean hasWildcard() {
      return _wildcards != null;
   }

   public boolean hasText() {
      if ( _domChildMap == null || _domChildMap.isEmpty() )
         return false;

      // True only if some child was stored under the key #text.
      Object o = _domChildMap.get("#text");
      if ( o != null )
         return true;
      return false;
   }

   public boolean hasChildElements() {
      if ( _domChildMap == null || _domChildMap.isEmpty() )
         return false;

      // Text and simple-content entries share this map, so each entry is checked for an actual
      // ELEMENT node.
      for ( Object entry : _domChildMap.values() ) {
         if ( entryContainsElement( entry ) ) {
            return true;
         }
      }
      return false;
   }

   private boolean entryContainsElement( Object entry ) {

      // A map value is one DomChildOrAttribute or a LazyList of them; list members are checked one
      // by one.
      if ( entry instanceof DomChildOrAttribute ) {
         DomChildOrAttribute dca = (DomChildOrAttribute) entry;
         return (dca.dadNode.getSchemaEquivalentAsInt() == SchemaEquivalent.ELEMENT );

      } else if ( entry instanceof LazyList ) {
         int limit = LazyList.size( entry );
         for ( int x=0; x<limit; x++ ) {
            if ( entryContainsElement( LazyList.get( entry, x ) ) ) {
               return true;
            }
         }
         return false;
      } else {
         return false;
      }
   }

   private static boolean namespaceUriMatches(DomChildOrAttribute dc, String namespaceURI, String parentsNamespaceURI) {
      String dcURI = dc.dadNode.getNamespaceURI();
      // A node without its own namespace URI takes its parent's, so the request is compared with
      // parentsNamespaceURI; namespaceURI must not be null, since equals is called on it.
      return dcURI == null ? namespaceURI.equals(parentsNamespaceURI) : namespaceURI.equals(dcURI);
   }

   private void updateMap(Map<String, Object> theMap, String nodeName, DomChildOrAttribute dc) {
      Object candidate = theMap.get( nodeName );
      candidate = updateCandidate( candidate, dc );
      theMap.put( nodeName, candidate );
   }

   /**
    * Marks the new entry whenever the holder has more than one, and the first entry once, when the
    * second arrives. Example: on the third add, entries one and two are already marked, so only
    * the third is set.
    */
   private Object updateCandidate(Object candidate, DomChildOrAttribute dc) {
      candidate = LazyList.add( candidate, dc );
      int count = LazyList.size( candidate );
      if ( count > 1 ) {
         dc.duplicateName = true;
      }
      if ( count == 2 ) {  // Repeating modifier not set for the first entry.
         DomChildOrAttribute orig = (DomChildOrAttribute) LazyList.get( candidate, 0 );
         orig.duplicateName = true;
      }
      return candidate;
   }

   /**
    * Shared instance whose tables stay null, so lookups return null or false; build throws to keep
    * it that way.
    */
   static final DomChildren EMPTY = new DomChildren() {
      void build(DomChildOrAttribute parent, ComplexContentInterface cci) {
         //This is an immutable instance, any attempts to call build are an error
         throw new UnsupportedOperationException("EMPTY is an immutable instance");
      }
   };

   /**
    * Read once when the class is initialised, with 20 as the default.
    */
   static private final int INVISIBLE_ANCESTOR_LIMIT = TransformerEnv.getSystemPropertyAsInt("com.zenvavio.transformer.LIMITS.DOMCHILDREN_DEPTH", 20);
   /**
    * Keys maps on the local name, but a match needs the whole Name to equal the given string.
    */
   static class NameResolver {
      String getKeyForNode(DadNode node) {
         return node.getName().getLocalName();
      }

      String getKeyForName(String name) {
         Name n = new Name(name);
         return n.getLocalName();
      }

      boolean isNameMatching(String name, DadNode node) {
         return node.getName().strequals(name);
      }

      /**
       * Returning true makes build also register elements under their XML name.
       */
      boolean registerOverriddenElementNames() {
         return true;
      }
   }
}
