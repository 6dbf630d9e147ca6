/*
 * Edits a property whose value stays a plain String: parsing returns the input unchanged, any
 * String is accepted with no error message, no context is added, values are not shared and no
 * meta-properties are defined.
 */
package com.zenvavio.transformer.tbeans.propertyeditors;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.Property;
import com.zenvavio.transformer.dad.PropertyDefinition;

public class StoredProcedureEditor implements SimplePropertyEditor {

	@Override
	public Object makeFromString(String s) throws Exception {
		return s;
	}

	@Override
	public boolean isInstance(Object obj) {
		return obj instanceof String;
	}

	@Override
	public String getErrorMessage(Object value) {
		return null;
	}

	@Override
	public void addContextToValue(Property property, PropertyDefinition pDef, ConfigObject invocation,
			int configurationIndex) {
	}

	@Override
	public boolean valuesAreShareable() {
		return false;
	}

	@Override
	public PropertyDefinition[] getMetaPropertyDefinitions() {
		return new PropertyDefinition[0];
	}

}
