/*
 * Complex editor for properties whose values are PropertyDefinition objects. They are decoded from
 * a "PropertyDefinition" root element into the fresh instance returned by getConfigDecodable. The
 * editor declares no metaproperties, adds no context and marks its values as not shareable.
 */
package com.zenvavio.transformer.tbeans.propertyeditors;

import com.zenvavio.transformer.configfiles.ConfigDecodable;
import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.Property;
import com.zenvavio.transformer.dad.PropertyDefinition;

public class PropertyDefinitionEditor implements ComplexPropertyEditor {
    /**
     * An empty array rather than null, so callers can loop over it without a null check.
     */
    private static final PropertyDefinition[] METAPROPS = new PropertyDefinition[0];

    @Override
    public ConfigDecodable getConfigDecodable() {
        // A new instance on each call, so each decoded value gets its own object.
        return new PropertyDefinition();
    }

    @Override
    public String getRootElementName() {
        return "PropertyDefinition";
    }

    /**
     * @see ComplexPropertyEditor#addContextToValue(Property, PropertyDefinition, ConfigObject, int)
     */
    @Override
    public void addContextToValue(Property property, PropertyDefinition pDef, ConfigObject invocation, int configurationIndex) {
    }

    @Override
    public String getErrorMessage(Object value) {
        // Always throws UnsupportedOperationException.
        throw new UnsupportedOperationException();
    }

    @Override
    public PropertyDefinition[] getMetaPropertyDefinitions() {
        return METAPROPS;
    }

    @Override
    public boolean isInstance(Object obj) {
        return obj instanceof PropertyDefinition;
    }

    @Override
    public boolean valuesAreShareable() {
        return false;
    }
}
