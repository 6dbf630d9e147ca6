/*
 * An enumeration facet that checks typed values, not lexical text, against a list of allowed
 * literals. fleshOut converts each literal string with the data type's literal converter. It keeps
 * the successes in compatibleList and records any failures in a cached message that isValid and
 * getValidationMessage read. validateValue then compares a value against the converted entries.
 * fleshOut therefore has to run before validateValue; otherwise the list is empty and every value
 * is rejected.
 */
package com.ellaria.translator.tbeans.facets;

import com.zenvavio.transformer.dad.BusinessObjectType;
import com.zenvavio.transformer.mom.BotConstructionException;
import com.zenvavio.transformer.w3c.xmlschema.facets.EnumerationFacetImpl;
import com.zenvavio.w3c.xmlschema.ConstrainingFacet;
import com.zenvavio.w3c.xmlschema.SchemaValidityFailure;

import java.util.ArrayList;
import java.util.List;

public class ObjectEnumerationFacetImpl extends EnumerationFacetImpl implements ConstrainingFacet {
    public static final String OBJECT_ENUM_FACET_NAME = "objectEnumerationFacet";


    /**
     * The compatible list is the list of elements that can be successfully converted
     * by the data type's literal converter.
     */
    private List<Object> compatibleList = new ArrayList<Object>();

    /*Cached Validation message for isValid() and getValidationMessage()*/
    private String _errorString = null;

    @Override
    public boolean facetAppliesToLexicalValues() {
        return false;
    }
    @Override
    public SchemaValidityFailure validateValue(Object objectValue) {
        for(Object value : compatibleList){
            // Each entry is cast to Comparable and compared with compareTo, so a match follows the
            // type's ordering rather than equals. The first entry that compares equal ends the
            // search with no failure.
            Comparable<Object> numVal = (Comparable<Object>)value;
            if(numVal.compareTo(objectValue) == 0)

                return null; //we have a positive match
        }
        return new SchemaValidityFailure("cvc-enumeration-valid", "Value '" + objectValue.toString() + "' not allowed");
    }
    @Override
    public SchemaValidityFailure validateLexicalValue(String lexicalValue) {
        throw new UnsupportedOperationException();
    }



    public void fleshOut(String typeString, BusinessObjectType dataType) {
        // Calling again with the same type string converts the whole list again; a different name
        // throws.
        if (getFacetName() != null && !getFacetName().equals(typeString)) throw
                new IllegalArgumentException("Cannot rename ComparableFacetImpl from '" +
                        getFacetName() + "' to '" + typeString + "'");

        List<String> nonCompatibleList = new ArrayList<String>();
        // The list is replaced rather than appended to, so repeated fleshOut calls do not pile up
        // entries.
        compatibleList = new ArrayList<Object>();
        String exceptionMessage = "";
        for (String listNum : getListOfStrings()) {
            try {
                Object o = dataType.getConverterForLiteral().objectFromString(listNum);
                compatibleList.add(o);
            }
            catch (BotConstructionException e) {
                // Only the last failure's message is kept, and it appears in the error text only
                // when exactly one literal failed.
                exceptionMessage =  ": " + e.getMessage()+" ";
                nonCompatibleList.add(listNum);
            }
        }

        if (nonCompatibleList.isEmpty()) {
            _errorString = null;
        }
        else if (nonCompatibleList.size() == 1) {
            // For example, literals "1" and "x" checked against an integer type give "Element not
            // compatible with <type> : <reason> (x)".
            _errorString = String.format("Element not compatible with %s %s(%s)",
                    dataType.getName(), exceptionMessage, nonCompatibleList.get(0));
        }
        else {
            // When two or more literals fail, the message gives their count and at most the first
            // three of them.
            _errorString = String.format("%d elements not compatible with %s (%s)",
                    nonCompatibleList.size(), dataType.getName(),
                    getNonCompatibleElements(nonCompatibleList)
            );
        }

    }

    /**
     * For example, failures [a,b,c,d] give "List (a,b,c,...)", while [a,b] gives "List (a,b)".
     */
    private static String getNonCompatibleElements(List<String> nc) {
        int maxSize = 3; // any number. For readability only
        int size = Math.min(nc.size(), maxSize);

        StringBuilder sb = new StringBuilder("List (");
        for (int i=0; i<size; ++i) {
            sb.append(nc.get(i));
            if (i<size-1) sb.append(",");
        }
        if (nc.size()>maxSize) sb.append(",..."); // only when size>maxSize

        sb.append(")");
        return sb.toString();
    }

    public boolean isValid() {
        return _errorString == null;
    }

    public String getValidationMessage() {
        return _errorString;
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }

    @Override
    public boolean equals(Object other) {
        return super.equals(other);
    }
}
