package com.zenvavio.w3c.xmlschema;

/**
 * A particle gives minimum and maximum occurrence constraints for a term held as an untyped
 * Object.
 */
public interface ParticleComponent extends SchemaComponent {

    public ComponentOccurrence getMinOccurs();
    
    public ComponentOccurrence getMaxOccurs();
    
    public Object getTerm(); // ElementDeclaration or ModelGroup reference

}
