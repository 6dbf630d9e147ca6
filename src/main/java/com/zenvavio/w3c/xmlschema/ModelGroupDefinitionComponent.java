package com.zenvavio.w3c.xmlschema;

/**
 * Gives a model group a name and target namespace.
 */
public interface ModelGroupDefinitionComponent extends NamedSchemaComponent {
    
    public ModelGroupComponent getModelGroup();

}
