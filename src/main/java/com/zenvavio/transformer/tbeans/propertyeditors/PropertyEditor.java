/*
 * Contract shared by all property editors: a type test for values, an error message for a value, a
 * hook that adds context once a value exists, a flag for whether values may be shared, and the
 * editor's metaproperty definitions.
 */
package com.zenvavio.transformer.tbeans.propertyeditors;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.Property;
import com.zenvavio.transformer.dad.PropertyDefinition;

public interface PropertyEditor {

    boolean isInstance(Object obj);

    String getErrorMessage(Object value);

    void addContextToValue(Property property, PropertyDefinition pDef, ConfigObject invocation, int configurationIndex);

    boolean valuesAreShareable();

    PropertyDefinition[] getMetaPropertyDefinitions();
}
