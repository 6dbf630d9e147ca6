/*
 * Property editor for SqlDataSourceName values, which are created from a string and then resolved
 * against the property's project.
 */
package com.zenvavio.transformer.tbeans.propertyeditors;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.configfiles.Project;
import com.zenvavio.transformer.dad.Property;
import com.zenvavio.transformer.dad.PropertyDefinition;
import com.zenvavio.transformer.dad.simpletypes.SqlDataSourceName;

public class DataSourceNameEditor implements SimplePropertyEditor
{

    @Override
    public Object makeFromString(String s) throws Exception
    {
        return new SqlDataSourceName(s);
    }

    @Override
    public void addContextToValue(Property property, PropertyDefinition pDef, ConfigObject invocation, int configurationIndex)
    {
        Project p = property.getProject();
        SqlDataSourceName name = (SqlDataSourceName)property.getValue();
        // Resolution happens here, after construction. A name that is not valid afterwards sets
        // its validation message as the property's context error.
        name.resolveName(p);
        if (!name.isValid()) property.setContextError(name.getValidationMessage());
    }

    @Override
    public String getErrorMessage(Object value)
    {
        if (value instanceof SqlDataSourceName)
            return ((SqlDataSourceName)value).getValidationMessage();
        else
            return "Object is not a SqlDataSourceName.";
    }

    @Override
    public PropertyDefinition[] getMetaPropertyDefinitions()
    {
        // Returns an empty array, unlike the null default of AbstractSimplePropertyEditor, which
        // this class does not extend.
        return new PropertyDefinition[0];
    }

    @Override
    public boolean isInstance(Object obj)
    {
        return obj instanceof SqlDataSourceName;
    }

    @Override
    public boolean valuesAreShareable()
    {
        // Answers false, unlike AbstractSimplePropertyEditor; each value is resolved in place by
        // addContextToValue.
        return false;
    }

}
