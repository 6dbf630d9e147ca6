package com.zenvavio.transformer.tbeans.swift;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.Property;
import com.zenvavio.transformer.dad.PropertyDefinition;
import com.zenvavio.transformer.tbeans.propertyeditors.SimplePropertyEditor;

/**
* Property editor for Swift format patterns.
*/
public class SwiftFormat2007Editor implements SimplePropertyEditor
{
// ----------------------------------------------
//	C L A S S   V A R I A B L E S
// ----------------------------------------------

	/** Third level property name for the decimal point character in a numeric. Swift allows '.' or ',' as decimal point. */
	public static final String DECIMAL_MARK = "DecimalMark";

	// Meta-property definitions.
	private static final PropertyDefinition[] META_PROPERTIES = new PropertyDefinition[1];
	static
	{
		PropertyDefinition pd = PropertyDefinition.createOptionalDefinition( DECIMAL_MARK, "string",
					"The character which represents the decimal point." );
		// The default "," matches the default mark in SwiftFormat.
		Property smDefault = Property.createStringValue( "DefaultValue", "," );
		pd.addMetaProperty( smDefault, null );
		META_PROPERTIES[ 0 ] = pd;
	}
	
// ----------------------------------------------
//	I N S T A N C E   M E T H O D S
// ----------------------------------------------

	@Override
	public Object makeFromString( String valueString )
	{
		return new SwiftFormat2007( valueString );
	}
		
	@Override
	public void addContextToValue( Property property, PropertyDefinition pDef, ConfigObject invocation, int configurationIndex )
	{
		// Any value other than exactly "." falls back to ','.
		Property metaProperty = pDef.getMetaProperty( DECIMAL_MARK );
		
		// This cast fails for values that makeFromString did not create.
		SwiftFormat2007 format = (SwiftFormat2007)property.getValue();
		if ( metaProperty != null && ".".equals( metaProperty.getValue() ))
			format.setDecimalMark( '.' );
		else
			format.setDecimalMark( ',' );
	}
		
	/**
	 * False because addContextToValue sets the decimal mark on the value, so each property needs
	 * its own instance.
	 */
	@Override
	public boolean valuesAreShareable()
		{ return false; }
					
	@Override
	public PropertyDefinition[] getMetaPropertyDefinitions()
		{ return META_PROPERTIES; }
		
	@Override
	public String getErrorMessage( Object o )
	{
		if ( o instanceof SwiftFormat2007 )
			return ((SwiftFormat2007)o).getValidationMessage();
		else
			return "Object is not a MatchPattern";
	}

	@Override
	public boolean isInstance( Object o )
		{ return o instanceof SwiftFormat2007; }
}
