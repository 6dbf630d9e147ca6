package com.zenvavio.transformer.dad.simpletypes;

public interface IPathSpecification
{
    /**
     * Path of the node from the document root rather than from the context shown by
     * getContextName.
     */
    public Path getAbsolutePath();

    public NodeSpecType getNodeSpecType();

    /**
     * The name to show as the initial element in the path in the user interface
     * @return context element name.
     */
    public String getContextName();
}
