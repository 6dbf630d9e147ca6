package com.zenvavio.transformer.w3c.xmlschema.facets;

import com.zenvavio.transformer.tbeans.propertyeditors.ListPropertyValue;
import com.zenvavio.w3c.xmlschema.ConstrainingFacet;
import com.zenvavio.w3c.xmlschema.SchemaValidityFailure;

import java.util.List;

/**
 * Represents the "enumeration" constraining facet. Contains a list of the (String) values that are allowed.
 */
public class EnumerationFacetImpl extends ListPropertyValue implements ConstrainingFacet
{
   public static final String ENUM_FACET_NAME = "enumerationFacet";

   /** {@inheritDoc} */
   public String getFacetName()
   {
      return "enumeration";
   }

   /** {@inheritDoc} */
   public Object getFacetValue()
   {
      // The facet value is the list object itself, so changes to the list show up in the value.
      return this;
   }

   /** {@inheritDoc} */
   public boolean facetIsFixed()
   {
      return false;
   }

   /** {@inheritDoc} */
   public boolean facetAppliesToLexicalValues()
   {
      // Enumeration is matched against the lexical string, which is why validateValue is never
      // supposed to be reached.
      return true;
   }

   /** {@inheritDoc} */
   public SchemaValidityFailure validateValue(Object value)
   {
      // We throw an exception here, since this facet should always
      // operate on string values (see the other implementation method).
      throw new UnsupportedOperationException();
   }

   /** {@inheritDoc} */
   public SchemaValidityFailure validateLexicalValue(String lexicalValue)
   {
      // Check the list to see if anything in it matches the value given.
      // If not, then we fail
      if (false == this.getList().contains(lexicalValue))
      {
         return new SchemaValidityFailure("cvc-enumeration-valid", "Value '" + lexicalValue + "' not allowed");
      }
      // Otherwise return nothing, and we pass.
      return null;
   }

   public boolean canRestrict(ConstrainingFacet baseFacet)
   {
      // Every allowed value must also be in the base list. For example, [A] can restrict [A, B],
      // but [A, C] cannot. An empty list always passes.
      if (baseFacet instanceof EnumerationFacetImpl)
      {
         List baseList = ((EnumerationFacetImpl)baseFacet).getList();
         for (int x = 0, limit = getList().size(); x < limit; x++)
         {
            Object o = getList().get(x);
            if (!baseList.contains(o))
            {
               return false;
            }
         }
         return true;
      }
      return false;
   }

   /**
    * Gets a string representation of all values.
    */
   public String toString()
   {
      StringBuilder sb = new StringBuilder();
      for (int x = 0, limit = getList().size(); x < limit; x++)
      {
         if (x > 0)
         {
            sb.append(", ");
         }
         sb.append(getList().get(x));
      }
      return sb.toString();
   }

}
