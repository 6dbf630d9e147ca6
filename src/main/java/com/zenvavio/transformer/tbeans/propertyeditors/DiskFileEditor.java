package com.zenvavio.transformer.tbeans.propertyeditors;

import com.zenvavio.transformer.configfiles.ConfigDecodable;
import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.configfiles.DiskFileLocator;
import com.zenvavio.transformer.dad.Property;
import com.zenvavio.transformer.dad.PropertyDefinition;
import com.zenvavio.transformer.dad.PropertySet;

import java.util.ArrayList;
import java.util.List;

/**
 * This simple property editor supports the handling of specifying file
 * locations. These can be absolute paths or specified relative to the assembly
 * directory. An example where the property editor would be used is for the
 * location of transformpath files, as these can be referenced relative to the
 * directory containing the assembly itself. The property is stored as a string
 * and converted back to a DiskFileLocator when needed by a property of the
 * component.
 */
public class DiskFileEditor implements SimplePropertyEditor, 
      ComplexPropertyEditor
{
   /**
    * Whether it selects files or directories or both.
    */
   public static final String SELECTION_MODE_PROPERTY = "FileSelectionMode";
   
   /**
    * This is a file suffix that the file selector will display as the default
    * choice when selecting new files.
    */
   public static final String FILE_SUFFIX_PROPERTY = "FileSuffix";

   /**
    * This is used to specify the type of parent for the file property. If there
    * is more than one required, then the other types are specified as
    * properties of this property. The available types are Absolute (ie - no
    * parent directory), the directory of the calling assembly, or one of the
    * project's directories. If there is a parent file, then it requires that
    * there is a property of type string indicating the position in the dot path
    * notation.
    */
   public static final String PARENT_TYPES_PROPERTY = "ParentTypes";

   /**
    * This specifies whether the property value should be validated to be an
    * existing file.
    */
   public static final String VALIDATE_EXISTENCE_NAME = "ValidateExistence";

   /**
    * The file type is ignored.
    */
   public static final String PARENT_TYPE_ABSOLUTE = "Absolute";
   /**
    * The parent is the directory containing the calling assembly.
    */
   public static final String PARENT_TYPE_PROJECTS = "Projects Directory";
   /**
    * The parent is one of the four the project's directories.
    */
   public static final String PARENT_TYPE_PROJECT_ROOT =
         "Project Root Directory";
   
   /**
    * The parent is the directory containing the project's build file.
    */
   public static final String PARENT_TYPE_PROJECT_FILE = "Project File";

   /**
    * The parent is one of the four the project's directories.
    */
   public static final String PARENT_TYPE_LIBRARIES = "Libraries Directory";

   /**
    * This is used to allow a relative path to be specified based on the builds
    * directory.
    */
   public static final String PARENT_TYPE_BUILDS = "Builds Directory";
   
   /**
    * Relative to a Maven dependency; listed as a parent type option but has no handling within
    * this editor.
    */
   public static final String PARENT_TYPE_MAVEN_DEPENDENCY = "Maven Dependency";

   /**
    * The description to show in the file chooser's drop down.
    */
   public static final String CHOOSER_FILTER_DESCRIPTION_PROPERTY =
         "ChooserFilterDescription";

   /**
    * Allowed values of the FileSelectionMode meta property; compared by exact string equality in
    * addContextToValue.
    */
   public static final String FILES_ONLY = "FILES_ONLY";
   public static final String DIRECTORIES_ONLY = "DIRECTORIES_ONLY";
   public static final String FILES_AND_DIRECTORIES = "FILES_AND_DIRECTORIES";

   /**
    * A description which will be shown when the property is viewed.
    */
   public static final String DESCRIPTION_PROPERTY = "Description";

   /**
    * This simple property forces the root directory of this specifed file to be
    * locked to prevent it being changed.
    */
   public static final String LOCK_ROOT_DIRECTORY_PROPERTY =
         "LockRootDirectory";

   /**
    * This is the name of the DiskFileLocator element to use when encoding
    * instances.
    */
   public static final String DISK_FILE_PROPERTY_VALUE_ELEMENT =
         "DiskFilePropertyValue";


   /**
    * Construct a property editor for a Disk File Locator
    */
   public DiskFileEditor()
   {
      // empty
   }


   /**
    * Check if the object is an instance of a disk file locator.
    * 
    * @param obj the object to check
    * @return true if the object is an instance or false otherwise
    */
   public boolean isInstance(Object obj)
   {
      return obj instanceof DiskFileLocator;
   }


   public String getErrorMessage(Object value)
   {
      // Always null: problems with the file are reported through setContextError in
      // addContextToValue instead.
      return null;
   }

   /**
    * Built once in the static block and returned as the same array to every caller.
    */
   protected static final PropertyDefinition[] METAPROPS;


   /**
    * After a property using this editor has been decoded this method is used to
    * to add the access to context information. This is needed to allow the
    * DiskFileLocator to do some minimal project validation.
    * 
    * @param property The property containing the value.
    * @param pDef The property definition defining the property.
    * @param invocation The artifact invoking the property editor.
    * @param configurationIndex The index of the configuration being used.
    */
   public void addContextToValue(Property property, PropertyDefinition pDef,
         ConfigObject invocation, int configurationIndex)
   {
      // Assumes the value is a DiskFileLocator; a null value would fail on the next line.
      DiskFileLocator dfv = (DiskFileLocator)property.getValue();
      dfv.setProject(invocation.getProject());

      // A virtual property holds the default value, which decides the "Not If Default" case.
      boolean valueIsDefault = property.isVirtual();
      PropertySet metaPropSet = pDef.dgetPropertySet();

      // The existence check sits inside this block, so ValidateExistence is ignored unless
      // FileSelectionMode is also present.
      int idx = metaPropSet.indexForName(SELECTION_MODE_PROPERTY);
      if (idx > -1)
      {
         Property metaProp = metaPropSet.getEffectiveProperty(idx);
         String fileSelectionMode = metaProp.getValue().toString();
         // FILES_AND_DIRECTORIES adds no requirement, so either kind is accepted.
         if (fileSelectionMode.equals(FILES_ONLY))
         {
            dfv.requireFile();
         }
         else if (fileSelectionMode.equals(DIRECTORIES_ONLY))
         {
            dfv.requireDirectory();
         }

         idx = metaPropSet.indexForName(VALIDATE_EXISTENCE_NAME);
         if (idx > -1)
         {
            metaProp = metaPropSet.getEffectiveProperty(idx);
            String validateExistence = metaProp.getValue().toString();
            if (validateExistence.equals(ALWAYS))
            {
               dfv.requireExists();
            }
            else
            {
               // "Never", and any unknown value, add no existence requirement.
               if (validateExistence.equals(NOT_IF_DEFAULT)
                     && !valueIsDefault)
               {
                  dfv.requireExists();
               }
            }

         }
      }

      // Must run after all require calls so that validation sees every requirement set above.
      dfv.compute();


      if (!dfv.isValid())
      {
         property.setContextError(dfv.getValidationMessage());
      }
   }


   public boolean valuesAreShareable()
   {
      // False because each value is mutated with its own project and requirements, so it cannot be
      // shared between properties.
      return false;
   }


   public PropertyDefinition[] getMetaPropertyDefinitions()
   {
      return METAPROPS;
   }


   /**
    * Create an instance of a disk file locator from an absolute file path.
    * 
    * @param valueString the absolute file
    * @return an instance of a disk file locator pointing to the requested file
    */
   public Object makeFromString(String valueString)
   {
      return new DiskFileLocator(valueString);
   }


   public ConfigDecodable getConfigDecodable()
   {
      return new DiskFileLocator();
   }


   public String getRootElementName()
   {
      return DISK_FILE_PROPERTY_VALUE_ELEMENT;
   }

   /**
    * Options for ValidateExistence; ALWAYS is the default set in the static block.
    */
   protected static final String ALWAYS = "Always";
   protected static final String NOT_IF_DEFAULT = "Not If Default";
   protected static final String NEVER = "Never";

   protected static final String STRING_TYPE = "string";

   /**
    * Each definition is finished with applyDefaults before being frozen into METAPROPS.
    */
   static
   {
      List<PropertyDefinition> definitions = 
            new ArrayList<PropertyDefinition>();
      PropertyDefinition pd;

      pd = PropertyDefinition.createDefinition(SELECTION_MODE_PROPERTY, 
            "option", null);
      Property prop = Property.createOptionsList(FILES_ONLY, DIRECTORIES_ONLY,
            FILES_AND_DIRECTORIES);
      pd.addMetaProperty(prop, null);
      Property smDefault = Property.createStringValue("DefaultValue",
            FILES_ONLY);
      pd.addMetaProperty(smDefault, null);
      definitions.add(pd);
      
      pd = PropertyDefinition.createOptionalDefinition(FILE_SUFFIX_PROPERTY,
            STRING_TYPE);
      definitions.add(pd);

      pd = PropertyDefinition.createOptionalDefinition(PARENT_TYPES_PROPERTY,
            "list", "The type of parent directory for the file.");
      ArrayList<String> list = new ArrayList<String>();
      list.add(PARENT_TYPE_ABSOLUTE);
      list.add(PARENT_TYPE_LIBRARIES);
      list.add(PARENT_TYPE_PROJECT_ROOT);
      list.add(PARENT_TYPE_PROJECT_FILE);
      list.add(PARENT_TYPE_PROJECTS);
      // The order here is the order the options are offered; Absolute is both first and the
      // default.
      list.add(PARENT_TYPE_BUILDS);
      list.add(PARENT_TYPE_MAVEN_DEPENDENCY);
      
      Property options = Property.createOptionsList(list);
      pd.addMetaProperty(options, null);

      Property listDefault = Property.createStringValue(
            "DefaultValue", PARENT_TYPE_ABSOLUTE);
      pd.addMetaProperty(listDefault, null);

      definitions.add(pd);

      pd = PropertyDefinition.createOptionalDefinition(CHOOSER_FILTER_DESCRIPTION_PROPERTY,
            STRING_TYPE);
      definitions.add(pd);
      
      pd = PropertyDefinition.createOptionalDefinition(VALIDATE_EXISTENCE_NAME,
            "option",
            "This specifies whether the property value should be validated to be " +
            "an existing file.");
      Property validationValues = Property.createOptionsList(ALWAYS,
            NOT_IF_DEFAULT, NEVER);
      pd.addMetaProperty(validationValues, null);
      Property validationDefault = Property.createStringValue(
            "DefaultValue", ALWAYS);
      pd.addMetaProperty(validationDefault, null);
      definitions.add(pd);

     pd = PropertyDefinition.createOptionalDefinition(DESCRIPTION_PROPERTY, 
        STRING_TYPE);
      definitions.add(pd);

      pd = PropertyDefinition.makeBooleanMetaPropertyDefinition(
            LOCK_ROOT_DIRECTORY_PROPERTY, false, null);
      // Made optional after creation because the boolean factory takes no optional flag.
      pd.setOptional(true, null);
      definitions.add(pd);
      

      for (PropertyDefinition definition : definitions)
      {
         definition.applyDefaults();
      }
      METAPROPS = definitions.toArray(new PropertyDefinition[definitions.size()]);
   }
}
