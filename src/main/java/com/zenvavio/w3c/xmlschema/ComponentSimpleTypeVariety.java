package com.zenvavio.w3c.xmlschema;

/**
 * A ComponentSimpleTypeVariety is a restriction-handling objects which
 * indicates that a Schema aware DOM Tree contains Simple Type Component having
 * a particular variety, namely, it can be List, Atomic or Union. Types with the
 * variety of complex are not defined by this interface (see
 * ComplexTypeDefinitionComponent for reference to these objects). This
 * interface is simply a user-friendly reminder that the following objects
 * enumerated here are only valid for use in the varietyValue property defined
 * for the SimpleTypeDefinitionComponent.
 * 
 *  
 */

public class ComponentSimpleTypeVariety {

    /**
     * Private constructor keeps the varieties to the three constants, so they can be compared by
     * identity.
     */
    private ComponentSimpleTypeVariety() {
    }

    /**
     * The variety for a simple type that is neither a list nor a union.
     */
    public static final ComponentSimpleTypeVariety ATOMIC = new ComponentSimpleTypeVariety() {
        @Override
        public String toString() {
            return "atomic";
        }
    };

    public static final ComponentSimpleTypeVariety UNION = new ComponentSimpleTypeVariety() {
        @Override
        public String toString() {
            return "union";
        }
    };

    public static final ComponentSimpleTypeVariety LIST = new ComponentSimpleTypeVariety() {
        @Override
        public String toString() {
            return "list";
        }
    };
}
