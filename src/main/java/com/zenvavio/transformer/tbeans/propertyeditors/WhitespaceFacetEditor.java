/*
 * Supports a whiteSpace facet value in two forms. As a complex property, its element is named
 * whiteSpace and it decodes into a new empty WhitespaceFacetImpl. As simple text, the string goes
 * to the WhitespaceFacetImpl constructor.
 */
package com.zenvavio.transformer.tbeans.propertyeditors;

import com.zenvavio.transformer.configfiles.ConfigDecodable;
import com.zenvavio.transformer.w3c.xmlschema.facets.WhitespaceFacetImpl;

public class WhitespaceFacetEditor extends AbstractSimplePropertyEditor implements ComplexPropertyEditor {
	
	/**
	 * 
	 * @see com.zenvavio.transformer.tbeans.propertyeditors.ComplexPropertyEditor#getConfigDecodable()
	 */
	public ConfigDecodable getConfigDecodable() {
		// A new instance on each call, so two decoded values never share one object.
		return new WhitespaceFacetImpl();
	}

	/**
	 * 
	 * @see com.zenvavio.transformer.tbeans.propertyeditors.SimplePropertyEditor#isInstance(java.lang.Object)
	 */
	public boolean isInstance(Object obj) {
		return obj instanceof WhitespaceFacetImpl;		
	}

	/**
	 * 
	 * @see com.zenvavio.transformer.tbeans.propertyeditors.PropertyEditor#getErrorMessage(java.lang.Object)
	 */
	public String getErrorMessage(Object value) {
		// Calling this with any value throws UnsupportedOperationException, so callers cannot get
		// an error message from this editor.
		throw new UnsupportedOperationException();
	}

	/**
	 * 
	 * @see com.zenvavio.transformer.tbeans.propertyeditors.ComplexPropertyEditor#getRootElementName()
	 */
	public String getRootElementName() {
		return "whiteSpace";
	}

	/**
	 * 
	 * @see com.zenvavio.transformer.tbeans.propertyeditors.SimplePropertyEditor#makeFromString(java.lang.String)
	 */
	public Object makeFromString(String valueString) throws Exception {
		return new WhitespaceFacetImpl(valueString);
	}

}
