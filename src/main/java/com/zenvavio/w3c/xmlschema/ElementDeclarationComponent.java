/*
 * Describes an element declaration: its type, scope, value constraint, nillable and abstract
 * flags, substitution-group head and sets of blocked derivations. A second serialize variant also
 * takes an attribute set.
 */
package com.zenvavio.w3c.xmlschema;

import com.zenvavio.transformer.w3c.xmlschema.exporter.ExportSerializer;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

public interface ElementDeclarationComponent extends NamedSchemaComponent {
    
    public TypeDefinitionComponent getTypeDefinition();
    
    public ComponentScope getScope();
    
    public ComponentValueConstraint getValueConstraint();
    
    public boolean isNillable();
    
    public ElementDeclarationComponent getSubstitutionGroupAffiliation();
    
    public ComponentBlockValues getSubstitutionGroupExclusions();
    
    public ComponentBlockValues getDisallowedSubstitutions();
    
    public boolean isAbstract();

    void serialize(ExportSerializer serializer, AttributesImpl attrs) throws SAXException;

}
