package com.zenvavio.w3c.xmlschema;

/**
 * Binds one use of an attribute declaration to a required flag and its own value constraint.
 */
public interface AttributeUseComponent extends SchemaComponent {
    
    public boolean isRequired();
    
    public AttributeDeclarationComponent getAttributeDeclaration();
    
    public ComponentValueConstraint getValueConstraint();

}
