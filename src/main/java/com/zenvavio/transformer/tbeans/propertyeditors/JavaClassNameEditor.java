/*
 * Builds JavaClassName values from strings and, in addContextToValue, binds them to the property's
 * project and checks them against an optional SuperClass meta-property. METAPROPS, filled once by
 * the static block, holds only the definition of that optional javaClass constraint. A failed
 * check is recorded as a context error on the property rather than thrown, and getErrorMessage
 * reports nothing.
 */
package com.zenvavio.transformer.tbeans.propertyeditors;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.Property;
import com.zenvavio.transformer.dad.PropertyDefinition;
import com.zenvavio.transformer.dad.simpletypes.JavaClassName;

/**
 * this is the property editor to use for creating instances of JavaClassName.
 * It optionally allows the specification of a non-primitive class that the
 * specified class must be a subclass of.
 */
public class JavaClassNameEditor implements SimplePropertyEditor
{
   public static final String SUPERCLASS_NAME = "SuperClass";
   
   /**
    * getMetaPropertyDefinitions returns this same array, not a copy.
    */
   private static final PropertyDefinition[] METAPROPS;

   /**
    * Construct a property editor for a java class file.
    */
   public JavaClassNameEditor()
   {
      // Nothing to do
   }


   public boolean isInstance(Object obj)
   {
      return obj instanceof JavaClassName;
   }


   public String getErrorMessage(Object value)
   {
      return null;
   }


   public void addContextToValue(Property property, PropertyDefinition pDef,
         ConfigObject invocation, int configurationIndex)
   {
      JavaClassName jcn = (JavaClassName)property.getValue();
      // A null value gets neither a project nor a superclass check.
      if (jcn == null)
      {
         return;
      }
      // The project is set first, ahead of the getJavaClass calls below.
      jcn.setProject(property.getProject());

      Property metaprop = pDef.getMetaProperty(SUPERCLASS_NAME);
      // The instanceof test also rejects a null meta-property value, so an unset SuperClass skips
      // the check.
      if (metaprop != null && metaprop.getValue() instanceof JavaClassName)
      {
         JavaClassName superJCN = (JavaClassName)metaprop.getValue();
         // If either class fails to resolve to a non-null Class, the check is skipped and no error
         // is recorded.
         if (superJCN.getJavaClass() != null)
         {
            if (null != jcn.getJavaClass())
            {
               // isAssignableFrom also accepts the same class and interface implementations: with
               // SuperClass java.util.List, java.util.ArrayList passes while java.lang.String gets
               // the error.
               if (!superJCN.getJavaClass().isAssignableFrom(
                  jcn.getJavaClass()))
               {
                  property.setContextError("'" + jcn + 
                        "' is not a subclass of "
                     + superJCN);
               }
            }
         }
      }
   }


   public boolean valuesAreShareable()
   {
      return true;
   }


   public PropertyDefinition[] getMetaPropertyDefinitions()
   {
      return METAPROPS;
   }


   public Object makeFromString(String s)
   {
      return new JavaClassName(s);
   }
   
   static
   {
      METAPROPS = new PropertyDefinition[1];
      METAPROPS[0] = PropertyDefinition.createOptionalDefinition(
         SUPERCLASS_NAME, "javaClass",
            "This is a required superclass or interface.");
   }
}
