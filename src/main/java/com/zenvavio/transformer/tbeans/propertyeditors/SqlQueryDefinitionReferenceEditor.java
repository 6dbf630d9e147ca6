/*
 * Makes SqlQueryDefinitionReference values from a string, bound to the object that contains the
 * property. The editor adds no context, declares no metaproperties and marks its values as not
 * shareable.
 */
package com.zenvavio.transformer.tbeans.propertyeditors;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.Property;
import com.zenvavio.transformer.dad.PropertyDefinition;
import com.zenvavio.transformer.dad.smartreferences.SqlQueryDefinitionReference;

public class SqlQueryDefinitionReferenceEditor implements SmartReferencePropertyEditor {

    @Override
    public boolean isInstance(Object obj) {
        return obj instanceof SqlQueryDefinitionReference;
    }

    @Override
    public String getErrorMessage(Object value) {
        // A null value has no error. Any non-null value throws IllegalArgumentException.
        if (value == null) {
            return null;
        } else {
            throw new IllegalArgumentException(
                    "Object should be instance of SqlQueryDefinitionReference - validation should be handled automatically");
        }
    }

    @Override
    public void addContextToValue(Property property, PropertyDefinition pDef, ConfigObject invocation, int configurationIndex) {
    }

    @Override
    public boolean valuesAreShareable() {
        return false;
    }

    @Override
    public PropertyDefinition[] getMetaPropertyDefinitions() {
        // Null rather than an empty array, so callers must check for null before looping.
        return null;
    }

    @Override
    public Object makeFromString(String valueString, ConfigObject containingProperty) {
        // A new reference on each call, built with the containing object and the raw string.
        return new SqlQueryDefinitionReference(containingProperty, valueString);
    }

}
