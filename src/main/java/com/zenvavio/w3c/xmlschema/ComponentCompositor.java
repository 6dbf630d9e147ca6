package com.zenvavio.w3c.xmlschema;

/**
 * A ComponentCompositor is a restriction-handling object which indicates that particles must appear in a certain order
 * (sequence), that any one particle may appear in an element (choice) or that any order of elements can occur (all).
 * This it is only valid for the ModelGroup property.
 * 
 *
 */

public class ComponentCompositor {

    private ComponentCompositor() {
    }

    // 0 = sequence, 1 = choice, 2 = all; anything else yields null
    public static ComponentCompositor makeComponentCompositor(int c) {
        // Returns shared singletons, so compositors can be compared with ==; an unknown code gives
        // null, not an exception.
        switch(c) {
            case 0:
                return SEQUENCE;
            case 1:
                return CHOICE;
            case 2:
                return ALL;
            default:
                return null;
        }
    }
    
    /**
     * Anonymous subclasses exist only to supply toString; the private constructor limits the set
     * to these three.
     */
    public static final ComponentCompositor SEQUENCE = new ComponentCompositor() {
        @Override
        public String toString() {
            return "sequence";
        }
    };

    public static final ComponentCompositor CHOICE = new ComponentCompositor() {
        @Override
        public String toString() {
            return "choice";
        }
    };

    public static final ComponentCompositor ALL = new ComponentCompositor() {
        @Override
        public String toString() {
            return "all";
        }
    };
}
