package com.zenvavio.binding;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

/**
 * DescribedValuesList is a couple of lists which are designed to
 * accommodate descriptions.
 * <p>
 * One list is transparently a list for all the intents and purposes
 * (for use with the {@link ValueListDescriptor} generic data dictionary
 * list service for example). The other list is associated descriptions
 * (aligned to positions in the value list). The class includes
 * convenience methods around these features.
 * </p>
 * <p>
 * The implement wraps around an enumerated set of entries. The position
 * of these value entries matters if one desires values to appear in
 * sequences users are already familiar with or in a sequence convenient
 * for rendering/searching.
 * </p>
 * <p>
 * NB: For reasons of simplicity this class only supports a fixed number
 *     of entries, with null value entries prohibited. Nor does it support
 *     modification of the list.
 * </p>
 * <p>
 *     Disallowed methods are unsupported (throw UnsupportedOperationException).
 * </p>
 */
public class DescribedValuesList<T> implements List<T> {

    ////////////////////////////////////////////////////////////////////////////////////////////////
    /// State and construction /////////////////////////////////////////////////////////////////////

    private List<DescribedValue<T>> _list;
    /**
     * This map is keyed by value. It backs contains, containsAll and getDescription(T), and it is
     * also what catches duplicate values while the list is being built.
     */
    private Map<T, String> _descriptionMap;


    @SuppressWarnings({"UseBulkOperation", "ForLoopReplaceableByForEach"})
    public DescribedValuesList(List<DescribedValue<T>> list) {
        if (list == null) {
            throw new IllegalArgumentException("A list of described values must be specified.");
        }

        // The caller's list is held by reference and not copied, so any later change to it would
        // leave the map out of step with the list.
        _list = list;

        // Sizing the map to the list avoids rehashing while it is filled.
        _descriptionMap = new HashMap<T, String>(_list.size());
        for (DescribedValue<T> describedValue : _list) {
            if (describedValue == null || describedValue.getValue() == null) {
                throw new IllegalArgumentException("Null values not supported");
            }

            // The duplicate check relies on put returning the previous description. A duplicate
            // value whose earlier entry had a null description returns null here, so it is not
            // detected; later positions then win in the map, while indexOf still finds the first
            // position.
            Object existing = _descriptionMap.put(describedValue.getValue(), describedValue.getDescription());
            if (existing != null) {
                throw new IllegalArgumentException("Duplicates not supported - " + describedValue.getValue());
            }
        }
    }



    ////////////////////////////////////////////////////////////////////////////////////////////////
    /// List interface methods /////////////////////////////////////////////////////////////////////

    public int size() {
        return _list.size();
    }

    public boolean isEmpty() {
        return _list.isEmpty();
    }

    public boolean contains(Object o) {
        // This uses the hash map, so the lookup is constant-time and uses the value's equals and
        // hashCode.
        return _descriptionMap.containsKey(o);
    }

    public Iterator<T> iterator() {
        // A fresh unmodifiable copy is built on every call, so iteration costs O(n) to set up and
        // is never affected by later changes.
        return generateValuesList().iterator();
    }

    public Object[] toArray() {
        return generateValuesList().toArray();
    }

    /**
     * This T shadows the class type parameter, as the List contract requires.
     */
    public <T> T[] toArray(T[] a) {
        return generateValuesList().toArray(a);
    }

    public boolean add(T t) {
        throw new UnsupportedOperationException("DescribedValuesList is unmodifiable");
    }

    public boolean remove(Object o) {
        throw new UnsupportedOperationException("DescribedValuesList is unmodifiable");
    }

    public boolean containsAll(Collection<?> c) {
        return _descriptionMap.keySet().containsAll(c);
    }

    public boolean addAll(Collection<? extends T> c) {
        throw new UnsupportedOperationException("DescribedValuesList is unmodifiable");
    }

    public boolean addAll(int index, Collection<? extends T> c) {
        throw new UnsupportedOperationException("DescribedValuesList is unmodifiable");
    }

    public boolean removeAll(Collection<?> c) {
        throw new UnsupportedOperationException("DescribedValuesList is unmodifiable");
    }

    public boolean retainAll(Collection<?> c) {
        throw new UnsupportedOperationException("DescribedValuesList is unmodifiable");
    }

    public void clear() {
        throw new UnsupportedOperationException("DescribedValuesList is unmodifiable");
    }

    public T get(int index) {
        // This returns only the value. Use getDescription(int) to get the label at the same
        // position.
        return _list.get(index).getValue();
    }

    public T set(int index, T element) {
        throw new UnsupportedOperationException("DescribedValuesList is unmodifiable");
    }

    public void add(int index, T element) {
        throw new UnsupportedOperationException("DescribedValuesList is unmodifiable");
    }

    public T remove(int index) {
        throw new UnsupportedOperationException("DescribedValuesList is unmodifiable");
    }

    public int indexOf(Object o) {
        int size = size();
        for (int i = 0; i < size; i++) {
            // Entries are known to be non-null, so equals is called on the stored value. A null o
            // therefore gives -1 rather than a NullPointerException.
            if (_list.get(i).getValue().equals(o)) {
                return i;
            }
        }
        return -1;
    }

    public int lastIndexOf(Object o) {
        for (int i = size() - 1; i >= 0; i--) {
            if (_list.get(i).getValue().equals(o)) {
                return i;
            }
        }
        return -1;
    }

    public ListIterator<T> listIterator() {
        // These calls throw even though iterator() works, so callers that depend on a
        // ListIterator, such as some List utilities, will fail.
        throw new UnsupportedOperationException("not implemented");
    }

    public ListIterator<T> listIterator(int index) {
        throw new UnsupportedOperationException("not implemented");
    }

    public List<T> subList(int fromIndex, int toIndex) {
        throw new UnsupportedOperationException("not implemented");
    }


    ////////////////////////////////////////////////////////////////////////////////////////////////
    /// Additional methods /////////////////////////////////////////////////////////////////////////

    /**
     * Returns the current description (which may be null)
     * associated with the value at the nominated array
     * index position.
     * <p>
     * Delegates to {@link List#get(int) List.get(index).getDescription()}
     * </p>
     * @param index 0-based index of list
     * @return Description description associated at position (may be null)
     *
     * @see #getDescription(Object)
     * @see #get(int)
     */
    public String getDescription(int index) {
        return _list.get(index).getDescription();
    }


    /**
     * Returns the current description (which may be null)
     * associated with a given list value. Null indicates
     * that the specified object is not a value in the list.
     * <p>
     * Delegates to a hash map which is populated as the
     * list is created.
     * </p>
     * @param value Value to search for (may be null)
     * @return Description associated with value (may be null)
     *         Null is also returned where value is not in list
     */
    public String getDescription(T value) {
        // A null result cannot tell an absent value apart from one stored with a null description.
        // Use contains to find out which.
        return _descriptionMap.get(value);
    }



    private List<T> generateValuesList() {
        // The raw ArrayList is filled only with values taken from DescribedValue<T>, so the
        // unchecked assignment holds.
        List<T> valuesList = new ArrayList(_list.size());
        for (DescribedValue<T> val : _list) {
            valuesList.add(val.getValue());
        }
        return Collections.unmodifiableList(valuesList);
    }



}
