/*
 * Edits library names kept as plain Strings. A value is reported as an error only when it is not a
 * String or when Project treats it as a reserved library name.
 */
package com.ellaria.translator.tbeans.propertyeditors;

import com.zenvavio.transformer.configfiles.Project;
import com.zenvavio.transformer.tbeans.propertyeditors.AbstractSimplePropertyEditor;

public class LibraryNameEditor extends AbstractSimplePropertyEditor
{
	public static final String RESERVED_NAME = "Logical Name is a reserved name";

	public boolean isInstance(Object o)
	{
		return o instanceof String;
	}

	public String getErrorMessage(Object o)
	{
		if (o instanceof String)
		{
			if (Project.isReservedLibraryName((String) o))
			{
				return RESERVED_NAME;
			}
			// A null message means the name is accepted.
			return null;
		}
		else
		{
			return "Object is not a valid String";
		}
	}

	public Object makeFromString(String valueString)
	{
		return valueString;
	}

}
