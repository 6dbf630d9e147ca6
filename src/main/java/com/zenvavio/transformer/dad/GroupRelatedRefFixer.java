/*
 * Rewrites the namespace prefixes of references inside a ConfigObject tree when that tree moves
 * from one definition group to another. The public fixupRefs maps each config file that the target
 * group references to its prefix there, maps the target group's own file to null, and then
 * translates each of the original group's prefixes through that map. The private fixupRefs walks
 * the tree and hands ChildType named component references and NamedType type references to
 * swapPrefix. swapPrefix returns a new qualified name, or null to leave the reference as it is.
 */
package com.zenvavio.transformer.dad;

import com.zenvavio.transformer.configfiles.ConfigFile;
import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.configfiles.ConfigObjectRecursion;
import com.zenvavio.transformer.configfiles.ConfigUpdater;
import com.zenvavio.transformer.configfiles.SmartReference;

import java.util.HashMap;
import java.util.Map;

/**
 * This class provides utility methods to fix up the namespace prefixes of references buried in a ConfigObject, so that they point to the correct
 * groups when the object is moved from one definition group into another.
 */
public class GroupRelatedRefFixer {

   private GroupRelatedRefFixer() {

      throw new UnsupportedOperationException("non-instantiable");
   }

   /**
    * prefixForNull is the prefix given to unprefixed references, which are references into the
    * original group itself; when it is null those references are left unchanged.
    */
   private static void fixupRefs(ConfigObject target, final Map<String, String> prefixMap, final String prefixForNull, final ConfigUpdater originator) {

      ConfigObjectRecursion cor = new ConfigObjectRecursion() {

         @Override public boolean preCallback(ConfigObject origin, ConfigObject branch) {

            // Because of the else-if, an object that is both a ChildType and a NamedType only has
            // its named component reference rewritten.
            if (branch instanceof ChildType) {
               ChildType ct = (ChildType) branch;
               String s = swapPrefix(ct.getNamedComponentReference(), prefixMap, prefixForNull);
               if (s != null) {
                  ct.setNamedComponentReference(s, originator);
               }
            }
            else if (branch instanceof NamedType) {
               NamedType nt = (NamedType) branch;
               String s = swapPrefix(nt.getTypeReference(), prefixMap, prefixForNull);
               if (s != null) {
                  nt.setTypeReference(s, originator);
               }
            }
            return true;
         }
      };
      cor.recurse(target);
   }

   /**
    * Returns null for "no change". For example, unprefixed "Foo" with prefixForNull "o" becomes
    * "o:Foo". "b:Foo" with b mapped to null becomes "Foo", with b mapped to "c" it becomes
    * "c:Foo", and with b mapped to "b" or not mapped at all it gives null. A null reference also
    * gives null.
    */
   private static String swapPrefix(SmartReference reference, Map<String, String> prefixMap, String prefixForNull) {

      if (reference != null) {
         String originalPrefix = reference.getNamespaceName();
         String localName = reference.getLocalName();
         if (originalPrefix == null) {
            if (prefixForNull != null) {
               return prefixForNull + ":" + localName;
            }
         }
         else if (prefixMap.containsKey(originalPrefix)) {
            String targetPrefix = prefixMap.get(originalPrefix);
            if (!originalPrefix.equals(targetPrefix)) {
               return (targetPrefix == null ? localName : targetPrefix + ":" + localName);
            }
         }
      }
      return null;
   }

   public static void fixupRefs(ConfigObject target, DefinitionGroup originalGroup, DefinitionGroup targetGroup, ConfigUpdater originator) {

      // Keyed by referenced config file; if two namespace references point at the same file, the
      // later one's prefix wins.
      int tNSCount = targetGroup.getEffectiveNamespaceReferenceCount();
      Map<ConfigFile, String> targetReferees = new HashMap<ConfigFile, String>(tNSCount);
      for (int i = 0; i < tNSCount; ++i) {
         NamespaceReference nr = targetGroup.getEffectiveNamespaceReference(i);
         targetReferees.put(nr.getGroupReference().getConfigFile(), nr.getNamespacePrefix().toString());
      }
      // References to the target group itself need no prefix.
      targetReferees.put(targetGroup.getConfigFile(), null);

      // Original prefixes whose group the target does not reference get no entry, so swapPrefix
      // leaves those references untouched.
      int oNSCount = originalGroup.getEffectiveNamespaceReferenceCount();
      Map<String, String> prefixMap = new HashMap<String, String>();
      for (int i = 0; i < oNSCount; ++i) {
         NamespaceReference nr = originalGroup.getEffectiveNamespaceReference(i);
         String originalPrefix = nr.getNamespacePrefix().toString();
         ConfigFile referee = nr.getGroupReference().getConfigFile();
         if (targetReferees.containsKey(referee)) {
            prefixMap.put(originalPrefix, targetReferees.get(referee));
         }
      }
      // The prefix for unprefixed references is whatever the target group uses for the original
      // group. For example, if the target imports the original as "o", then "Foo" becomes "o:Foo".
      // The prefix is null if the target does not reference the original, or if both are the same
      // file.
      fixupRefs(target, prefixMap, targetReferees.get(originalGroup.getConfigFile()), originator);
   }
}
