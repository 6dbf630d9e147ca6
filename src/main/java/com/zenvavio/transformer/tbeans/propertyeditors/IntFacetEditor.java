/*
 * Wraps a string in an integer facet and, once context is available, gives the facet a name. The
 * name is the invoking definition's own name when invocation is a PropertyDefinition, and
 * otherwise the name of pDef. getErrorMessage is unsupported for every value, and values are
 * reported as shareable.
 */
package com.zenvavio.transformer.tbeans.propertyeditors;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.Property;
import com.zenvavio.transformer.dad.PropertyDefinition;
import com.zenvavio.transformer.w3c.xmlschema.facets.IntFacetImpl;

/**
 * Property editor for integer facets.
 */
public class IntFacetEditor implements SimplePropertyEditor
{
   /**
    * Construct a property editor for integer facets.
    */
   public IntFacetEditor()
   {
      // nothing to do
   }


   public Object makeFromString(String valueString) throws Exception
   {
      return new IntFacetImpl(valueString);
   }


   public boolean isInstance(Object obj)
   {
      return obj instanceof IntFacetImpl;
   }


   public String getErrorMessage(Object value)
   {
      // Throws for every argument, null included.
      throw new UnsupportedOperationException();
   }


   public void addContextToValue(Property property, PropertyDefinition pDef,
         ConfigObject invocation, int configurationIndex)
   {
      // Assumes the value came from makeFromString; a null value makes setFacetName below throw
      // NullPointerException.
      IntFacetImpl ifi = (IntFacetImpl)property.getValue();
      String name;
      // When invoked from a property definition, that definition's own name wins over the name of
      // pDef.
      if(invocation instanceof PropertyDefinition)
      {
         name = invocation.getName().toString();
      }
      else
      {
         name = pDef.getName().toString();
      }
      ifi.setFacetName(name);
   }


   public boolean valuesAreShareable()
   {
      return true;
   }


   public PropertyDefinition[] getMetaPropertyDefinitions()
   {
      return null;
   }
}
