package com.zenvavio.w3c.xmlschema;

/**
 * Identifies a facet which can be compared with another facet to determine if 
 * its value is within (greater than or less than) the supplied facet.
 */
public interface ComparableConstrainingFacet extends ConstrainingFacet, Comparable {

}
