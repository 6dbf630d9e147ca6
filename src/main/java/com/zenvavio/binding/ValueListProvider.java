package com.zenvavio.binding;

import java.util.List;

/**
 * General interface for a class that can produce lists of values
 *
 * @param <E> the type of value in the list
 */
public interface ValueListProvider<E>
{
    /**
     * Obtains an unmodifiable list of the class of value represented.
     *
     * @return a read-only List of FieldValue values.
     *
     * @throws Exception if a caller-intelligible exception occurs.
     */
    public List<E> getValues()
    throws Exception;
}
