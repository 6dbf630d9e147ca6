package com.zenvavio.transformer.tbeans.propertyeditors;

import com.zenvavio.transformer.configfiles.ConfigDecodable;
import com.zenvavio.transformer.w3c.xmlschema.facets.EnumerationFacetImpl;

/**
 * Property editor for enumeration facets.
 */
public class EnumFacetEditor extends ListEditor
{
   /**
    * Construct a property editor for enumeration facets.
    */
   public EnumFacetEditor()
   {
      // nothing to do
   }


   /**
    * Decodes into an enumeration facet instead of a plain ListPropertyValue.
    */
   public ConfigDecodable getConfigDecodable()
   {
      return new EnumerationFacetImpl();
   }


   public boolean isInstance(Object obj)
   {
      // Overrides the parent check, so ListPropertyValue values no longer count as instances.
      return obj instanceof EnumerationFacetImpl;      
   }
}
