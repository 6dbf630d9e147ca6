/*
 * Editor for RootContainerDefinition values, which can be made from a path string or decoded from
 * a "RootContainerDefinition" element. addContextToValue binds the definition's local disk locator
 * to the invocation's project. It then checks that the file exists unless the ValidateExistence
 * metaproperty says otherwise. It reuses DiskFileEditor's metaproperty definitions and reports no
 * error messages of its own.
 */
package com.zenvavio.transformer.tbeans.propertyeditors;

import com.zenvavio.transformer.configfiles.ConfigDecodable;
import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.configfiles.DiskFileLocator;
import com.zenvavio.transformer.configfiles.RootContainerDefinition;
import com.zenvavio.transformer.dad.Property;
import com.zenvavio.transformer.dad.PropertyDefinition;

public class RootContainerDefinitionEditor implements SimplePropertyEditor, ComplexPropertyEditor {
    /**
     * @see PropertyEditor#isInstance(Object)
     */
    @Override
    public boolean isInstance(Object o) {
        return ((o instanceof RootContainerDefinition));
    }

    /**
     * @see PropertyEditor#getErrorMessage(Object)
     */
    @Override
    public String getErrorMessage(Object o) {
        // Always null; problems are reported through setContextError in addContextToValue.
        return null;

    }

    /**
     * @see ComplexPropertyEditor#addContextToValue(Property, PropertyDefinition, ConfigObject, int)
     */
    @Override
    public void addContextToValue(Property property, PropertyDefinition pDef, ConfigObject invocation, int configurationIndex) {
        RootContainerDefinition rcd = (RootContainerDefinition) property.getValue();
        if (rcd != null) {
            DiskFileLocator dfv = rcd.getLocalConfigServerDefinition();
            if (dfv != null) {
                // The project is set before requireExists and compute, so the existence check runs
                // with the invocation's project.
                dfv.setProject(invocation.getProject());
                // The default behaviour should be to enforce existence of the file
                Property p = pDef.getMetaProperty("ValidateExistence");
                String s = (p == null) ? null : p.getValue().toString();
                // The check runs when ValidateExistence is absent or equals "Always". Any other
                // value, for example "Never", skips it.
                if (p == null || "Always".compareTo(s) == 0) {
                    dfv.requireExists();
                    dfv.compute();
                    if (!dfv.isValid()) {
                        property.setContextError(dfv.getValidationMessage());
                    }
                }
            }
        }
    }

    /**
     * @see SimplePropertyEditor#valuesAreShareable()
     */
    @Override
    public boolean valuesAreShareable() {
        return false;
    }

    /**
     * @see com.zenvavio.transformer.tbeans.propertyeditors.PropertyEditor#getMetaPropertyDefinitions()
     */
    @Override
    public PropertyDefinition[] getMetaPropertyDefinitions() {
        // Shares the metaproperty array declared by DiskFileEditor.
        return DiskFileEditor.METAPROPS;
    }

    /**
     * @see com.zenvavio.transformer.tbeans.propertyeditors.SimplePropertyEditor#makeFromString(java.lang.String)
     */
    @Override
    public Object makeFromString(String valueString) {
        return RootContainerDefinition.makeRootContainerDefinitionForPath(valueString);
    }

    @Override
    public ConfigDecodable getConfigDecodable() {
        return new RootContainerDefinition();
    }

    @Override
    public String getRootElementName() {
        return "RootContainerDefinition";
    }
}
