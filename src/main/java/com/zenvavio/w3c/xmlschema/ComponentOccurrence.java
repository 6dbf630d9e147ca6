package com.zenvavio.w3c.xmlschema;

/**
 * This is a wrapper for the restriction-handling of the minOccurs and maxOccurs - this provides the facility
 * for an occurrence constraint of "unbounded" which is a simple way of interpreting the standard restriction object
 * which can only handle maxOccurs ='unbounded' by setting the ComponentOccurrence
 * 
 * 
 */

public interface ComponentOccurrence {

    /**
     * @return true if the occurrence constraint is unbounded, in which case getValue carries no bound
     */
    public boolean isUnbounded();

    /**
     * Carries no bound when isUnbounded is true, so test that first.
     */
    public int getValue();

}
