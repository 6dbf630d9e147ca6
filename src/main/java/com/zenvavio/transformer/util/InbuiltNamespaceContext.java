package com.zenvavio.transformer.util;

import java.util.Iterator;
import java.util.List;

import javax.xml.XMLConstants;

/**
 * Namespace context holding only the inbuilt xml and xmlns bindings.<P>
 * 
 * As a singleton, we create it once and return a single instance<BR>
 *   return InbuiltNamespaceContext.getInstance();<BR>
 * This assists in identifying its usage
 */
public class InbuiltNamespaceContext implements INamespaceContext
{
    /**
     * The bindings are fixed after construction and never changed, so the single instance can be
     * shared.
     */
    private static final InbuiltNamespaceContext INSTANCE = new InbuiltNamespaceContext();
    private final NamespaceBindings _delegate = new NamespaceBindings();

    private InbuiltNamespaceContext()
    {
        _delegate.add(XMLConstants.XML_NS_PREFIX, XMLConstants.XML_NS_URI);
        _delegate.add(XMLConstants.XMLNS_ATTRIBUTE, XMLConstants.XMLNS_ATTRIBUTE_NS_URI);
    }

    /**
     * @return  The one and only instance
     */
    public static InbuiltNamespaceContext getInstance()
    {
        return INSTANCE;
    }

    public String getNamespaceURI(String prefix)
    {
        return _delegate.getNamespaceURI(prefix);
    }

    public String getPrefix(String namespaceURI)
    {
        return _delegate.getPrefix(namespaceURI);
    }

    public Iterator getPrefixes(String namespaceURI)
    {
        return _delegate.getPrefixes(namespaceURI);
    }

    public List<String> getPrefixes()
    {
        return _delegate.getPrefixes();
    }

    public boolean isEmpty()
    {
        return _delegate.isEmpty();
    }

    public String getInheritedNamespace()
    {
        return _delegate.getInheritedNamespace();
    }
}
