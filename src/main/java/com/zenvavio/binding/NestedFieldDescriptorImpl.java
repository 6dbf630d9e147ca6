/*
 * Describes a field whose value is itself a FieldValueMap, carrying the descriptors for that
 * nested map's own fields. When FieldValueMapUtils.applyDescriptorsToMap meets such a field, the
 * map value passes the class check and these nested descriptors are applied to it recursively, or
 * to each list element when isList is true.
 */
package com.zenvavio.binding;

import java.util.Map;

public class NestedFieldDescriptorImpl implements FieldDescriptor
{
    private String                      _fieldName;
    private boolean                     _isMandatory;
    private boolean                     _isList;
    /**
     * Stored as passed, not copied, so later changes to the caller's map show through
     * getNestedDescriptors.
     */
    private Map<String, FieldDescriptor> _nestedDescriptors;

    public NestedFieldDescriptorImpl
    (
        String fieldName,
        boolean isMandatory,
        boolean isList,
        Map<String, FieldDescriptor> nestedDescriptors
    )
    {
        _fieldName = fieldName;
        _isMandatory = isMandatory;
        _isList = isList;
        _nestedDescriptors = nestedDescriptors;
    }

    @Override
    public String getFieldName()
    {
        return _fieldName;
    }

    @Override
    public String getFieldLabel()
    {
        return null;
    }

    @Override
    public int getLength()
    {
        return 0;
    }

    /**
     * Always FieldValueMap, so a non-map value such as a String fails conversion in
     * applyDescriptorToOneEntry.
     */
    @Override
    public Class getValueClass()
    {
        return FieldValueMap.class;
    }

    @Override
    public ValueListDescriptor getValueListDescriptor()
    {
        return null;
    }

    @Override
    public boolean isMandatory()
    {
        return _isMandatory;
    }

    @Override
    public DateTimeType getTemporalType()
    {
        return null;
    }

    @Override
    public boolean isList()
    {
        return _isList;
    }

    @Override
    public Map<String, FieldDescriptor> getNestedDescriptors()
    {
        return _nestedDescriptors;
    }

    @Override
    public <T extends FieldDescriptorTrait> T getTrait(Class<T> featureClass)
    {
        return null;
    }

    /**
     * Returns a new empty array on each call, and getTrait reports no trait for any class.
     */
    @Override
    public FieldDescriptorTrait[] getTraits()
    {
        return new FieldDescriptorTrait[0];
    }
}
