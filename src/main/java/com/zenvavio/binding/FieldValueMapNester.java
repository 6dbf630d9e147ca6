package com.zenvavio.binding;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * FieldValueMap inspection and manipulation methods for nesting
 * and flattening hierarchical structures.
 * <p>
 * JSON is hierarchical (lists of records contain nested elements,
 * records contain collections) whereas FieldValueMap instances
 * come with limitations designed to match the tabular structure
 * of databases and marshalling to fixed length strings.
 * </p>
 *
 */
public class FieldValueMapNester {


    ////////////////////////////////////////////////////////////////////////////////////////////////
    //// Static methods ////////////////////////////////////////////////////////////////////////////


    /**
     * Transforms a potentially nested series of FieldValueMaps representing
     * some hierarchical structure in tree form to a single FieldValueMap
     * which may then be safely used in databases etc (none of which
     * understand graphs or hierarchical aggregations etc).
     * <p>
     * Where the input FieldValueMaps encode the same (flattened) field
     * name more than once, the value processed last overrides the others.
     * </p>
     *
     * @param nested FieldValueMap which may be arbitrarily nested
     * @param separator Character used to separate the chained nested values.
     *                  This character should not be used in any of the field
     *                  names.
     * @return FieldValueMap which is safe for use with modules which do not
     *         support non-scalar FieldValueMaps.
     */
    public static FieldValueMap flatten(FieldValueMap nested, char separator) {
        // The result is always a FieldValueHashMap.
        return new FieldValueMapNester(separator, FieldValueMapUtils.FIELDVALUE_HASHMAP_FACTORY).flatten(nested);
    }


    /**
     * Transforms a potentially flattened series of FieldValueMaps representing
     * nested values as compound keys to eliminate structures which contain
     * FieldValueMaps with chained nested values.
     * <p>
     * Lists of FieldValueMaps within the input are processed to
     * eliminate cascading compound keys.
     * </p>
     * <p>
     * <b>NB:</b> Reversibility is NOT guaranteed
     * (i.e. provided by the inverse operation).
     * </p>
     * @param flattened Series of FieldValueMap(s) where some values
     *                  represent hierarchical structure as chained
     *                  elements in keys.
     * @param separator Character used to separate the chained keys
     *                  each level of nesting.
     * @return Nested FieldValueMap
     */
    public static FieldValueMap nest(FieldValueMap flattened, char separator) {
        // Keys in the input that hold no separator are copied through as they are.
        return new FieldValueMapNester(separator, FieldValueMapUtils.FIELDVALUE_HASHMAP_FACTORY).nest(flattened);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    //// State and construction ////////////////////////////////////////////////////////////////////

    private char _separator;
    private FieldValueMapFactory _factory;

    /**
     * Construct instance around a suitable map factory.
     *
     * @param separator character used to separate the chained nested
     *                  values.
     * @param factory Factory to be used for generating new nesting Maps. Must be consistent
     *                with the type of Map used in nesting input.
     */
    private FieldValueMapNester(char separator, FieldValueMapFactory factory) {
        _separator = separator;
        _factory = factory;
    }



    ////////////////////////////////////////////////////////////////////////////////////////////////
    //// Nesting methods ///////////////////////////////////////////////////////////////////////////

    private static final int INITIAL_CAPACITY = 10;

    /**
     * Nest another set of (flattened) value pairings
     *
     * @return Nested FieldValueMap for the flattened keys in parameter
     *
     * @see #nest(FieldValueMap, char)
     */
    private FieldValueMap nest(FieldValueMap flattened) {
        FieldValueMap nested = _factory.makeFieldValueMap(INITIAL_CAPACITY);

        for (Map.Entry<String,Object> entry : flattened.entrySet()) {
            String name = entry.getKey();
            // An empty key is rejected because it would give an empty segment at the top level.
            if (name.length() == 0) {
                throw new IllegalArgumentException("An empty string is not a valid key");
            }

            // A new Key is made for each entry because pop consumes it.
            inNest(nested, new Key(name), entry.getValue());
        }

        return nested;
    }


    /**
     * Adds the name-value pair that is described by the flattened key
     * to the nested map passed in.
     * <p>
     * Recursively called by {@link #nest(FieldValueMap) nest}.
     * Nests any map or list of maps in the value first and then calls itself
     * recursively for the traversal of the nested structure.
     * </p>
     *
     * @param map MAP which holds the nested elements.
     * @param target KEY representing element to retrieve. Level which is used to direct the traversal,
     *               adding elements to the map and has the final value.
     * @param oldValue VALUE which will be added at the position in the map specified by the key.
     *
     * @see #nest(FieldValueMap, char)
     */
    private void inNest(FieldValueMap map, Key target, Object oldValue) {
        Object newValue;
        if (oldValue instanceof List) { // loop through list, calling nest for each element
            List list = (List)oldValue;
            // Only the first element decides whether a list is treated as a list of maps. When it
            // is, every element must be a map; a null element after the first throws a
            // NullPointerException when the error message is built.
            if (!list.isEmpty() && list.get(0) instanceof FieldValueMap) {
                List<Object> newList = new ArrayList(list.size());
                for (Object oldListElement: list) {
                    if (oldListElement instanceof FieldValueMap) {
                        newList.add(nest((FieldValueMap)oldListElement));
                    } else {
                        throw new IllegalArgumentException("List contains mixture of FieldValueMap and " + oldListElement.getClass().getName());
                    }                    
                }
                newValue = newList;
            }
            else newValue = list;   // lists of other values are kept as they are
        } else if (oldValue instanceof FieldValueMap) {
            newValue = nest((FieldValueMap)oldValue);
        } else {
            newValue = oldValue;
        }

        String mykey= target.pop(_separator);

        // An empty segment is rejected, for example one from "a..b", ".a" or "a.". The error
        // message is only the separator.
        if (mykey == null || mykey.length() == 0) {
            throw new IllegalArgumentException(String.valueOf(_separator));
        }

        // The leading part of the key has been consumed. If there are no more parts
        // the value is stored at this level, otherwise we recurse further down,
        // creating intermediate maps as required.

        if (target._remainder == null) {    //IsTerminal?
            // A later key for the same path replaces the earlier value, including a branch map
            // built from other keys.
            map.put(mykey, newValue);
        } else {
            Object child = map.get(mykey);
            if (child == null) {
                FieldValueMap branch = _factory.makeFieldValueMap(INITIAL_CAPACITY);
                map.put(mykey, branch);
                // The remainder of the key has already been advanced, so the recursion starts at
                // the next segment.
                inNest(branch, target, newValue);    // Now nest in place
            } else {
                if (child instanceof FieldValueMap) {
                    inNest((FieldValueMap)child, target, newValue);
                } else {
                    // For example, "a"=1 followed by "a.b"=2 fails here, although the same input
                    // in the opposite order replaces the branch silently at 1303.
                    throw new IllegalArgumentException(mykey + " already associated with an Object which is not a FieldValueMap - "
                                                        + child.getClass().getName());
                }
            }
        }
    }


    ////////////////////////////////////////////////////////////////////////////////////////////////
    //// Flattening methods ////////////////////////////////////////////////////////////////////////

    /**
     * Iterate the name-value pairs and flatten each by calling {@link #inFlatten(FieldValueMap,
     * String, Object) inFlatten}.
     * <p>
     * <b>NB:</b> The results of this transformation may override other values where the fields have
     * the same (flattened) name value.
     * <br/>
     * This method returns the flattened map.
     * </p>
     *
     * @return Flattened FieldValueMap which contains entries such as: fieldA->123, fieldA->[..many..FieldValueMaps]
     *         in place of the original hierarchically nested structure.
     */
    private FieldValueMap flatten(FieldValueMap nested) {
        FieldValueMap flattened = _factory.makeFieldValueMap(INITIAL_CAPACITY);

        for (Map.Entry<String,Object> entry : nested.entrySet()) {
            String name = entry.getKey();
            // An empty top-level key is rejected, but empty keys inside nested maps are not
            // checked.
            if (name.length() == 0) {
                throw new IllegalArgumentException("An empty string is not a valid key");
            }

            inFlatten(flattened, name, entry.getValue()); //Actual flattening method
        }

        return flattened;
    }


    /**
     * This method is used by {@link #flatten(FieldValueMap) flatten}, transforming a single
     * name and value.
     * <p>
     * This method calls itself recursively for nested structures being traversed.
     * </p>
     *
     * @param map Current FieldValueMap being flattened. Values are added as new fields
     *            which are (possibly yet to be) discovered.
     * @param name Chained name associated with the current level
     * @param oldValue Value associated with current name (which may or may not be a nested structure).
     */
    private void inFlatten(FieldValueMap map, String name, Object oldValue) {
        Object newValue = oldValue;
        if (oldValue instanceof List) {
            List list = (List)oldValue;
            // Lists are recognised the same way as in inNest. Maps inside the list are flattened
            // on their own, so keys inside list elements are not prefixed with the name of the
            // list.
            if (!list.isEmpty() && list.get(0) instanceof FieldValueMap) {
                List<Object> newList = new ArrayList(list.size());
                for (Object oldListElement: list) {
                    if (oldListElement instanceof FieldValueMap) {
                        newList.add(flatten((FieldValueMap)oldListElement));
                    } else {
                        throw new IllegalArgumentException("List contains mixture of FieldValueMap and " + oldListElement.getClass().getName());
                    }
                }
                newValue = newList;
            }
        }

        if (newValue instanceof FieldValueMap) {
            for (Map.Entry<String,Object> entry : ((FieldValueMap)newValue).entrySet()) {
                // For example, with the separator '.', name "a" and inner key "b", the key becomes
                // "a.b", and deeper levels extend it to "a.b.c".
                String chainedKey = name + _separator + entry.getKey();
                inFlatten(map, chainedKey, entry.getValue());    //Recurse (restacking with a new starting point)
            }
        } else {
            // An empty nested map adds nothing, so its name disappears from the output.
            map.put(name, newValue);
        }
    }


    ////////////////////////////////////////////////////////////////////////////////////////////////
    //// Heuristic convenience class ///////////////////////////////////////////////////////////////

    /**
     * Provides a methods for partially consuming a key one element at a time.
     * <p>
     * As the key is consumed on access, this class should be recreated from the
     * original configuration where further use is required.
     * </p>
     */
    private class Key {

        /**
         * A null value means the key is fully consumed, and inNest treats that as the last
         * segment.
         */
        String _remainder;


        Key(String initialKey) {
            _remainder = initialKey;
        }

        /**
         * Returns the (next) leading item of the (remaining)
         * key value.
         * <p>
         *     The remainder is adjusted so to remove the return
         *     value, and any separator characters.
         * </p>
         * @param separator Token char (treated as a separator)
         * @return Next token extracted from leading components.
         **/
        public String pop(char separator) {
            if (_remainder == null)
                return null;

            String popped;
            int i = _remainder.indexOf(separator);
            // When no separator is left, the whole remainder is the final token, and marking it
            // null ends the traversal.
            if (i == -1) {                          //careful not to miss the end of the string
                popped = _remainder;
                _remainder = null;
            } else {
                popped = _remainder.substring(0, i);
                // The separator itself is dropped, so "a.b.c" gives "a" and leaves "b.c".
                _remainder = _remainder.substring(i + 1);
            }
            return popped;

        }


        /**
         * Returns the (last) trailing item of the (remaining)
         * key value.
         * <p>
         *     The remainder is adjusted so to remove the return
         *     value, and any separator characters.
         * </p>
         * @param separator Token char (treated as a separator)
         * @return Last token extracted from trailing components.
         */
        public String popEnd(char separator) {
            if (_remainder == null)
                return null;

            String popped;
            int i = _remainder.lastIndexOf(separator);
            if (i == -1) {
                popped = _remainder;
                _remainder = null;
            } else {
                // This mirrors pop from the right, so "a.b.c" gives "c" and leaves "a.b".
                popped = _remainder.substring(i + 1);
                _remainder = _remainder.substring(0, i);
            }
            return popped;
        }


        @Override
        public String toString() {
            return _remainder;
        }
    }
}
