/*
 * Property editor that builds a CTMFormat from a configuration string and reports that object's
 * validation message as its error text.
 */
package com.zenvavio.transformer.tbeans.ctm;

import com.zenvavio.transformer.tbeans.propertyeditors.AbstractSimplePropertyEditor;

public class CTMFormatEditor extends AbstractSimplePropertyEditor {

	public Object makeFromString(String valueString) {
		return new CTMFormat(valueString);
	}

	public String getErrorMessage(Object o) {
		if (o instanceof CTMFormat)
			return ((CTMFormat) o).getValidationMessage();
		// Any other object gets this fixed message instead.
		return "Object is not a MatchPattern";
	}

	public boolean isInstance(Object o) {
		return o instanceof CTMFormat;
	}
}
