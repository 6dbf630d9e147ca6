/*
 * Builds ComparableFacetImpl property values from strings, then fleshes each one out with a name
 * and a BusinessObjectType once its context is known. The BOT can come from the property
 * definition's BOT meta-property, from the invoking DadNode, or from both, in which case they must
 * be the same object. Only the single BOT meta-property is declared.
 */
package com.zenvavio.transformer.tbeans.propertyeditors;

import com.zenvavio.logging.DefaultApplicationLogEntry;
import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.configfiles.InvalidConfigFileException;
import com.zenvavio.transformer.configfiles.TransformerEnv;
import com.zenvavio.transformer.dad.BusinessObjectType;
import com.zenvavio.transformer.dad.ComponentDefinition;
import com.zenvavio.transformer.dad.DadNode;
import com.zenvavio.transformer.dad.Property;
import com.zenvavio.transformer.dad.PropertyDefinition;
import com.zenvavio.transformer.w3c.xmlschema.facets.ComparableFacetImpl;

public class ComparableFacetEditor extends AbstractSimplePropertyEditor
   {

   public final static String BOT_META_PROPERTY = "BOT";
   
   public Object makeFromString(String valueString) throws Exception
      {
      return new ComparableFacetImpl(valueString);
      }
   
   public boolean isInstance(Object obj)
      {
      return obj instanceof ComparableFacetImpl;
      }
   
   public String getErrorMessage(Object value)
      {
      throw new UnsupportedOperationException();
      }

   public void addContextToValue(Property property, PropertyDefinition pDef, ConfigObject invocation,
             int configurationIndex)
   {
      ComparableFacetImpl cfi = (ComparableFacetImpl) property.getValue();
      // A bad BOT name sets a context error inside the helper. That error is checked right after,
      // so the value is then left untouched.
      BusinessObjectType bot = getBOTFromMetaProperty(property,pDef,invocation);
      if (property.hasContextError())
         return;
      String name;
      // When invoked through a PropertyDefinition, the facet takes that definition's name and no
      // DadNode BOT is consulted.
      if (invocation instanceof PropertyDefinition)
      {
         name = invocation.getName().toString();
      }
      else
      {
         name = pDef.getName().toString();
         // a DadNode's BOT is used if no meta-property BOT is set, and must
         // otherwise match it
         DadNode dn = ComponentDefinition.getDadNode(invocation);
         if (dn != null && dn.dgetBOT() != null)
         {
            BusinessObjectType dnBot = dn.dgetBOT();
            if (bot == null)
               bot = dnBot;
            else if (bot != dnBot)
            {
               property.setContextError("Incompatible BusinessObjectType");
               return;
            }
         }
      }
      // With no BOT from either source, the facet is neither fleshed out nor validated.
      if (bot != null)
      {
         cfi.fleshOut(name, bot);
         if (!cfi.isValid()) property.setContextError(cfi.getValidationMessage());
      }
   }

   /**
    * Returns null in three cases: there is no BOT meta-property; the BOT name is unknown, which
    * also sets a context error; or an InvalidConfigFileException occurs, which is only logged.
    */
   private BusinessObjectType getBOTFromMetaProperty(Property property, PropertyDefinition pDef, ConfigObject invocation)
   {
      // does PropertyDefinition have a BOT metaProperty?
      Property metaBotP = pDef.getMetaProperty(BOT_META_PROPERTY);
      if (metaBotP != null)
      {
         String botName = (String) metaBotP.getValue();
         try
         {
            BusinessObjectType bot = BusinessObjectType.getBusinessObjectTypeRunTime(invocation.getProject(), botName);
            if (bot == null)
            {
               property.setContextError("Invalid BOT name in meta property : " + botName);
               return null;
            }
            return bot;
         }
         catch (InvalidConfigFileException e)
         {
            TransformerEnv.logError(new DefaultApplicationLogEntry(e));
            return null;
         }
      }
      else
      {
         return null;
      }
   }

    /**
     * Built once in the static block; every call to getMetaPropertyDefinitions returns this same
     * array.
     */
    private static final PropertyDefinition[] METAPROPS = new PropertyDefinition[1];

   static
      {
      String description = "This metaproperty is allowed for so that it is possible to set default/fixed values for ComparableFacets, "
                + "when the BOT of the relevant DadNodes is not otherwise known at the point the default is defined, i.e., in Converter Info file";
        PropertyDefinition pd = PropertyDefinition.createOptionalDefinition(BOT_META_PROPERTY, "string", description);
       METAPROPS[0] = pd;
      }

    public PropertyDefinition[] getMetaPropertyDefinitions()
    {
       return METAPROPS;
    }


   }
