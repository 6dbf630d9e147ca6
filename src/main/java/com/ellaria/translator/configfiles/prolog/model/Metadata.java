package com.ellaria.translator.configfiles.prolog.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Metadata block of a library prolog: name/value properties in the order they were read or added.
 * The list starts empty, not null, and keeps duplicate names.
 */
public class Metadata
{

    /**
     * The getter returns this list itself, so callers add and remove properties through it.
     */
    private List<MetadataProperty> metadataPropertyList;

    public Metadata()
    {
        this.metadataPropertyList = new ArrayList<>();
    }

    public List<MetadataProperty> getMetadataPropertyList()
    {
        return metadataPropertyList;
    }

    /**
     * One Property element of the Metadata block, with its Name and Value.
     */
    public static class MetadataProperty
    {

        private String name;
        private String value;

        /**
         * Name and value stay null until set, for filling a property field by field.
         */
        public MetadataProperty()
        {
        }

        public MetadataProperty(String name, String value)
        {
            this.name = name;
            this.value = value;
        }

        public String getName()
        {
            return name;
        }

        public String getValue()
        {
            return value;
        }

        public void setName(String name)
        {
            this.name = name;
        }

        public void setValue(String value)
        {
            this.value = value;
        }
    }
}
