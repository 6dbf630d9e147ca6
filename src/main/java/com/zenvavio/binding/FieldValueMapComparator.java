package com.zenvavio.binding;

import java.util.Comparator;
import java.util.List;

/**
 * General purpose comparator for sorting field value maps.
 * <p>
 * Sorting uses the first fields using Comparable's compareTo method, with
 * successive fields used to resolve equivalency. Any field may be optional
 * or have directional sensitivity to achieve either ascending or descending
 * order.
 * </p>
 * <p>
 * Field values must be Comparable. Null values are sorted first
 * (NULL, NULL) => 0, (NULL, 'A') < 0.
 * </p>
 */
public class FieldValueMapComparator implements Comparator<FieldValueMap> {

    private List<String>  _fieldNames;
    private List<Boolean> _sortAscendings;
    private List<Boolean> _caseInsensitives;

    /**
     * Convenience form for when caller does not wish to
     * care about case or direction of sort.
     * @param fieldNames Fields to be sorted (in precedence order). May be empty.
     *
     * @see #FieldValueMapComparator(java.util.List, java.util.List)
     * @see #FieldValueMapComparator(java.util.List, java.util.List, java.util.List)
     */
    public FieldValueMapComparator(List<String> fieldNames) {
       this(fieldNames, null);
    }


    /**
     * Convenience form for when caller wishes to specify direction of sort
     * but doesn't care about case (in which case the comparison is case sensitive).
     * @param fieldNames Fields to be sorted (in precedence order). May be empty.
     * @param ascendings Direction associated with each (null means that all are ascending)
     *
     * @see #FieldValueMapComparator(java.util.List)
     * @see #FieldValueMapComparator(java.util.List, java.util.List, java.util.List)
     */
    public FieldValueMapComparator(List<String> fieldNames, List<Boolean> ascendings) {
        this(fieldNames, ascendings, null);
    }


    /**
     * Initialises comparator with the fields/directions that should be used to sort values.
     *
     * @param fieldNames Fields to be sorted (in precedence order). May be empty.
     * @param ascendings True means field is to be ordered in ascending order (ie: a, b, c...) (null means all are ascending) 
     * @param caseInsensitives True means sorting is case insensitive (null means false). Ignored unless field values are Strings.
     *
     * @see #FieldValueMapComparator(java.util.List)
     * @see #FieldValueMapComparator(java.util.List, java.util.List)
     */
    public FieldValueMapComparator(List<String> fieldNames, List<Boolean> ascendings, List<Boolean> caseInsensitives) {
        _fieldNames      = fieldNames;
        _sortAscendings  = ascendings;
        _caseInsensitives = caseInsensitives;

        // When direction or case lists are given, they must line up position for position with
        // fieldNames. If fieldNames is null and either list is given, this throws a
        // NullPointerException.
        if (_sortAscendings != null && _fieldNames.size() != _sortAscendings.size()) {
            throw new IllegalArgumentException("Parameter Lists should be the same size. _fieldNames.size() = " + _fieldNames.size()
                                                +  " _sortAscendings.size() = " + _sortAscendings.size());
        }

        if (_caseInsensitives != null && _fieldNames.size() != _caseInsensitives.size()) {
            throw new IllegalArgumentException("Parameter Lists should be the same size. _fieldNames.size() = " + _fieldNames.size()
                                                +  " _caseInsensitives.size() = " + _caseInsensitives.size());
        }
    }



    public int compare(FieldValueMap o1, FieldValueMap o2) {
        for (int i=0; i < _fieldNames.size(); i++) {
            Object value1 = o1.get(_fieldNames.get(i));
            Object value2 = o2.get(_fieldNames.get(i));
            // A null entry in the ascendings list throws a NullPointerException when it is unboxed
            // at 1069.
            Boolean sortAsc = (_sortAscendings == null) ? true : _sortAscendings.get(i);
            // A null entry in caseInsensitives throws a NullPointerException here when it is
            // unboxed.
            boolean caseInsensitive = (_caseInsensitives == null) ? false : _caseInsensitives.get(i);

            int c = compareObjects(value1, value2, caseInsensitive);
            if (c != 0) {
                // The first field that differs decides the result, and later fields are only
                // tie-breakers. Nulls sort first when ascending and last when descending.
                return (sortAsc) ? c : -c;  // Choose or invert differential according to direction specified on field used
            }
        }
        return 0;
    }


    /**
     * Compares object values.
     * <p>
     * Comparable should have been used to define ordering for
     * all contained value objects. Null values are sorted
     * immediately before any non-null value.
     * </p>
     *
     * @param o1        One object to compare
     * @param o2        Other object to compare
     * @param caseInsensitive Case sensitivity application (irrelevant unless objects are Strings)
     *
     * @return negative if o1 less than o2, positive if o1 greater than o2 or 0 if o1 and o2 are equivalent.
     */
    private static int compareObjects(Object o1, Object o2, boolean caseInsensitive) {
        if (o1 == null) {
            return (o2 == null) ? 0 : -1;
        }

        if (o2 == null) {
            return 1;
        }

        if (o1 instanceof Comparable) {
            if (caseInsensitive && o1 instanceof String) {
                // If o1 is a String but o2 is not, the cast throws a ClassCastException.
                return ((String) o1).compareToIgnoreCase((String)o2);    // Treats strings as a special case
            }
            // If the classes cannot be compared with each other, compareTo may throw a
            // ClassCastException.
            return ((Comparable<Object>) o1).compareTo(o2);
        }

        throw new IllegalArgumentException("Cannot compare value which does not implement Comparable - " + o1);
    }

}
