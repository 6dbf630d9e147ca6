package com.zenvavio.w3c.xmlschema;

/**
 * A ComponentDerivation is an interface to the new restriction-handling
 * objects which identify how a Complex Type or Element Declaration was
 * derived. The interface is simply a user-friendly reminder that the following
 * objects enumerated here are only valid for use in the derivationMethod
 * property defined for the TypeDefinition object. These include a type of
 * derivation (list, restriction, extension TBD) or an object to indicate that
 * substitution occurred.
 * 
 *  
 */

public class ComponentDerivation {

    /**
     * Private constructor limits instances to the constants below, so identity comparison with ==
     * is how derivations are told apart.
     */
    private ComponentDerivation() {
    }
    
    public static final ComponentDerivation EXTENSION = new ComponentDerivation() {
        @Override
        public String toString() {
            return "extension";
        }
    };

    public static final ComponentDerivation RESTRICTION = new ComponentDerivation() {
        @Override
        public String toString() {
            return "restriction";
        }
    };
    
    public static final ComponentDerivation LIST = new ComponentDerivation() {
        @Override
        public String toString() {
            return "list";
        }
    };
    
    public static final ComponentDerivation UNION = new ComponentDerivation() {
        @Override
        public String toString() {
            return "union";
        }
    };
    
    public static final ComponentDerivation SUBSTITUTION = new ComponentDerivation() {
        @Override
        public String toString() {
            return "substitution";
        }
    };

    /**
     * Must match the number of constants declared above, five now; update it when adding one.
     */
    static final short NO_OF_DERIVATIONS_DEFINED = 5;
   
}
