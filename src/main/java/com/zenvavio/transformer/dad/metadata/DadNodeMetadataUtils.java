package com.zenvavio.transformer.dad.metadata;

import com.zenvavio.transformer.dad.DadNode;
import com.zenvavio.transformer.dad.FormatSpecifications;
import com.zenvavio.transformer.dad.PropertyDefinitionSet;
import com.zenvavio.transformer.lookup.HasLookup;
import com.zenvavio.transformer.lookup.IDiscoverKeys;
import com.zenvavio.transformer.lookup.ILookupKeys;
import com.zenvavio.transformer.tbeans.Converter;
import com.zenvavio.transformer.tbeans.propertyeditors.ListPropertyValue;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * Utility methods for use with {@link DadNode} metadata
 * 
 */
public class DadNodeMetadataUtils
{
  private DadNodeMetadataUtils()
  {
    throw new UnsupportedOperationException("DadNodeUtils is non-instantiable");
  }

  /**
   * Gets a {@link ILookupKeys} for the collection of keys that represent valid
   * values for this DAD. If the converter provides a lookup, that lookup is
   * returned; otherwise, if the format specifications define an "enumeration"
   * property, an <code>ILookupKeys</code> over the enumerated values is
   * returned. In all other cases <code>null</code> is returned.
   * 
   * @param dn
   * @return the keys for this DAD, or <code>null</code>
   */
  public static ILookupKeys<Object> getLookupMapForCodes(DadNode dn)
  {
    Converter converter = dn.dgetConverter();
    FormatSpecifications fs = dn.dgetFormatSpecifications();
    ILookupKeys<Object> lm = null;

    // A converter lookup takes priority; when the converter provides one, the "enumeration"
    // property is never consulted, even if getLookup returns null.
    if (converter instanceof HasLookup)
    {
      HasLookup acc = (HasLookup) converter;

      lm = acc.getLookup();
    }
    else if ((fs != null) && (fs.dgetPropertiesMap() != null)
        && (fs.dgetPropertiesMap().get("enumeration") != null))
    {
      // The cast assumes the "enumeration" entry is a ListPropertyValue; any other value type
      // fails here with a ClassCastException.
      ListPropertyValue val = (ListPropertyValue) (fs.dgetPropertiesMap()
          .get("enumeration"));

      return new EnumLookup(val.getList());
    }

    return lm;
  }

  /**
   * Implementation of the {@link ILookupKeys} and {@link IDiscoverKeys}
   * interfaces using a {@link List} of code values
   * 
   * 
   */
  private static class EnumLookup
      implements ILookupKeys<Object>, IDiscoverKeys<Object>
  {

    /**
     * The list is held by reference, so later changes to it show through getKeys and containsKey.
     */
    private List _list;

    EnumLookup(List list)
    {
      _list = list;
    }

    @Override
    public Set<Object> getKeys()
    {
      // Duplicate codes in the list collapse to a single key in the returned set.
      return new HashSet<Object>(_list);
    }

    @Override
    public boolean containsKey(Object key)
    {
      // Lookup is a linear scan of the list and uses equals, so keys must match the listed values'
      // types exactly.
      return _list.contains(key);
    }

    @Override
    public void resetCache()
    {
      // nothing to do
    }

    @Override
    public Class getKeyClass()
    {
      return Object.class;
    }

    @Override
    public PropertyDefinitionSet getKeyAndValuePropertyDefinitionSet()
    {
      return null;
    }
  }
}
