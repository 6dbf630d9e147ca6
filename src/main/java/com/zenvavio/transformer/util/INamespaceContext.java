package com.zenvavio.transformer.util;

import java.util.List;

import javax.xml.namespace.NamespaceContext;

/**
 * Extends NamespaceContext by adding some useful methods
 */
public interface INamespaceContext extends NamespaceContext
{
// NamespaceContext provides getNamespaceURI(), getPrefix() and getPrefixes()

    /**
     * @return Prefixes, as a collection.
     */
    public List<String> getPrefixes();

    /**
     * @return  true if no prefixes are defined
     */
    public boolean isEmpty();

    /**
     * @return The default ("inherited") namespace URI.<BR>
     *         null if no default namespace is defined
     *
     *         This is a convenience method to allow code in several classes and methods to 
     *         use the NamespaceContext both with, and without, a default namespace
     *
     *         For any NamespaceContext that does not implement a default stack, this method
     *         will consistently return null
     */
    public String
    getInheritedNamespace();

}
