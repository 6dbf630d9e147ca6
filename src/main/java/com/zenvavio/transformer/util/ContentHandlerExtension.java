/*
 * Joins SAX content callbacks and namespace lookup in one type.
 */
package com.zenvavio.transformer.util;

import javax.xml.namespace.NamespaceContext;

import org.xml.sax.ContentHandler;

public interface ContentHandlerExtension extends ContentHandler, NamespaceContext
{

}
