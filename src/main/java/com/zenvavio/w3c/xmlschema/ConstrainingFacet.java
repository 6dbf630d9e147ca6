package com.zenvavio.w3c.xmlschema;

/**
 * Used to represent the set of constraining facets defined in XML Schema.
 * The fundamental facets are represented by {@link FundamentalFacet}.
 * 
 * 
 *  
 */
public interface ConstrainingFacet {

    public String getFacetName();

    public Object getFacetValue();

    public boolean facetIsFixed();

    public boolean facetAppliesToLexicalValues();

    /**
     * The validateValue() and validateLexicalValue() methods may return null if the object passed validates correctly.
     * If the validation fails then the SchemaValidityFailure object is returned.
     */
    public SchemaValidityFailure validateValue(Object obj);

    public SchemaValidityFailure validateLexicalValue(String lexicalValue);

    /**
     * Says whether this facet can narrow the given one when a type is derived by restriction.
     */
    public boolean canRestrict(ConstrainingFacet other);

    /**
     * Names of the XML Schema facets; acceptScientificNotation is not one of the standard facets.
     */
    public static final String LENGTH_FACET_NAME               = "length";
    public static final String MINLENGTH_FACET_NAME            = "minLength";
    public static final String MAXLENGTH_FACET_NAME            = "maxLength";
    public static final String PATTERN_FACET_NAME              = "pattern";
    public static final String ENUMERATION_FACET_NAME          = "enumeration";
    public static final String WHITESPACE_FACET_NAME           = "whiteSpace";
    public static final String MAXINCLUSIVE_FACET_NAME         = "maxInclusive";
    public static final String MAXEXCLUSIVE_FACET_NAME         = "maxExclusive";
    public static final String MINEXCLUSIVE_FACET_NAME         = "minExclusive";
    public static final String MININCLUSIVE_FACET_NAME         = "minInclusive";
    public static final String MULTIPLEOF_FACET_NAME           = "multipleOf";
    public static final String TOTALDIGITS_FACET_NAME          = "totalDigits";
    public static final String FRACTIONDIGITS_FACET_NAME       = "fractionDigits";
    public static final String ACCEPT_SCIENTIFIC_NOTATION_NAME = "acceptScientificNotation";

}
