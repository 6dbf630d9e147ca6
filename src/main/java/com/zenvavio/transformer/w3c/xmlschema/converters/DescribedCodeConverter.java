/*
 * String converter for "Code" values backed by the lookup table in the "Codes" property.
 * setProperties runs the StringConverter setup first, then keeps the table's lookup for callers of
 * getLookup. addAdditionalFacets walks every supplied property and merges the facets it yields
 * into the caller's list without duplicates. A LookupTable property becomes an enumeration facet
 * of its entries' input values; other properties fall back to StringConverter's handling.
 */
package com.zenvavio.transformer.w3c.xmlschema.converters;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.FormatSpecifications;
import com.zenvavio.transformer.dad.LookupTable;
import com.zenvavio.transformer.dad.Property;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.lookup.HasLookup;
import com.zenvavio.transformer.lookup.ILookupKeys;
import com.zenvavio.transformer.w3c.xmlschema.facets.EnumerationFacetImpl;
import com.zenvavio.w3c.xmlschema.ConstrainingFacet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DescribedCodeConverter extends StringConverter implements HasLookup
{
	/**
	 * Lookup taken from the "Codes" table; null until setProperties runs.
	 */
	private ILookupKeys<Object> _lookup;

	
	public String getBOTName()
	{
		return "Code";
	}

	public ILookupKeys<Object> getLookup()
	{
		return _lookup;
	}

	public void setProperties(ConfigObject context, Map props, TBeanConfiguration config)
	{
		super.setProperties(context, props, config);
		
		// Get the lookup table from the configuration
		LookupTable lt = (LookupTable) config.getPropertyValue("Codes");

		// Initialize the lookup
		_lookup = lt.getLookup();
	}
	
	protected void addAdditionalFacets(ConfigObject context,
																		Map props,
																		TBeanConfiguration config,
																		List<ConstrainingFacet> vstList)
	{
		for (Iterator it = props.keySet().iterator(); it.hasNext();)
		{
			String key = (String) it.next();
			// A key with no matching property gives a null p, which
			// getConstrainingFacetsForProperty turns into null, so that key adds nothing.
			Property p = config.getProperty(key);
			
			// Some properties do not affect the facets written to the schema. In 
			// such cases, this method will return null or an empty list.
			Collection<ConstrainingFacet> vsts =
				getConstrainingFacetsForProperty((FormatSpecifications)context, p);
			if (vsts != null)
			{
				for(ConstrainingFacet vst : vsts)
				{
					// contains compares with equals, so a facet equal to one already in the list,
					// from the caller or an earlier property, is not added again.
					if (!vstList.contains(vst))
						vstList.add(vst);
				}
			}
		}
	}
	
	public Collection<ConstrainingFacet> getConstrainingFacetsForProperty(FormatSpecifications fs, Property p)
	{
		if (p == null)
			return null;
		
		Object o = p.getValue();
		// Example: a table whose entries have inputs "A", "B" and "C" becomes one enumeration
		// facet listing [A, B, C] in table order. The result is a singleton list, so callers
		// cannot add to it.
		if (o instanceof LookupTable)
		{
			LookupTable lt = (LookupTable) o;
			int entryCount = lt.getTableEntryCount();
			List<Object> list = new ArrayList<Object>(entryCount);
			for(int x = 0; x < entryCount; x++)
				list.add(lt.getTableEntry(x).getIn());
			EnumerationFacetImpl facet = new EnumerationFacetImpl();
			facet.setList(list);
			return Collections.singletonList((ConstrainingFacet)facet);
		}
		
		// Values that are not tables get whatever facets StringConverter derives for them.
		return super.getConstrainingFacetsForProperty(fs, p);
	}
	
}
