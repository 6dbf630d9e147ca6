package com.zenvavio.w3c.xmlschema;

/**
 * Base type definition schema component.
 */
public interface TypeDefinitionComponent extends NamedSchemaComponent {

    /**
     * A type definition must always be derived from another type definition,
     * thus the base type, except the special type anyType
     * @return the base type definition
     */
    TypeDefinitionComponent getBaseTypeDefinition();
    
    /**
     * Get the derivation method represented by this component
     * @return the derivation method
     */
    ComponentDerivation getDerivationMethod();
    
    /**
     * Get the final represented by this element
     * @return the final
     */
    ComponentBlockValues getFinal();
}
