/*
 * Property editor that builds an OGDFormat from configuration text and reports that format's
 * validation message, or a fixed message for any other object.
 */
package com.zenvavio.transformer.tbeans.ogd;

import com.zenvavio.transformer.tbeans.propertyeditors.AbstractSimplePropertyEditor;

public class OGDFormatEditor extends AbstractSimplePropertyEditor {

    @Override
    public Object makeFromString(String valueString) {
        return new OGDFormat(valueString);
    }

    @Override
    public String getErrorMessage(Object o) {
        if (o instanceof OGDFormat) return ((OGDFormat)o).getValidationMessage();
        else return "Object is not a MatchPattern";
    }

    @Override
    public boolean isInstance(Object o) {
        return o instanceof OGDFormat;
    }
}
