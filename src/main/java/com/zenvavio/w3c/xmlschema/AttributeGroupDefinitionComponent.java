package com.zenvavio.w3c.xmlschema;

import java.util.List;

/**
 * Named attribute group exposing its attribute uses as a raw List, plus an optional wildcard.
 */
public interface AttributeGroupDefinitionComponent extends NamedSchemaComponent {

    public List getAttributeUses();
    
    public WildcardComponent getAttributeWildcard();

}
