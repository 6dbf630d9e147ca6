/*
 * Code converter whose lookup comes from a lookup table stored in its configuration under the
 * Codes property, and which describes its allowed values to schema-facet consumers as an
 * enumeration of that table's input codes.
 */
package com.zenvavio.transformer.tbeans.converters;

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

public class EmbeddedTableCodeConverter extends AbstractCodeConverter {

    public static final String NAME_TABLE = "Codes";

    @Override
    protected ILookupKeys<Object> initLookup(TBeanConfiguration configuration) {
        // The property is cast directly, so the Codes value must be a LookupTable.
        LookupTable lt = (LookupTable)configuration.getPropertyValue(NAME_TABLE);
        return lt.getLookup();
    }

    @Override
    public void setProperties(ConfigObject owner, Map properties, TBeanConfiguration configuration) {
        // The properties map is not used; the lookup is built from the configuration alone.
        setLookup(initLookup(configuration));
    }

    /*
     * the number of table entries to offer as codes; subclasses may override
     */
    protected int getRealEntryCount(LookupTable lt) {
        return lt.getTableEntryCount();
    }

    /*
     * A lookup table value yields an enumeration facet of its input codes;
     * other values fall back to the manufactured facets.
     */
    @Override
    public Collection<ConstrainingFacet> getConstrainingFacetsForProperty(FormatSpecifications fs, Property p) {
        // A missing property, or a table with no counted entries, yields null rather than an empty
        // collection.
        if (p == null) {
            return null;
        }
        Object o = p.getValue();
        if (o instanceof LookupTable) {
            LookupTable lt = (LookupTable)o;
            int entryCount = getRealEntryCount(lt);
            if (entryCount == 0) {
                return null;
            }
            List<Object> list = new ArrayList<Object>(entryCount);
            for (int x = 0; x < entryCount; x++) {
                // Only the input side of each entry is listed, taken from the first
                // getRealEntryCount entries in table order.
                list.add(lt.getTableEntry(x).getIn());
            }
            EnumerationFacetImpl facet = new EnumerationFacetImpl();
            facet.setList(list);
            return Collections.singletonList((ConstrainingFacet)facet);
        }
        // Values that are not lookup tables use the facets inherited from the parent converter.
        return manufactureConstrainingFacetsForProperty(p);
    }
}
