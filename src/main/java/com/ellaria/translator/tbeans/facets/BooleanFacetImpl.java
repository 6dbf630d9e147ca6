/*
 * Holds a boolean constraining facet whose value is parsed from a string and whose behaviour is
 * chosen by the name passed to fleshOut. When that name maps to ACCEPT_SCIENTIFIC_NOTIFICATION and
 * the value is false, validateLexicalValue rejects lexical values that contain an exponent marker;
 * in every other case it accepts. fleshOut has to run before getFacetName or validateLexicalValue,
 * because both read the action it sets.
 */
package com.ellaria.translator.tbeans.facets;

import com.zenvavio.validation.ValidatedValue;
import com.zenvavio.w3c.xmlschema.ConstrainingFacet;
import com.zenvavio.w3c.xmlschema.SchemaValidityFailure;

public class BooleanFacetImpl implements ConstrainingFacet, ValidatedValue
{
    public BooleanFacetImpl(String value)
    {
        // Boolean.parseBoolean gives true only for "true", ignoring case; null or any other text
        // gives false.
        this.value = Boolean.parseBoolean(value);
    }

    private final boolean value;
    private String name;
    private FacetConstraintEnum action;

    public void fleshOut(String name)
    {
        // Calling again with the same name is allowed and only recomputes the action, but a
        // different name throws.
        if (this.name != null && !this.name.equals(name)) throw
                new IllegalArgumentException("Cannot rename ComparableFacetImpl from '" +
                        this.name + "' to '" + name + "'");

        this.name = name;
        this.action = FacetConstraintEnum.fromFacetName(name);
    }

    @Override
    public String toString()
    {
        return String.valueOf(value);
    }
    @Override
    public String getFacetName() {
        // The acceptScientificNotation facet reports itself under the name "scientificNotation";
        // every other action reports the stored name.
        switch(action){
            case ACCEPT_SCIENTIFIC_NOTIFICATION:
                return "scientificNotation";
            default:
                return name;
        }
    }
    @Override
    public Object getFacetValue() {
        return value;
    }
    @Override
    public boolean facetIsFixed() {
        return false;
    }
    @Override
    public boolean facetAppliesToLexicalValues() {
        return true;
    }
    @Override
    public boolean isValid() {
        return true;
    }
    @Override
    public String getValidationMessage() {
        return null;
    }
    @Override
    public boolean canRestrict(ConstrainingFacet candidate) {
        return false;
    }
    @Override
    public SchemaValidityFailure validateValue(Object objectValue) {
        throw new UnsupportedOperationException();
    }
    @Override
    public SchemaValidityFailure validateLexicalValue(String lexicalValue) {
        if(FacetConstraintEnum.ACCEPT_SCIENTIFIC_NOTIFICATION == action){
            // An "E" or "e" anywhere in the text counts as an exponent marker. For example, with
            // value false, "1.5E3" fails and "1500" passes; with value true, both pass.
            if(!this.value && (lexicalValue.contains("E") ||lexicalValue.contains("e"))){
                return new SchemaValidityFailure("cvc-datatype-valid",
                        "The value '"+lexicalValue+"' is not valid, as values in scientific notation are not permitted");
            }
        }
        return null;
    }
}
