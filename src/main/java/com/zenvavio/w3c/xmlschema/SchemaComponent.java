package com.zenvavio.w3c.xmlschema;

import com.zenvavio.transformer.w3c.xmlschema.exporter.ExportSerializer;

import org.xml.sax.SAXException;

/**
 * Root of most schema components, requiring each to write itself to an ExportSerializer.
 */
public interface SchemaComponent {

    void serialize(ExportSerializer serializer) throws SAXException;

}
