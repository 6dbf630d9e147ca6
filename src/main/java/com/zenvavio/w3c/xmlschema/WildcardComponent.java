package com.zenvavio.w3c.xmlschema;

import com.zenvavio.transformer.w3c.xmlschema.exporter.ExportSerializer;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Interface representing a wildcard.
 * <p/>
 * This is generally represented in schema with the element any or the attribute anyAttribute.
 */
public interface WildcardComponent {
    
    /**
     * @return true if any namespace is accepted
     */
    boolean anyNamespace();
    
    /**
     * @return true if the absent namespace is accepted
     */
    boolean absentNamespace();
    
    /**
     * Whether the namespace is not accepted.
     * @param name the namespace
     */
    boolean notNamespace(Object name);

    /**
     * Whether the namespace is accepted
     * @param name the namespace
     */
    boolean containsNamespace(Object name);

    /**
     * @return true if the elements should be skipped
     */
    boolean skipProcessContents();
    
    /**
     * @return true if the elements should be lax
     */
    boolean laxProcessContents();
    
    /**
     * @return true if the elements should be strict
     */
    boolean strictProcessContents();

    /**
     * Writes this wildcard through the serializer, starting from the attributes the caller
     * supplies. Any SAX error from the serializer is passed on to the caller.
     */
    void serialize(ExportSerializer serializer, AttributesImpl attributes)
        throws SAXException;
}
