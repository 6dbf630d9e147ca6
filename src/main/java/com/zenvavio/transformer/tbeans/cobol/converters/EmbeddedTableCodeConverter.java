/*
 * Code converter whose lookup table is stored inline as the value of the "Codes" property.
 * setProperties installs that table's lookup. When facets are requested for a property whose value
 * is a LookupTable, they are built as a single enumeration of each entry's input value, in table
 * order; any other property value goes to the inherited manufacture method.
 */
package com.zenvavio.transformer.tbeans.cobol.converters;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.FormatSpecifications;
import com.zenvavio.transformer.dad.LookupTable;
import com.zenvavio.transformer.dad.Property;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.lookup.ILookupKeys;
import com.zenvavio.transformer.w3c.xmlschema.facets.EnumerationFacetImpl;
import com.zenvavio.w3c.xmlschema.ConstrainingFacet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class EmbeddedTableCodeConverter
	extends AbstractCodeConverter
{
	public static final String NAME_TABLE	= "Codes";
	
	protected ILookupKeys<Object> initLookup(TBeanConfiguration configuration)
	{
		// The Codes property must hold a LookupTable here.
		LookupTable lt = (LookupTable) configuration.getPropertyValue(NAME_TABLE);
		return lt.getLookup();
	}
	
	/** {@inheritDoc} */
	public void setProperties(
		ConfigObject owner,
		Map	properties,
		TBeanConfiguration configuration)
	{
		// The owner and the properties map are not used; the lookup comes only from the
		// configuration.
		setLookup(initLookup(configuration));
	}

	/**
	 * This protected hook lets a subclass report a different usable entry count than the table's
	 * own count.
	 */
	protected int getRealEntryCount(LookupTable lt)
	{
		return lt.getTableEntryCount();
	}

	/**
	 * {@inheritDoc}
	 */
	public Collection<ConstrainingFacet> getConstrainingFacetsForProperty(
		FormatSpecifications	fs,
		Property				p)
	{
		if (p == null)
			return null;
		
		Object o = p.getValue();
		if (o instanceof LookupTable)
		{
			LookupTable lt = (LookupTable) o;
			int entryCount = getRealEntryCount(lt);
			
			// An empty table yields null rather than an empty enumeration facet.
			if (entryCount == 0)
				return null;
			
			// A table with 3 entries whose input values are A, B and C gives one enumeration facet
			// listing A, B, C.
			List<Object> list = new ArrayList<Object>(entryCount);
			
			for (int x = 0; x < entryCount; x++)
				list.add(lt.getTableEntry(x).getIn());
			
			EnumerationFacetImpl facet = new EnumerationFacetImpl();
			facet.setList(list);
			
			return Collections.singletonList((ConstrainingFacet) facet);
		}
		
		return this.manufactureConstrainingFacetsForProperty(p);
	}
}
