/*
 * Lets a mapping override one cell style attribute by attaching a value to the destination node.
 * At configuration time, getDynamicPropertyDefinitions rebuilds the "NewValue" property so that
 * its type suits the chosen "StyleItem". setProperties then captures the item name and the value.
 * At run time, doWork stores the value as userdata on the destination under "<prefix>.<item>".
 * Subclasses change only the prefix, through getUserdataKeyPrefix.
 */
package com.zenvavio.transformer.tbeans.excel.mappers;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.ActionRuntime;
import com.zenvavio.transformer.dad.NodeSpec;
import com.zenvavio.transformer.dad.Property;
import com.zenvavio.transformer.dad.PropertyDefinition;
import com.zenvavio.transformer.dad.PropertyDefinitionSet;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.dad.TBeanInfo;
import com.zenvavio.transformer.dad.simpletypes.Name;
import com.zenvavio.transformer.mom.ActionException;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.ParseException;
import com.zenvavio.transformer.mom.SimpleNode;
import com.zenvavio.transformer.mom.SkipAction;
import com.zenvavio.transformer.mom.StructureException;
import com.zenvavio.transformer.tbeans.AER_Aware_ActionFunction;
import com.zenvavio.transformer.tbeans.propertytypes.OptionPropertyValue;

import java.util.Map;

/**
 * Function to override the default style of a cell in Excel.
 * 
 */
public class OverrideCellStyle extends AER_Aware_ActionFunction
{
  public static final String PROPERTY_NAME_STYLE_ITEM = "StyleItem"; //$NON-NLS-1$
  public static final String PROPERTY_NAME_NEW_VALUE = "NewValue"; //$NON-NLS-1$
  public static final String OVERRIDE_CELL_STYLE = "OverrideCellStyle"; //$NON-NLS-1$

  /**
   * Style item name taken from the StyleItem option; it forms the suffix of the userdata key.
   */
  private String _styleItem;
  /**
   * Configured NewValue, stored as is; its runtime type follows the property type chosen in
   * getDynamicPropertyDefinitions.
   */
  private Object _value;

  /* (non-Javadoc)
   * @see com.zenvavio.transformer.dad.TBeanInfo#getDynamicPropertyDefinitions(com.zenvavio.transformer.configfiles.ConfigObject, com.zenvavio.transformer.dad.TBeanConfiguration)
   */
  @Override
  public PropertyDefinitionSet getDynamicPropertyDefinitions(ConfigObject owner, TBeanConfiguration config)
  {
    Object o = config.getPropertyValue(PROPERTY_NAME_STYLE_ITEM);
    // Until a StyleItem option is chosen, no dynamic definitions are offered and null is returned.
    if (o instanceof OptionPropertyValue)
    {
      OptionPropertyValue opv = (OptionPropertyValue)o;
     
      TBeanInfo bi = (TBeanInfo)config.getReference().getObject();
      PropertyDefinitionSet baseDefinitionSet = bi;
      // Works on a clone, so swapping NewValue does not change the bean's own definition set; the
      // project is copied across because the clone is given it explicitly here.
      PropertyDefinitionSet newDefinitionSet = (PropertyDefinitionSet)baseDefinitionSet.cloneSelf();
      newDefinitionSet.setProject(baseDefinitionSet.getProject());
      // Any existing NewValue definition is looked up so it can be replaced rather than
      // duplicated.
      PropertyDefinition pdOrig = newDefinitionSet.getPropertyDefinition(PROPERTY_NAME_NEW_VALUE);
      
      PropertyDefinition pd = new PropertyDefinition();
      pd.setName(new Name(PROPERTY_NAME_NEW_VALUE), null);
      
      // Every variant gets the same label; only the type and enum metadata differ per item.
      addMetaProperty(pd, "Label", "string", "New Value");

      String s = opv.getValue();
      // Maps each item name to a value type. For example, "FontColor" gives an enum over POI
      // IndexedColors, and "Height" gives a decimal. An unrecognised item leaves the new
      // definition with no type set.
      if ("FontSize".equals(s))
      {
        pd.setType(new Name("integer"), null);
      }
      else if ("FontColor".equals(s))
      {
        pd.setType(new Name("enum"), null);
        addMetaProperty(pd, "EnumType", "javaClass",  "org.apache.poi.ss.usermodel.IndexedColors");
      }
      else if ("BoldFontStyle".equals(s))
      {
        pd.setType(new Name("boolean"), null);
      }
      else if ("ItalicFontStyle".equals(s))
      {
        pd.setType(new Name("boolean"), null);
      }
      else if ("FontName".equals(s))
      {
        pd.setType(new Name("string"), null);
      }
      else if ("Underline".equals(s))
      {
        pd.setType(new Name("boolean"), null);
      }
      else if ("BackgroundColor".equals(s))
      {
        pd.setType(new Name("enum"), null);
        addMetaProperty(pd, "EnumType", "javaClass",  "org.apache.poi.ss.usermodel.IndexedColors");
      }
      else if ("TopBorder".equals(s))
      {
        pd.setType(new Name("enum"), null);
        addMetaProperty(pd, "EnumType", "javaClass",  "org.apache.poi.ss.usermodel.BorderStyle");
      }
      else if ("LeftBorder".equals(s))
      {
        pd.setType(new Name("enum"), null);
        addMetaProperty(pd, "EnumType", "javaClass",  "org.apache.poi.ss.usermodel.BorderStyle");
      }
      else if ("BottomBorder".equals(s))
      {
        pd.setType(new Name("enum"), null);
        addMetaProperty(pd, "EnumType", "javaClass",  "org.apache.poi.ss.usermodel.BorderStyle");
      }
      else if ("RightBorder".equals(s))
      {
        pd.setType(new Name("enum"), null);
        addMetaProperty(pd, "EnumType", "javaClass",  "org.apache.poi.ss.usermodel.BorderStyle");
      }
      else if ("BorderColor".equals(s))
      {
        pd.setType(new Name("enum"), null);
        addMetaProperty(pd, "EnumType", "javaClass",  "org.apache.poi.ss.usermodel.IndexedColors");
      }
      else if ("HorizontalAlignment".equals(s))
      {
        pd.setType(new Name("enum"), null);
        addMetaProperty(pd, "EnumType", "javaClass",  "org.apache.poi.ss.usermodel.HorizontalAlignment");
      }
      else if ("VerticalAlignment".equals(s))
      {
        pd.setType(new Name("enum"), null);
        addMetaProperty(pd, "EnumType", "javaClass",  "org.apache.poi.ss.usermodel.VerticalAlignment");
      }
      else if ("WrapText".equals(s))
      {
        pd.setType(new Name("boolean"), null);
      }
      else if ("Rotation".equals(s))
      {
        pd.setType(new Name("integer"), null);
      }
      else if ("Indentation".equals(s))
      {
        pd.setType(new Name("integer"), null);
      }
      else if ("Height".equals(s))
      {
        pd.setType(new Name("decimal"), null);
      }
      else if ("CellWidth".equals(s))
      {
        pd.setType(new Name("decimal"), null);
      }
      
      // Either replaces the old NewValue definition or, on first use, adds it, so the clone holds
      // exactly one definition of that name.
      if (pdOrig != null)
        newDefinitionSet.replacePropertyDefinition(pdOrig, pd, null);
      else
        newDefinitionSet.addPropertyDefinition(pd, null);
      return newDefinitionSet;
    }
    else
      return null;
  }
  
  /* (non-Javadoc)
   * @see com.zenvavio.transformer.tbeans.AER_Aware_ActionFunction#setProperties(com.zenvavio.transformer.configfiles.ConfigObject, java.util.Map, com.zenvavio.transformer.dad.TBeanConfiguration)
   */
  @Override
  public void setProperties(ConfigObject owner, Map properties, TBeanConfiguration configuration)
  {
    // Get style item name
    OptionPropertyValue opv = (OptionPropertyValue)configuration.getPropertyValue(PROPERTY_NAME_STYLE_ITEM);
    // When no StyleItem is configured, _styleItem keeps whatever value it already had.
    if (opv != null)
    {
      _styleItem = opv.getValue();
    }
    
    // Get the new value
    _value = configuration.getPropertyValue(PROPERTY_NAME_NEW_VALUE);
  }

  /* (non-Javadoc)
   * @see com.zenvavio.transformer.tbeans.AER_Aware_ActionFunction#getValidObject(com.zenvavio.transformer.dad.NodeSpec, com.zenvavio.transformer.dad.ActionRuntime)
   */
  @Override
  protected Object getValidObject(NodeSpec mns, ActionRuntime runtime) throws ActionException, StructureException, ParseException, SkipAction
  {
    // Input nodes are resolved to their string values here; doWork does not read that input.
    return runtime.getStringFromNodeSpec(mns);
  }
  
  @Override
  protected final Object[] makeInputArray(int inputCount) {
    return new Object[inputCount];
  }
  
  /* (non-Javadoc)
   * @see com.zenvavio.transformer.tbeans.AER_Aware_ActionFunction#doWorkAffectsDestination()
   */
  @Override
  protected boolean doWorkAffectsDestination()
  {
    return false;
  }

  /* (non-Javadoc)
   * @see com.zenvavio.transformer.tbeans.AER_Aware_ActionFunction#doWork(java.lang.Object, java.lang.Object, com.zenvavio.transformer.dad.ActionRuntime)
   */
  @Override
  protected Object doWork(
    Object input,
    Object destination,
    ActionRuntime runtime)
    throws MomNodeException, SkipAction, ActionException
  {
    SimpleNode sn = (SimpleNode)destination;
    // For example, StyleItem "FontSize" with NewValue 12 stores Integer 12 under
    // "OverrideCellStyle.FontSize" on the destination node.
    sn.setUserdata(getUserdataKeyPrefix() + "." + _styleItem, _value); //$NON-NLS-1$
    return null;
  }

  /**
   * Hook for subclasses to use a different key prefix; the header variant returns
   * "OverrideCellHeaderStyle".
   */
  protected String getUserdataKeyPrefix()
  {
    return OVERRIDE_CELL_STYLE;
  }
  
  /* (non-Javadoc)
   * @see com.zenvavio.transformer.tbeans.AER_Aware_ActionFunction#updateDestination(java.lang.Object, java.lang.Object, java.lang.Object, com.zenvavio.transformer.dad.ActionRuntime)
   */
  @Override
  protected void updateDestination(Object input, Object destination, Object output,
      ActionRuntime runtime) throws MomNodeException
  {
    // Nothing to do here, because doWork has already attached the value to the destination.
    return;
  }
  
  /**
   * Wraps a name, type and value as a meta property and attaches it to the definition; it is used
   * for the label and for the enum class name.
   */
  private void addMetaProperty(PropertyDefinition pd, String name, String type, Object value)
  {
    Property metaProp = Property.createPropertyValue(name, type, value);
    pd.addMetaProperty(metaProp, null);
  }
}
