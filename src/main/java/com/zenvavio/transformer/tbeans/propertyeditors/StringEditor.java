/*
 * Treats a String as its own parsed form; validation yields a null message for a String and an
 * error text for anything else.
 */
package com.zenvavio.transformer.tbeans.propertyeditors;

public class StringEditor extends AbstractSimplePropertyEditor {


	@Override
	public boolean isInstance(Object o) {
		return o instanceof String;
	}
	@Override
	public String getErrorMessage(Object o) {
		if (o instanceof String)
			return null;
		return "Object is not a valid String";
	}

	@Override
	public Object makeFromString(String valueString) {
		return valueString;
	}

}
