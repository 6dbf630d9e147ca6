/*
 * Default SimplePropertyEditor behaviour for editors whose values need no context: values are
 * shareable and no meta-properties are declared.
 */
package com.zenvavio.transformer.tbeans.propertyeditors;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.Property;
import com.zenvavio.transformer.dad.PropertyDefinition;

public abstract class AbstractSimplePropertyEditor implements SimplePropertyEditor
{
    /** Not usefully supported for this type of editor. */
    public void addContextToValue(Property property, PropertyDefinition pDef, ConfigObject invocation, int configurationIndex)
    {
    }

    public boolean valuesAreShareable()
    {
        return true;
    }
    
    /**
     * Null is the default; ComparableFacetEditor overrides this to declare its BOT meta-property.
     */
    public PropertyDefinition[] getMetaPropertyDefinitions()
    {
        return null;
    }

}
