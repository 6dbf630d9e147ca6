package com.ellaria.translator.configfiles.prolog.model;

/**
 * A pluggable container named in a library prolog (a PluggableConstant element): its name, its
 * location and an optional description.
 */
public class PluggableContainer
{

    private String name;
    private String location;
    private String description;

    /**
     * All fields stay null until set.
     */
    public PluggableContainer()
    {
    }

    /**
     * Copies the fields of the source, so a copied prolog can change its entries without changing
     * the source's.
     */
    public PluggableContainer(PluggableContainer src)
    {
        // The fields are Strings, which cannot change, so copying the references is enough for an
        // independent copy.
        this.name = src.name;
        this.location = src.location;
        this.description = src.description;
    }

    public String getName()
    {
        return name;
    }

    public String getLocation()
    {
        return location;
    }

    public String getDescription()
    {
        return description;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public void setLocation(String location)
    {
        this.location = location;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }
}
