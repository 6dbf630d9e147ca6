/*
 * Edits XmlBlock values built from their text and validated by the block's own
 * getValidationMessage. It declares one optional boolean meta-property, BlockNotFinal, built once
 * in a static initializer, and marks its values as shareable.
 */
package com.zenvavio.transformer.tbeans.propertyeditors;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.Property;
import com.zenvavio.transformer.dad.PropertyDefinition;
import com.zenvavio.transformer.dad.simpletypes.XmlBlock;

public class XmlBlockEditor implements SimplePropertyEditor {

	/**
	 * Shared one-element array filled by the static block below; every instance of this editor
	 * returns this same array.
	 */
	private static PropertyDefinition[] METAPROPS = new PropertyDefinition[1];
	public static final String BLOCK_NOT_FINAL_META_PROPERTY = "BlockNotFinal";

	static {
		PropertyDefinition pd = PropertyDefinition.makeBooleanMetaPropertyDefinition(BLOCK_NOT_FINAL_META_PROPERTY, false,
				"True if dropdown list is for Block, false if for Final");
		pd.setOptional(true, null);
		METAPROPS[0] = pd;
	}
	
	/**
	 * @see com.zenvavio.transformer.tbeans.propertyeditors.SimplePropertyEditor#makeFromString(java.lang.String)
	 */
	public Object makeFromString(String s) throws Exception {
		return new XmlBlock(s);
	}

	/**
	 * @see com.zenvavio.transformer.tbeans.propertyeditors.SimplePropertyEditor#isInstance(java.lang.Object)
	 */
	public boolean isInstance(Object obj) {
		return (obj instanceof XmlBlock);
	}

	/**
	 * @see com.zenvavio.transformer.tbeans.propertyeditors.SimplePropertyEditor#getErrorMessage(java.lang.Object)
	 */
	public String getErrorMessage(Object value) {
		// The cast assumes an XmlBlock: any other type throws ClassCastException, and null throws
		// NullPointerException at the next call.
		XmlBlock xb = (XmlBlock)value;
		return xb.getValidationMessage();
	}

	/**
	 * 
	 * @see com.zenvavio.transformer.tbeans.propertyeditors.SimplePropertyEditor#addContextToValue(com.zenvavio.transformer.dad.Property, com.zenvavio.transformer.dad.PropertyDefinition, com.zenvavio.transformer.configfiles.ConfigObject, int)
	 */
	public void addContextToValue(Property property,
			PropertyDefinition pDef,
			ConfigObject invocation,
			int configurationIndex) {
		// NO-OP
	}

	/**
	 * 
	 * @see com.zenvavio.transformer.tbeans.propertyeditors.SimplePropertyEditor#valuesAreShareable()
	 */
	public boolean valuesAreShareable() {
		// Returns true, unlike StoredProcedureEditor and TestFileEditor, which return false.
		return true;
	}

	/**
	 * 
	 * @see com.zenvavio.transformer.tbeans.propertyeditors.PropertyEditor#getMetaPropertyDefinitions()
	 */
	public PropertyDefinition[] getMetaPropertyDefinitions() {
		// Returns the shared static array itself, not a copy, so a change made by one caller
		// affects every instance of this editor.
		return METAPROPS;
	}

}
