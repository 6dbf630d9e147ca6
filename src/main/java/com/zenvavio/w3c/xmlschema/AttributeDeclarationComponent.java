/*
 * Describes an attribute declaration: its simple type, scope and optional default or fixed value.
 * A second serialize variant also receives the attribute set to write.
 */
package com.zenvavio.w3c.xmlschema;

import com.zenvavio.transformer.w3c.xmlschema.exporter.ExportSerializer;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

public interface AttributeDeclarationComponent extends NamedSchemaComponent {
    
    public SimpleTypeDefinitionComponent getTypeDefinition();
    
    public ComponentScope getScope();
    
    public ComponentValueConstraint getValueConstraint();

    void serialize(ExportSerializer serializer, AttributesImpl attrs) throws SAXException;

}
