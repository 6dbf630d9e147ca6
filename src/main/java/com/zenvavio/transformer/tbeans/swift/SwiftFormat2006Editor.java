package com.zenvavio.transformer.tbeans.swift;

import com.zenvavio.transformer.tbeans.propertyeditors.AbstractSimplePropertyEditor;

/**
* Property editor for Swift format patterns for SRU2006.
*
* @see SwiftFormat2006
*/ 
public class SwiftFormat2006Editor extends AbstractSimplePropertyEditor
{
// ----------------------------------------------
//	I N S T A N C E   M E T H O D S
// ----------------------------------------------

	@Override
	public Object makeFromString( String valueString )
	{
		// The new format is not checked here; problems are reported afterwards through
		// getErrorMessage.
		return new SwiftFormat2006( valueString );
	}
		
	@Override
	public String getErrorMessage( Object o )
	{
		// The message comes from the format's own validation; any other object gets the generic
		// message.
		if ( o instanceof SwiftFormat2006 )
			return ((SwiftFormat2006)o).getValidationMessage();
		else
			return "Object is not a MatchPattern";
	}

	@Override
	public boolean isInstance( Object o )
		{ return o instanceof SwiftFormat2006; }
}
