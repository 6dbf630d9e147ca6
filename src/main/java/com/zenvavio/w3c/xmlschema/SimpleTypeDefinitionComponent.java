package com.zenvavio.w3c.xmlschema;

import java.util.List;

/**
 * A simple type definition schema component.
 */
public interface SimpleTypeDefinitionComponent extends TypeDefinitionComponent {
    
    /**
     * Get the variety of the simple type definition
     * @return the variety
     */
    ComponentSimpleTypeVariety getVariety();
    
    /**
     * @return the primitive type definition
     */
    SimpleTypeDefinitionComponent getPrimitiveTypeDefinition();
    
    /**
     * This is for list varieties.
     * @return the item type definition
     */
    SimpleTypeDefinitionComponent getItemTypeDefinition();
    
    /**
     * This is for union varieties.
     * @return the member type definitions
     */
    List getMemberTypeDefinitions();
    
    /**
     * @return the fundamental facets
     */
    List<FundamentalFacet> getFundamentalFacets();
    
    /**
     * @return the constraining facets
     */
    List<ConstrainingFacet> getConstrainingFacets();
    
}
