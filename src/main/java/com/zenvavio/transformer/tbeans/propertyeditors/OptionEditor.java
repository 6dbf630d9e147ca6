package com.zenvavio.transformer.tbeans.propertyeditors;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.Property;
import com.zenvavio.transformer.dad.PropertyDefinition;
import com.zenvavio.transformer.tbeans.propertytypes.OptionPropertyValue;

import java.util.ArrayList;
import java.util.List;

/** This editor displays a properties options with a simple dropdown list.
 * Unlike the standard string property editor, the value of the property is
 * required to be one of a simple list of string values - the user does not get
 * to type in an arbitrary value.
 */
public class OptionEditor
        implements SimplePropertyEditor {

  public static final String OPTIONS = "Options";
  public static final String VALIDATE = "Validate";
  public static final String  OPTION_TYPE = "option";

  public boolean isInstance(Object obj) {
    return obj instanceof OptionPropertyValue;
  }

  public String getErrorMessage(Object value) {
    if (value instanceof OptionPropertyValue)
      return null;
    else
      return "Value must be an OptionPropertyValue";
  }

  /**
   * Sets the options list and validates the value against the list
   */
  public void addContextToValue(Property property, PropertyDefinition pDef,
                                ConfigObject invocation, int configurationIndex) {
    OptionPropertyValue opv = (OptionPropertyValue)property.getValue();
    // A property with no value has nothing to attach options to or validate.
    if (opv == null) return;

    List optionList;

    // A missing or null Options meta-property yields an empty list, so validation then rejects any
    // non-null value.
    Property metaprop = pDef.getMetaProperty(OPTIONS);
    if (metaprop != null&&metaprop.getValue()!=null) {
      ListPropertyValue lpv =(ListPropertyValue)metaprop.getValue();
      optionList=lpv.getList();
    }
    else {
      optionList = new ArrayList<>();
    }
    opv.setOptions(optionList);

    metaprop=pDef.getMetaProperty(VALIDATE);
    // Validation is on unless the Validate meta-property is present and false; a present one with
    // a null value throws here.
    boolean shouldValidate=metaprop==null||((Boolean)metaprop.getValue()).booleanValue();
    if (shouldValidate&&opv.value!=null && opv.getOptions()!=null) {
      // Matching is by equals against the option list, so values are case-sensitive.
      if (!opv.getOptions().contains(opv.value)) {
        property.setContextError("'"+opv.value+"' is not one of the allowed values");
      }
    }
  }

  public boolean valuesAreShareable() {
    return true;
  }

  private static final PropertyDefinition[] META_PROPERTIES = new PropertyDefinition[2];
  static {
    PropertyDefinition pd = PropertyDefinition.createDefinition
      (OPTIONS, "list", "This is the list of options from which the user can choose.");
    // The Options meta-property is required, unlike Validate.
    pd.setOptional(false,null);
    META_PROPERTIES[0] = pd;
    String description =
        "This specifies whether the property value should be validated against the list of options.";
    // Defaults to true, matching the on-by-default behaviour in addContextToValue.
    pd = PropertyDefinition.makeBooleanMetaPropertyDefinition(
        VALIDATE, true, description);
    pd.setOptional(true, null);
    META_PROPERTIES[1] = pd;
  }

  public PropertyDefinition[] getMetaPropertyDefinitions() {
    return META_PROPERTIES;
  }

  /**
   * No check against the options happens here; it is deferred to addContextToValue.
   */
  public Object makeFromString(String s) {
    OptionPropertyValue opv = new OptionPropertyValue();
    opv.value = s;
    return opv;
  }

}
