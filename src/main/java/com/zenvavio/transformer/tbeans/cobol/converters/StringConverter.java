/*
 * Provides the "String" business object type. Alphabetic items get a fixed pattern facet that
 * allows only letters and spaces. Validation marks USAGE unusable when a binding exists, which is
 * the reverse of the national converter's check. Value handling is delegated to the xmlschema
 * StringConverter, and the maximum-length check uses the width read from the properties in
 * setProperties.
 */
package com.zenvavio.transformer.tbeans.cobol.converters;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.PropertyDefinition;
import com.zenvavio.transformer.dad.PropertyDefinitionSet;
import com.zenvavio.transformer.dad.PropertyValueSet;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.mom.ConverterConstraintException;
import com.zenvavio.transformer.mom.SimpleNode;
import com.zenvavio.transformer.tbeans.cobol.CobolUtils;
import com.zenvavio.transformer.tbeans.cobol.bindings.BindingFactory;
import com.zenvavio.transformer.tbeans.cobol.legstar.model.XsdDataItem;
import com.zenvavio.transformer.tbeans.converters.FixedWidthAssistant;

import java.util.Map;

/**
 *  Generate a String from a PIC X or A attribute.
 */
public class StringConverter
	extends BaseCobolConverter
{
	private int _fieldWidth;

	/** {@inheritDoc} */
	public String getBOTName()
	{
		return "String";
	}
	
    /**
        * Returns dynamic properties if applicable.
        */
	public PropertyDefinitionSet getDynamicPropertyDefinitions(
		ConfigObject	owner,
		TBeanConfiguration	configuration)
	{
		try
		{
			XsdDataItem xdi = CobolUtils.makeLegstarDataItem((PropertyValueSet) owner);
			
			// Null is returned when the data item cannot be built, has no COBOL type, or building
			// it throws IllegalStateException, so callers must handle null. Types other than
			// alphabetic get the set with no additions.
			if (xdi == null || xdi.getCobolType() == null)
				return null;
			
			PropertyDefinitionSet pds = configuration.makeClonedDefinitionSet();
			
			switch (xdi.getCobolType())
			{
			case ALPHABETIC_ITEM:
				PropertyDefinition pd = PropertyDefinition.createFixedPropertyDefinition(
					"pattern",
					"patternFacet",
					"[A-Za-z ]*");
				pds.addOrReplacePropertyDefinition(pd,null);
			}
			
			return pds;
		}
		catch (IllegalStateException e)
		{
			return null;
		}
	}
	
	protected void validateConfiguration(
		ConfigObject owner,
		TBeanConfiguration configuration,
		XsdDataItem xdi)
	{
		if (BindingFactory.createBinding(xdi) != null)
			configuration.setPropertyUnusable("USAGE",
				"USAGE is not compatible with String type");
	}

	public void validate(SimpleNode node) throws ConverterConstraintException
	{
		super.validate(node);
		// _fieldWidth is set only by setProperties, so it is 0 until setProperties has run.
		FixedWidthAssistant.validateMaxLength("String", node, _fieldWidth);
	}
	
	public void setProperties(
		ConfigObject owner,
		Map	properties,
		TBeanConfiguration configuration)
	{
		setProperties(owner, properties, configuration,
			new com.zenvavio.transformer.w3c.xmlschema.converters.StringConverter());
		
		// The width is read from the raw properties map after the helper has been installed.
		_fieldWidth = FixedWidthAssistant.getLengthProperty(properties);
	}

	/**
	* Convert Java String to COBOL
	* @param o the Java String
	* @return the COBOL representation
	*/
	public String stringFromObject(Object o)
	{
		// A non-String argument throws ClassCastException.
		return (String) o;
	}
}
