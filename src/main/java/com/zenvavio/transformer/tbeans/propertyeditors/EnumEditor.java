package com.zenvavio.transformer.tbeans.propertyeditors;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.Property;
import com.zenvavio.transformer.dad.PropertyDefinition;
import com.zenvavio.transformer.dad.simpletypes.JavaClassName;
import com.zenvavio.transformer.tbeans.propertytypes.EnumPropertyValue;

/**
 * Editor for enum values, checked against the enum class named by the EnumType meta property.
 */
public class EnumEditor implements SimplePropertyEditor
{
   public EnumEditor()
   {
      // Empty
   }


   public boolean isInstance(Object obj)
   {
      return obj instanceof EnumPropertyValue;
   }


   public String getErrorMessage(Object value)
   {
      return null;
   }

   private static final PropertyDefinition[] METAPROPS;
   
   /**
    * The type of java class that this array is restricted to.
    */
   public static final String ENUM_TYPE = "EnumType";
   
   /**
    * This specifies whether the property value should be validated against the
    * list of options.
    */
   public static final String VALIDATE = "Validate";


   public void addContextToValue(Property property, PropertyDefinition pDef,
         ConfigObject invocation, int configurationIndex)
   {
      // We need to remove the need to always retrieve the metaproperty values
      EnumPropertyValue epv =
            (EnumPropertyValue)property.getValue();
      // An unset value is left without error or enum class.
      if (epv == null)
      {
         return;
      }
      Property metaprop = null;
      // Given the default is true (validate), we can assume it is invalid,
      // unless explicitly set to false.
      boolean laxValidation = false;
      metaprop = pDef.getMetaProperty(VALIDATE);
      if (metaprop != null)
      {
         // Validate=false turns on lax mode; when the meta property is missing, validation stays
         // strict.
         laxValidation = !((Boolean)metaprop.getValue()).booleanValue();
      }
      metaprop = pDef.getMetaProperty(ENUM_TYPE);
      // Without an EnumType the value cannot be resolved, so no check is made.
      if (metaprop != null && metaprop.getValue() != null)
      {
         JavaClassName jcn = (JavaClassName)metaprop.getValue();
         epv.setEnumClass(jcn.getJavaClass());
         if (!laxValidation)
         {
            // A null enum value after setEnumClass means the string matched no constant.
            if (epv.getEnumValue() == null)
            {
               property.setContextError("'" + epv
                     + "' is not one of " + "the allowed values");
            }
         }
      }
      
   }


   /**
    * False because setEnumClass mutates the value.
    */
   public boolean valuesAreShareable()
   {
      return false;
   }


   public PropertyDefinition[] getMetaPropertyDefinitions()
   {
      return METAPROPS;
   }


   public Object makeFromString(String s)
   {
      return new EnumPropertyValue(s);
   }

   static
   {
      PropertyDefinition pd = PropertyDefinition.createDefinition(ENUM_TYPE, 
            "javaClass",
            "This is the class of simple type required.");
      // EnumType is required, while Validate below is optional.
      pd.setOptional(false, null);
      // Limits the EnumType choice to subclasses of Enum.
      Property supermp = Property.createJavaClassValue(
            "SuperClass", Enum.class);
      pd.addMetaProperty(supermp, null);

      // The size is fixed at 2 and must grow if another meta property is added.
      METAPROPS = new PropertyDefinition[2];
      METAPROPS[0] = pd;
      
      String validateDesc = "This specifies whether the property value " +
            "should be validated against the list of options.";
      pd = PropertyDefinition.makeBooleanMetaPropertyDefinition(VALIDATE,
         Boolean.TRUE, validateDesc);
      pd.setOptional(true, null);
      METAPROPS[1] = pd;      
   }
}
