/*
 * Turns property text into a TestFileValue tied to the object holding the property, and that value
 * later resolves the name to a test data file. The editor adds no context, shares no values and
 * returns null rather than an array for meta-property definitions.
 */
package com.zenvavio.transformer.tbeans.propertyeditors;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.Property;
import com.zenvavio.transformer.dad.PropertyDefinition;

public class TestFileEditor implements SmartReferencePropertyEditor {
	/**
	 * 
	 * @see com.zenvavio.transformer.tbeans.propertyeditors.SimplePropertyEditor#isInstance(java.lang.Object)
	 */
	public boolean isInstance(Object o) {
		return o instanceof TestFileValue;
	}

	/**
	 * 
	 * @see com.zenvavio.transformer.tbeans.propertyeditors.PropertyEditor#getErrorMessage(java.lang.Object)
	 */
	public String getErrorMessage(Object o) {
		// Only null yields a null message; every other value, a TestFileValue included, throws
		// IllegalArgumentException.
		if (o == null)
			return null;
		throw new IllegalArgumentException(
				"Object should be instance of TestFileValue - validation should be handled automatically");
	}

	/**
	 * 
	 * @see com.zenvavio.transformer.tbeans.propertyeditors.SimplePropertyEditor#addContextToValue(com.zenvavio.transformer.dad.Property,
	 *      com.zenvavio.transformer.dad.PropertyDefinition,
	 *      com.zenvavio.transformer.configfiles.ConfigObject, int)
	 */
	public void addContextToValue(Property property, PropertyDefinition pDef, ConfigObject invocation,
			int configurationIndex) {
		// do nothing
	}

	/**
	 * 
	 * @see com.zenvavio.transformer.tbeans.propertyeditors.SimplePropertyEditor#valuesAreShareable()
	 */
	public boolean valuesAreShareable() {
		return false;
	}

	/**
	 * 
	 * @see com.zenvavio.transformer.tbeans.propertyeditors.PropertyEditor#getMetaPropertyDefinitions()
	 */
	public PropertyDefinition[] getMetaPropertyDefinitions() {
		return null;
	}

	/**
	 * 
	 * @see com.zenvavio.transformer.tbeans.propertyeditors.SmartReferencePropertyEditor#makeFromString(java.lang.String,
	 *      com.zenvavio.transformer.configfiles.ConfigObject)
	 */
	public Object makeFromString(String s, ConfigObject containingProperty) {
		// An empty name becomes the placeholder "- NONE -", so "" yields a TestFileValue named "-
		// NONE -"; a null s throws NullPointerException from length().
		String stringToUse = s.length() == 0 ? "- NONE -" : s;
		return new TestFileValue(containingProperty, stringToUse);
	}

}
