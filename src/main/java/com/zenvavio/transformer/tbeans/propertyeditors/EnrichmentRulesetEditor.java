package com.zenvavio.transformer.tbeans.propertyeditors;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.Property;
import com.zenvavio.transformer.dad.PropertyDefinition;
import com.zenvavio.transformer.dad.smartreferences.EnrichmentRuleSetReference;

/**
 * This implements the property editor to handle the smart reference for an
 * enrichment ruleset.
 */
public class EnrichmentRulesetEditor implements SmartReferencePropertyEditor,
      InsulatingPropertyEditor
{
   /**
    * Construct a property editor for an enrichment ruleset reference.
    */
   public EnrichmentRulesetEditor()
   {
      // Empty
   }


   public boolean isInstance(Object obj)
   {
      return obj instanceof EnrichmentRuleSetReference;
   }


   public String getErrorMessage(Object value)
   {
      // Will already be handled by the smart reference validation
      if (value == null)
      {
         // A null value is left to the smart reference validation.
         return null;
      }

      // Any non-null value is rejected with an exception rather than a message, so callers must
      // not route real values here.
      throw new IllegalArgumentException("Object should be instance of "
            + "EnrichmentRuleSetReference - validation should be handled "
            + "automatically");
   }


   public void addContextToValue(Property property, PropertyDefinition pDef,
         ConfigObject invocation, int configurationIndex)
   {
      // Empty
   }


   public boolean valuesAreShareable()
   {
      // True because addContextToValue does nothing, so a value carries no per-property state.
      return true;
   }


   public PropertyDefinition[] getMetaPropertyDefinitions()
   {
      return null;
   }


   /**
    * Make an EnrichmentRuleSetReference from the relative path.
    * @param s the absolute path
    * @param containingProperty the property that will contain the reference.
    * @return a EnrichmentRuleSetReference instance
    */
   public Object makeFromString(String s, ConfigObject containingProperty)
   {
      // The containing property is passed so the reference can resolve relative to it.
      return new EnrichmentRuleSetReference(containingProperty, s);
   }


   /**
    * The value that the property should have in the object that the TBean will
    * invoke.
    * @param propertyValue the value of the property
    * @return the object that a property of the associated component of a 
    * TBean should contain.
    */
   public Object getValueForTBean(Object propertyValue)
   {
      // Unwraps the reference to the target object; throws ClassCastException for other types.
      return ((EnrichmentRuleSetReference)propertyValue).getObject();
   }
}
