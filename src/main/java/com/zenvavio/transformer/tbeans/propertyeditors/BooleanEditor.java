/*
 * Creates and checks Boolean property values.
 */
package com.zenvavio.transformer.tbeans.propertyeditors;

/**
 * For Boolean type.
 */
public class BooleanEditor extends AbstractSimplePropertyEditor
{
    public boolean isInstance(Object o)
    {
        return o instanceof Boolean;
    }

    public String getErrorMessage(Object o)
    {
        if (o instanceof Boolean) return null;
        return "Object is not a valid Boolean";
    }

    /** Does 'Boolean.valueOf(value)' */
    public Object makeFromString(String value) throws Exception
    {
        // Boolean.valueOf gives true only for "true" in any letter case. "yes", "1" or null give
        // false, so this never throws.
        return Boolean.valueOf(value);
    }

}
