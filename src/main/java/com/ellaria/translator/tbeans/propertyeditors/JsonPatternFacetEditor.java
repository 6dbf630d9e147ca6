/*
 * Simple editor whose values are JsonPatternFacetImpl objects built straight from their strings,
 * and which reports those values as shareable.
 */
package com.ellaria.translator.tbeans.propertyeditors;

import com.ellaria.translator.tbeans.facets.JsonPatternFacetImpl;
import com.zenvavio.transformer.tbeans.propertyeditors.AbstractSimplePropertyEditor;

public class JsonPatternFacetEditor  extends AbstractSimplePropertyEditor
{
	@Override
	public Object makeFromString(String s)
	{
		return new JsonPatternFacetImpl(s);
	}

	@Override
	public boolean isInstance(Object obj)
	{
		return obj instanceof JsonPatternFacetImpl;
	}

	/**
	 * Any call throws UnsupportedOperationException.
	 */
	@Override
	public String getErrorMessage(Object value)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean valuesAreShareable()
	{
		return true;
	}
}
