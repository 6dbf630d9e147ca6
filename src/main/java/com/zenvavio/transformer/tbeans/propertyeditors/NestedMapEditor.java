/*
 * Declares properties whose values are NestedMapOfStrings: a new instance is handed out for
 * decoding and values are recognised by type, while error checking, added context and
 * meta-properties are all absent.
 */
package com.zenvavio.transformer.tbeans.propertyeditors;

import com.zenvavio.transformer.configfiles.ConfigDecodable;
import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.Property;
import com.zenvavio.transformer.dad.PropertyDefinition;
import com.zenvavio.transformer.util.NestedMapOfStrings;

/** This editor provides support for properties whose value
 * is a nested map of strings.
 */
public class NestedMapEditor
        implements ComplexPropertyEditor
{

    public ConfigDecodable getConfigDecodable() {
        return new NestedMapOfStrings();
    }

    public String getRootElementName() {
        return "NestedMap";
    }

    public boolean isInstance(Object obj) {
        return obj instanceof NestedMapOfStrings;
    }

    /**
     * Always returns null, so every value, even one of another type, is reported as error free.
     */
    public String getErrorMessage(Object value) {
        return null;
    }

    public void addContextToValue(Property property,
                                  PropertyDefinition pDef, ConfigObject invocation,
                                  int configurationIndex) {
    }

    public boolean valuesAreShareable() {
        return false;
    }

    /**
     * Returns null rather than an empty array.
     */
    public PropertyDefinition[] getMetaPropertyDefinitions() {
        return null;
    }
}
