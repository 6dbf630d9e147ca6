package com.zenvavio.w3c.xmlschema;

/**
 * A FundamentalFacet provides a method for accessing Fundamental Facets,
 * exposing each facet's name and value.
 * 
 *  
 */

public abstract class FundamentalFacet {

    String _name;

    String _value;

    /**
     * Package-private, so subclasses exist only inside this package.
     */
    FundamentalFacet(String name, String value) {
        _name = name;
        _value = value;
    }

    public String getFacetName() {
        return _name;
    }

    public String getFacetValue() {
        return _value;
    }

    static final String ORDERED_STRING          = "ordered";
    static final String BOUNDED_STRING          = "bounded";
    static final String CARDINALITY_STRING      = "cardinality";
    static final String NUMERIC_STRING          = "numeric";

    static final String TRUE_STRING             = "true";
    static final String FALSE_STRING            = "false";

    // a value for Ordered
    static final String PARTIAL_STRING          = "partial";
    static final String TOTAL_STRING            = "total";

    // a values for Cardinality
    static final String FINITE_STRING           = "finite";
    /**
     * Value text includes a space and must match exactly.
     */
    static final String COUNTABLY_INFINITE_STRING = "countably infinite";
}
