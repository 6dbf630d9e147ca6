package com.zenvavio.transformer.tbeans.propertyeditors;

import com.zenvavio.transformer.configfiles.ConfigObject;

/**
 * SmartReferencePropertyEditors create their values in the context of a ConfigObject, which is passed
 * to makeFromString(String valueString, ConfigObject containingProperty) as the object that contains
 * the property.
 *
 */
public interface SmartReferencePropertyEditor extends StringBasedPropertyEditor {

    /**
     * containingProperty is the object the reference is resolved from, as in new
     * SqlQueryDefinitionReference(containingProperty, valueString).
     */
    Object makeFromString(String valueString, ConfigObject containingProperty) throws Exception;

}
