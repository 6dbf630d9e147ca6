/*
 * Supplies a code converter with its lookup table, taken from the named lookup table that the
 * TableId property refers to. Each setProperties call resolves the reference again and passes the
 * result, possibly null, to setLookup. Constraining facets are built from the property alone.
 */
package com.zenvavio.transformer.tbeans.converters;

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

	//===========================================================================
	// public static member variables
	//===========================================================================

	public static final String TABLE_ID = "TableId";

	//===========================================================================
	// constructors
	//===========================================================================

	public NamedTableCodeConverter()
	{}

	//===========================================================================
	// methods
	//===========================================================================

    //---------------------------------------------------------------------------
	// initLookup()
    //---------------------------------------------------------------------------
    /**
     * Initializes the lookup table for this converter.
     *
     * @param	configuration	the configuration object to build the converter.
     *
     * @return  the lookup table object.
     *
     */

    @Override
	protected ILookupKeys<Object> initLookup(TBeanConfiguration configuration)
    {
		// The TableId value must be a LookupTableReference or absent, as any other type fails the
		// cast.
		LookupTableReference id =
		(LookupTableReference) configuration.getPropertyValue(TABLE_ID);

		if (id != null)	{
			NamedLookupTable lt = (NamedLookupTable) id.getObject();
			if (lt != null) {
				// References inside the table are instantiated before the table is handed out as
				// the lookup.
				lt.instantiateAllReferences();
				return lt;
			}
		}

		// Reached when TableId is unset or its reference resolves to no object, so the converter
		// is left with a null lookup.
		return null;

    } // method initLookup

	@Override
	public void setProperties(ConfigObject object, Map properties, TBeanConfiguration configuration)
	{
		setLookup(initLookup(configuration));
	}
	@Override
	public Collection<ConstrainingFacet> getConstrainingFacetsForProperty(FormatSpecifications fs, Property property)
	{
		// The format specifications argument is not used here.
		return manufactureConstrainingFacetsForProperty(property);
	} // method getConstrainingFacetsForProperty

} // class NamedTableCodeConverter
