/*
 * Returns the part of an input string after the first occurrence of a configured separator, or the
 * whole string when the separator does not occur. validateConfiguration requires a non-empty
 * String separator, which setProperties stores for mapString.
 */
package com.zenvavio.transformer.tbeans.mappers;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.ActionRuntime;
import com.zenvavio.transformer.dad.FunctionCall;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.tbeans.StringMapperFunction;

import java.util.Map;

public class GetRightOfSeparator extends StringMapperFunction
{
	private static final String NAME_SEPARATOR = "Separator";
	
	private String _separator;
			
	public void validateConfiguration(ConfigObject owner, TBeanConfiguration configuration)
	{
		Object	o = configuration.getPropertyValue(NAME_SEPARATOR);

		if(o == null)
		{
			configuration.setPropertyUnusable(NAME_SEPARATOR, "must be specified");
		}
		if(!(o instanceof String))
		{
			configuration.setPropertyUnusable(NAME_SEPARATOR, "must be String");
		}
		else
		{
			String	sep = (String)o;

			if(sep.length() == 0)
			{
				configuration.setPropertyUnusable(NAME_SEPARATOR, "must be specified");
			}
		}
	}
	
	public void setProperties(ConfigObject owner, Map properties, TBeanConfiguration configuration)
	{
		_separator = (String) properties.get(NAME_SEPARATOR);
		
	}
	
	public String mapString(FunctionCall owner, Map properties, ActionRuntime runtime, Object input)
	{
		// Null input or the absent-node marker maps to an empty string.
		if(input == null || input == "** absent node **")
		{
			return "";
		}
		
		String s = (String) input;

		// Only the first match counts: with separator "::" and input "a::b::c", idx is 1 and the
		// result is the substring from 3, "b::c".
		int idx = s.indexOf(_separator);
		if(idx != -1)
		{
			return s.substring(idx + _separator.length());
		}
		
		return s;
		
	}

}
