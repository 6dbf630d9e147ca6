/*
 * Builds and describes the value of a two-column lookup table property. makeLookupTable reads up
 * to five optional meta-properties from a property definition (two column labels, a bi-directional
 * flag, and a definition for each column's type), copies them onto a new LookupTable and then
 * calls applyDefaults; makeProperty wraps that table in a named Property. The remaining methods
 * let the configuration framework decode and recognise the value, attach column type context after
 * loading, and hand the runtime bean the table's lookup instead of the table. The static METAPROPS
 * array is filled once, at class load.
 */
package com.zenvavio.transformer.tbeans.propertyeditors;

import com.zenvavio.transformer.configfiles.ConfigDecodable;
import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.LookupTable;
import com.zenvavio.transformer.dad.Property;
import com.zenvavio.transformer.dad.PropertyDefinition;

/** This editor provides support for the display of a
 * column based lookup editor. It supports meta-properties
 * which allow one or both the column titles to be fixed.
 * However it does no validation against these
 * titles - the values of lookup table and whether or not
 * it is bi-directional can be changed - but the title
 * cannot be adjusted.
 */
public class LookupTableEditor
       implements ComplexPropertyEditor, InsulatingPropertyEditor
{

  /**
   * Meta-property names; all five are read by makeLookupTable, the two type names also by
   * addContextToValue, and each has a matching entry in METAPROPS.
   */
  public static final String IN_LABEL_META_PROPERTY = "inLabel";
  public static final String OUT_LABEL_META_PROPERTY =  "outLabel";
  public static final String BIDIRECTIONAL_META_PROPERTY = "biDirectional";
  public static final String FIRST_COLUMN_TYPE_PROPERTY = "inType";
  public static final String SECOND_COLUMN_TYPE_PROPERTY = "outType";

  public LookupTableEditor() {
  }

  /**
   * The property takes the definition's name, so a definition named rates yields a property rates
   * holding the table from makeLookupTable.
   */
  public static Property makeProperty(PropertyDefinition pdef) {
    LookupTable lt = makeLookupTable(pdef);
    return Property.createLookupTableValue(pdef.getName().toString(), lt);
  }

  public static LookupTable makeLookupTable(PropertyDefinition pdef){
    LookupTable lt = new com.zenvavio.transformer.dad.LookupTable();

      // Each meta-property is optional and is skipped when absent. Label values are cast to
      // String, so a value of another type throws ClassCastException.
      Property inLabel = pdef.getMetaProperty(IN_LABEL_META_PROPERTY);
    if (inLabel != null) {
        lt.setInLabel((String) inLabel.getValue(), null);
      }

      Property outLabel = pdef.getMetaProperty(OUT_LABEL_META_PROPERTY);
    if (outLabel != null) {
        lt.setOutLabel((String) outLabel.getValue(), null);
      }

      Property biDirectional = pdef.getMetaProperty(BIDIRECTIONAL_META_PROPERTY);
    if (biDirectional != null) {
        // Unboxing requires a non-null Boolean value; a null value throws NullPointerException
        // here.
        boolean bidi = (Boolean) biDirectional.getValue();
        lt.setBidirectional(bidi, null);
      }

      Property inDef =
          pdef.getMetaProperty(FIRST_COLUMN_TYPE_PROPERTY);
    if (inDef != null) {
        PropertyDefinition value = (PropertyDefinition) inDef.getValue();
        // The table is given the result of cloneSelf instead of the definition object held by the
        // meta-property; the output column below is handled the same way.
        PropertyDefinition clone = (PropertyDefinition) value.cloneSelf();
        lt.setInputDefinition(clone, null);
      }

      Property outDef =
          pdef.getMetaProperty(SECOND_COLUMN_TYPE_PROPERTY);
    if (outDef != null) {
        PropertyDefinition value = (PropertyDefinition) outDef.getValue();
        PropertyDefinition clone = (PropertyDefinition) value.cloneSelf();
        lt.setOutputDefinition(clone, null);
      }
    // Called only after every meta-property has been copied onto the table.
    lt.applyDefaults();
    return lt;
  }


  public ConfigDecodable getConfigDecodable() {
    return new com.zenvavio.transformer.dad.LookupTable();
  }

  public String getRootElementName() {
    return "LookupTable";
  }

  public boolean isInstance(Object obj) {
    return obj instanceof com.zenvavio.transformer.dad.LookupTable;
  }

  /**
   * Returns null for a null value and throws IllegalArgumentException for every other value,
   * including a LookupTable.
   */
  public String getErrorMessage(Object value) {
    if (value == null) {
      return null;
    }
    else {
      throw new IllegalArgumentException(
          "Object should be instance of LookupTable" +
          " - validation should be handled automatically");
    }
  }


  /**
   * Acts only when the value is a LookupTable; any other value, including null, is ignored. Unlike
   * makeLookupTable, the column definitions go in uncloned and through the meta-property
   * definition setters, not setInputDefinition and setOutputDefinition.
   */
  public void addContextToValue(Property property,
                                PropertyDefinition pDef,
                                ConfigObject invocation,
                                int configurationIndex) {

    Object o = property.getValue();
    if (o instanceof com.zenvavio.transformer.dad.LookupTable) {
      com.zenvavio.transformer.dad.LookupTable table = (com.zenvavio.transformer.dad.LookupTable) o;
      Property inputMetaProperty = pDef.getMetaProperty(FIRST_COLUMN_TYPE_PROPERTY);
      if (inputMetaProperty != null) {
        table.setInputMetaPropertyDefinition(
                (PropertyDefinition) inputMetaProperty.getValue());
      }
      Property outputMetaProperty = pDef.getMetaProperty(SECOND_COLUMN_TYPE_PROPERTY);
      if (outputMetaProperty != null) {
        table.setOutputMetaPropertyDefinition(
                (PropertyDefinition) outputMetaProperty.getValue());
      }
    }
  }

  public boolean valuesAreShareable() {
    return false;
  }

  /**
   * Five entries in the order inLabel, outLabel, biDirectional, inType, outType;
   * getMetaPropertyDefinitions returns this same array on every call.
   */
  private static final PropertyDefinition[] METAPROPS = new PropertyDefinition[5];

  public PropertyDefinition[] getMetaPropertyDefinitions() {
    return METAPROPS;
  }
  static {
  String description =
        "If this metaproperty is set, the label for the first column of the " +
        "table will be fixed. If this metaproperty is not set, the user will be " +
        "able to choose a column label, as well as amending the " +
        "contents of the table.";
  METAPROPS[0] =
        PropertyDefinition.createOptionalDefinition(
        IN_LABEL_META_PROPERTY, "string", description);
  description =
        "If this metaproperty is set, the label for the second column of the " +
        "table will be fixed. If this property is not set, the user will be " +
        "able to choose a column label, as well as amending the " +
        "contents of the table.";
  METAPROPS[1] =
        PropertyDefinition.createOptionalDefinition(
        OUT_LABEL_META_PROPERTY, "string", description);

    description =
        "If this metaproperty is set, the bi-directional attribute of the " +
        "table will be fixed. If this metaproperty is not set, the user will be " +
        "able to select whether or not the table is bidirectional, as well as amending the " +
        "contents of the table.";
    PropertyDefinition pd = PropertyDefinition.makeBooleanMetaPropertyDefinition(
        BIDIRECTIONAL_META_PROPERTY, false, description);
    pd.setOptional(true, null);
  METAPROPS[2] = pd;


    description =
      "If this metaproperty is set, the type of the first column will be set " +
      "to the specified value, otherwise it will default to string.";
  METAPROPS[3] =
        PropertyDefinition.createOptionalDefinition(
        FIRST_COLUMN_TYPE_PROPERTY, "propertydefinition", description);
    description =
          "If this metaproperty is set, the type of the second column will be set " +
          "to the specified value, otherwise it will default to string.";
  METAPROPS[4] =
        PropertyDefinition.createOptionalDefinition(
        SECOND_COLUMN_TYPE_PROPERTY, "propertydefinition", description);
  }


  /**
   * A value that is not a LookupTable throws ClassCastException, and null throws
   * NullPointerException.
   */
  public Object getValueForTBean(Object propertyValue) {
    return ((com.zenvavio.transformer.dad.LookupTable)propertyValue).getLookup();
  }

}
