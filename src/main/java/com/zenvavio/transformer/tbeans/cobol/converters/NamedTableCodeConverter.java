/*
 * Code converter whose lookup is a named table reached through the "TableId" property. initLookup
 * returns null when either the reference or the table it points to is absent, and setProperties
 * passes that null straight to setLookup. Facets always come from the inherited manufacture
 * method.
 */
package com.zenvavio.transformer.tbeans.cobol.converters;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.FormatSpecifications;
import com.zenvavio.transformer.dad.NamedLookupTable;
import com.zenvavio.transformer.dad.Property;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.dad.smartreferences.LookupTableReference;
import com.zenvavio.transformer.lookup.ILookupKeys;
import com.zenvavio.w3c.xmlschema.ConstrainingFacet;

import java.util.Collection;
import java.util.Map;

public class NamedTableCodeConverter
	extends AbstractCodeConverter
{
	public static final String TABLE_ID	= "TableId";

	protected ILookupKeys<Object> initLookup(TBeanConfiguration configuration)
	{
		LookupTableReference id = (LookupTableReference) configuration.getPropertyValue(TABLE_ID);
		
		if (id != null)
		{
			NamedLookupTable lt = (NamedLookupTable) id.getObject();

			if (lt != null)
			{
				// instantiateAllReferences is called on the table before it is handed out as the
				// lookup.
				lt.instantiateAllReferences();
				return lt;
			}
		}
		
		return null;
	}
	
	/** {@inheritDoc} */
	public void setProperties(
		ConfigObject owner,
		Map	properties,
		TBeanConfiguration configuration)
	{
		setLookup(initLookup(configuration));
	}

	public Collection<ConstrainingFacet> getConstrainingFacetsForProperty(
		FormatSpecifications	fs,
		Property				p)
	{
		// Unlike the embedded-table converter, this method builds no enumeration from table
		// entries.
		return this.manufactureConstrainingFacetsForProperty(p);
	}
}
