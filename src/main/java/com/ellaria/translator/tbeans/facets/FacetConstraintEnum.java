/*
 * Maps schema facet names to the constraint kinds that the facet classes act on, with each
 * constant holding its exact facet name string, and fromFacetName does the reverse lookup.
 */
package com.ellaria.translator.tbeans.facets;

import java.util.Arrays;
import java.util.Objects;

public enum FacetConstraintEnum {

    CHECK_MIN_LENGTH("minLength"),
    CHECK_MAX_LENGTH("maxLength"),
    CHECK_TOTAL_DIGITS("totalDigits"),
    CHECK_FRACTION_DIGITS("fractionDigits"),
    COMPARE_MIN_EXCLUSIVE("minExclusive"),
    COMPARE_MAX_EXCLUSIVE("maxExclusive"),
    COMPARE_MIN_INCLUSIVE("minInclusive"),
    COMPARE_MAX_INCLUSIVE("maxInclusive"),
    ACCEPT_SCIENTIFIC_NOTIFICATION("acceptScientificNotation"),
    ;

    private final String facetName;

    FacetConstraintEnum(String facetName) {
        this.facetName = facetName;
    }

    private String getFacetName() {
        return facetName;
    }

    public static FacetConstraintEnum fromFacetName(String name){
        if(Objects.isNull(name))
            throw new IllegalArgumentException("Invalid facet name");

        // The lookup is a case-sensitive scan. For example, "maxLength" gives CHECK_MAX_LENGTH,
        // while "MaxLength" or null throws IllegalArgumentException.
        return Arrays.stream(values()).filter(e -> name.equals(e.getFacetName())).findAny()
                .orElseThrow(() -> new IllegalArgumentException("Invalid facet name"));
    }
}
