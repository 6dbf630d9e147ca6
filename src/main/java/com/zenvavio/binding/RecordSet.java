package com.zenvavio.binding;

import java.util.List;
import java.util.Map;

/**
 * The contents of an opaque List of value maps at a level where the list can
 * logically be interpreted.
 */
public interface RecordSet
{
    /**
     * Returns a Map of FieldDescriptor, keyed by field name, describing
     * the contents of the list.
     *
     * @return the Map of FieldDescriptor describing the contents of the list.
     */
    public Map<String, FieldDescriptor> getDescriptors();

    /**
     * Returns the list of rows as FieldValueMap objects.
     *
     * @return the list of rows as FieldValueMap objects.
     */
    public List<FieldValueMap> getRows();

    /**
     * Returns a flag indicating whether further rows are available.
     *
     * @return true if further rows are available, or false if there are no further rows.
     */
    public boolean hasMoreRows();

    /**
     * Returns a count of the approximate number of rows yet to come if hasMoreRows() is true,
     * otherwise the return is a nullish value.
     *
     * @return the count of the approximate number of rows yet to come.
     */
    public long getMoreRowCount();
}
