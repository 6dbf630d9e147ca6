package com.zenvavio.binding;

import java.util.Collections;
import java.util.List;

/**
 * Simplest case of ValueListProvider
 *
 * @param <E> the list member type
 */
public class ListListProvider<E> implements ValueListProvider<E>
{
    private List<E> _list;

    public ListListProvider(List<E> list)
    {
        // This is a read-only view, so later changes to the given list still show through it.
        _list = Collections.unmodifiableList(list);
    }

    @Override
    public List<E> getValues()
    {
        return _list;
    }
}
