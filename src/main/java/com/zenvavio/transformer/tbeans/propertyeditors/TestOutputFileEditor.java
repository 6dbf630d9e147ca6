package com.zenvavio.transformer.tbeans.propertyeditors;

import com.zenvavio.transformer.configfiles.ConfigObject;

/**
 * Editor for a String that represents the name of a test output file.
 */
public class TestOutputFileEditor extends TestFileEditor {
	
	/**
	 * 
	 * @see com.zenvavio.transformer.tbeans.propertyeditors.SmartReferencePropertyEditor#makeFromString(java.lang.String,
	 *      com.zenvavio.transformer.configfiles.ConfigObject)
	 */
	public Object makeFromString(String s, ConfigObject containingProperty) {
		// Same as the parent editor, except the value is flagged as a build output file so it
		// resolves in the test output location.
		String stringToUse = s.length() == 0 ? "- NONE -" : s;
		return new TestFileValue(containingProperty, stringToUse, true);
	}

}
