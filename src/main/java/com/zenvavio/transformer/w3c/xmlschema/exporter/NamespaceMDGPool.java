package com.zenvavio.transformer.w3c.xmlschema.exporter;

import com.ellaria.translator.dad.NamespacesMap;
import com.ellaria.translator.schemaexport.NamespaceNotInPoolException;
import com.zenvavio.transformer.configfiles.ConfigFileGroup;
import com.zenvavio.transformer.configfiles.ConfigFileGroupDefinition;
import com.zenvavio.transformer.configfiles.ConfigType;
import com.zenvavio.transformer.configfiles.configfilegroups.ProjectGroup;
import com.zenvavio.transformer.dad.DadNode;
import com.zenvavio.transformer.dad.MessageDefinitionGroup;
import com.zenvavio.transformer.dad.NamespaceReference;
import com.zenvavio.transformer.dad.simpletypes.SchemaEquivalent;
import com.zenvavio.transformer.dad.smartreferences.DefinitionGroupReference;
import com.zenvavio.transformer.dad.smartreferences.MessageDefinitionGroupReference;
import com.zenvavio.transformer.util.NestedMapElement;

import java.text.MessageFormat;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * This class provides the view of the namespaces and imports required for schema export. It is based on NamespacesMap,
 * but adds functionality tailored specifically for schema export:
 * <ul>
 * <li>Using the dad, calculate the necessary namespaces and import tags
 * <li>Provide functionality to calculate xml names for the different schemabodynode types
 * <li>Protect against name clashes
 * </ul>
 */
class NamespaceMDGPool
{
   private final NamespacesMap   namespaces     = new NamespacesMap();
   private final String          targetNamespace;

   /**
    * Constructor
    *
    * @param exportSerializer serializer containing the MDG, message name, explicitly requested MDGs and target
    *        namespace that determine all namespaces and imports for a schema
    */
   NamespaceMDGPool(ExportSerializer exportSerializer)
   {
      targetNamespace = exportSerializer.targetNamespace;

      //Get the xml schema for schemas (it is the/a schema whose targetns is http://www.w3.org/2001/XMLSchema)
      final MessageDefinitionGroup targetMDG = exportSerializer.mdg;
      // Exporting needs a schema-for-schemas MDG; a project without one fails here before any
      // namespace is registered.
      final MessageDefinitionGroup schemaForSchemasMDG = targetMDG.getProject().getSchemaForSchemasMDG();

      if (schemaForSchemasMDG == null)
      {
         throw new IllegalStateException("Target MDG does not have a schema.");
      }

      // The schema-for-schemas namespace is registered first, so its prefix is in the pool before
      // any explicitly requested MDG or referenced namespace is added.
      addToMap(targetMDG.dgetNSPrefix(schemaForSchemasMDG), schemaForSchemasMDG);

      //Loop through the explicitly requested namespaces (MDGs)
      final ProjectGroup projectGroup = targetMDG.getProject().getProjectGroup();

      for (String mdgName : exportSerializer.explicitlyRequestedMDGNames)
      {
         final ConfigFileGroup cfg = MessageDefinitionGroupReference.configFileGroupForName(projectGroup, mdgName);

         if (cfg == null)
         {
            throw new IllegalStateException("Unable to retrieve the configuration file group.");
         }

         final MessageDefinitionGroup explicitlyRequested = (MessageDefinitionGroup)cfg.getPropertiesObject();
         //Add to map messageName and MDG
         addToMap(targetNamespace, null, explicitlyRequested, exportSerializer.getMessageName());

         //Getting children schema as well
         namespaces.addChildrenNamespacesUris(explicitlyRequested, exportSerializer.getMessageName());
         //Loop through the namespace-references in this explicitly requested MDG
         for (int i = 0; i < explicitlyRequested.getNamespaceReferenceCount(); i++)
         {
            final NamespaceReference nr = explicitlyRequested.getNamespaceReference(i);
            final DefinitionGroupReference ref = nr.getGroupReference();
            MessageDefinitionGroup referredToMDG = (MessageDefinitionGroup)ref.getObject();
            // A namespace reference whose group cannot be resolved is skipped silently, so no
            // prefix is registered for it.
            if (referredToMDG != null)
            {
               // Referenced MDGs are registered under their own target namespace, with the prefix
               // declared by the namespace reference.
               addToMap(nr.getNamespacePrefix().toString(), referredToMDG);
            }

         }

      }
   }

   /**
    * Given a SchemaNamespaceDelimitedNode, calculate an xml name that is unique when the namespace is taken into
    * account. Names are generally simply the name part of the SCNDN. Sometimes, however, one or more names have the
    * same name. Examples are:
    * <ul>
    * <li>when two or more MDGs in the same namespace (e.g. MT509 and CustodyInstruction1V02, both in MDRN) have types
    * with the same name.
    * <li>when chameleon namespace messages have a type and one or more of the children of the mdg define their own
    * types
    * </ul>
    * In these cases, the names of the types will be uniquified by appending "__" and the name of the defining MDG.
    *
    * @param dn SchemaNamespaceDelimitedNode that is referred to in the schema
    */
   String getXMLLocalName(DadNode dn)
   {
      final String xmlLocalName = dn.getXMLName();

      // Schema equivalents 0 and 1 are returned unchanged without looking at the pool; only the
      // other kinds can clash and be uniquified.
      switch (dn.getSchemaEquivalentAsInt())
      {
         case SchemaEquivalent.ELEMENT:
         case SchemaEquivalent.ATTRIBUTE:
         {
            return xmlLocalName;
         }

         default:
         {
            final MessageDefinitionGroup scdnDefiningGroup = dn.getDefiningGroup();
            //In most cases, the local name will have been supplied, but for chameleons it can denote nodes from many
            //other MDGs. Calculate how many MDGs (map values) are registered for this namespace. If there is only one
            //MDG return the localname, because there cannot be a clash (e.g. app hdr and app, mt1 and mt2, mt1.evdt1
            //and mt2.evdt2)
            String namespaceURI = dn.getNamespaceURI(); //Can be null. If so, it is implicitly the target NS
            if (namespaceURI == null)
            {
               namespaceURI = targetNamespace;
            }
            // A namespace that was never added to the pool yields null here and is reported as an
            // error, not treated as clash-free.
            final Set<MessageDefinitionGroup> mdgs = namespaces.getMdgs(namespaceURI);

            if (mdgs == null)
            {
               throw new NamespaceNotInPoolException(
                  MessageFormat.format("Namespace has no entry in the NamespaceMDGPool: {0}", namespaceURI));
            }

            // With only one MDG in the namespace, no two types can share the local name, so no
            // suffix is needed.
            if (mdgs.size() == 1)
            {
               return xmlLocalName;
            }
            else //Multiple mdgs, so may need to uniquify
            {
               int countExcludingChameleon = 0;
               int countIncludingChameleon = 0;
               for (MessageDefinitionGroup mdg : mdgs)
               {
                  // getCFG throws if one of the MDGs has no group for the node's class, so a
                  // single mismatched MDG breaks the whole lookup.
                  final ConfigFileGroup cfg = getCFG(mdg, dn);
                  if (cfg.get(dn.getName()) != null) //mdg contains a type of the same name
                  {
                     countIncludingChameleon++;
                     if (!mdg.dHasChameleonNamespace())
                     {
                        countExcludingChameleon++;
                     }
                  }

               }

               //If more than 1 type with the same localname appears outside of chameleon mdgs, then
               //clash cannot be avoided. Otherwise only if scdnDefiningGroup is chameleon and there is
               //more than 1 type with this name.
               return countExcludingChameleon <= 1
                  && (!scdnDefiningGroup.dHasChameleonNamespace() || countIncludingChameleon <= 1) ? xmlLocalName
                     : xmlLocalName + "__" + scdnDefiningGroup.getName();
            }
         }
      }

   }

   /**
    * @param namespaceURI URI specified in xsi:schemalocation for imported mdg
    * @return the prefix assigned to the namespace
    */
   String getPrefixForNS(String namespaceURI)
   {

      // Known prefixes take priority. The XML Schema and XML namespaces only fall back to "xsd"
      // and "xml" when they were never registered.
      final String prefix = namespaces.getPrefix(namespaceURI);

      if (prefix == null)
      {
         if ("http://www.w3.org/2001/XMLSchema".equals(namespaceURI))
         {
            return "xsd";
         }
         else
         if ("http://www.w3.org/XML/1998/namespace".equals(namespaceURI))
         {
            return "xml";
         }
         else
         {
            throw new NamespaceNotInPoolException(
               MessageFormat.format("Namespace has no entry in the NamespaceMDGPool: {0}", namespaceURI));
         }
      }
      else
      {
         return prefix;
      }
   }

   /**
    * @return Set of ImportedNamespaceDetail objects, containing all the information about imported namespaces that
    *         iMDRDocument needs. Generally speaking, the (one) mdg originally associated with an imported namespace is
    *         found. If this is not found, one of the (multiple) MDGs in that namespace is found.
    */
   Set<ImportedNamespaceDetails> getImportedNamespacesDetails()
   {

      // A LinkedHashSet keeps the imports in the pool's iteration order, so the exported import
      // list stays stable between runs.
      final Set<ImportedNamespaceDetails> namespacesDetails = new LinkedHashSet<>();

      final Iterator<Map.Entry<String, NamespacesMap.NamespaceData>> entries =
         namespaces.getMdgs().entrySet().iterator();

      while (entries.hasNext())
      {
         final Map.Entry<String, NamespacesMap.NamespaceData> entry = entries.next();
         final String nsURI = entry.getKey();
         final NamespacesMap.NamespaceData data = entry.getValue();
         // The target namespace is the schema's own namespace, so it never becomes an import.
         if (!nsURI.equals(targetNamespace)) //exclude target namespace
         {

            final String prefix = data.getPrefix();
            // The MDG registered under the namespace's prefix is preferred. Otherwise the first
            // MDG in the namespace's set is used, and a namespace with no MDGs is left out.
            final MessageDefinitionGroup prefixMdg = namespaces.getPrefixMdg(prefix);
            final String comment = buildImportedNamespaceComment(data.getMdgs());
            if (prefixMdg != null)
            {
               namespacesDetails.add(new ImportedNamespaceDetails(prefix, nsURI, data.getMessageName(), prefixMdg,
                  comment));
            }
            else
            {
               //No MDG is registered for the prefix, but the namespace has known MDGs.
               //Just pick one of them as an alias for the namespace.
               final Optional<MessageDefinitionGroup> mdg = data.getMdgs().stream().findFirst();
               if (mdg.isPresent())
               {
                  namespacesDetails.add(new ImportedNamespaceDetails(prefix, nsURI, data.getMessageName(),
                     mdg.get(), comment));
               }
            }
         }
      }

      return namespacesDetails;
   }

   private static String buildImportedNamespaceComment(Set<MessageDefinitionGroup> mdgs)
   {
      final StringBuilder comment = new StringBuilder("Import for MessageDefinitionGroup");
      // Plural only for more than one MDG. For example, {A, B} gives "Import for
      // MessageDefinitionGroups A, B", and an empty set gives just "Import for
      // MessageDefinitionGroup".
      if (mdgs.size() > 1)
      {
         comment.append('s');
      }

      for (Iterator<MessageDefinitionGroup> iterator = mdgs.iterator(); iterator.hasNext();)
      {
         MessageDefinitionGroup mdg = iterator.next();
         comment.append(' ').append(mdg.getName());

         if (iterator.hasNext())
         {
            comment.append(',');
         }
      }

      return comment.toString();
   }

   /**
    * Add an entry to the map under the target namespace of the MDG.
    *
    * @param prefix prefix to use for namespace
    * @param mdg MessageDefinitionGroup of namespace
    */
   private void addToMap(String prefix, MessageDefinitionGroup mdg)
   {
      addToMap(mdg.getTargetNamespace(), prefix, mdg, null);
   }

   /**
    * Add an entry to the map. A null namespace URI denotes the target namespace.
    *
    * @param nsUri namespace URI of the MDG
    * @param prefix prefix to use for namespace
    * @param mdg MessageDefinitionGroup of namespace
    * @param messageName message name of the MDG
    */
   private void addToMap(final String nsUri, final String prefix, final MessageDefinitionGroup mdg,
      final String messageName)
   {
      // A null URI is mapped to the target namespace here, so callers never store a null key.
      namespaces.addMdg((nsUri == null ? targetNamespace : nsUri), prefix, mdg, messageName);
   }

   /**
    * Get the configfilegroup for the class for scdn
    *
    * @param mdg the mdg to be searched for scdn
    * @param scdn the SCDN for which a CFG is to be returned
    * @return the Configfilegroup associated with the class for scdn
    */
   private static ConfigFileGroup getCFG(MessageDefinitionGroup mdg, DadNode scdn)
   {
      // The match uses exact class identity (==), so a subclass of the group's config class does
      // not match.
      final Class<?> scdnClass = scdn.getClass();
      final ConfigFileGroup mdgCFG = ConfigFileGroup.configFileGroupForPropertiesObject(mdg);

      final int size = mdgCFG.size();
      for (int i = 0; i < size; i++)
      {
         final NestedMapElement nme = mdgCFG.get(i);
         if (nme instanceof ConfigFileGroup) //should always be
         {
            final ConfigFileGroup cfg = (ConfigFileGroup)nme;
            final ConfigFileGroupDefinition cfgdef = cfg.getDefinition();
            final ConfigType configTypeForUserFiles = cfgdef.getConfigTypeForUserFiles();
            if (configTypeForUserFiles != null && configTypeForUserFiles.getConfigClass() == scdnClass)
            {
               return cfg;
            }
         }
      }

      // MessageFormat needs doubled quotes to print literal single quotes around the class name.
      throw new IllegalStateException(
         MessageFormat.format("No ConfigFileGroup for class ''{0}''.", new Object[] { scdnClass.getName() }));
   }

}
