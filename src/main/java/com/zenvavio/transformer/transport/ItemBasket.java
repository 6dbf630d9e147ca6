/*
 * Ordered list of items whose names are optional and need not be unique, with lookups by name, by
 * index and by requested class. Subclasses fix the value and item classes and how an item is
 * built, which get and the add overloads rely on.
 */
package com.zenvavio.transformer.transport;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;

public abstract class ItemBasket<T, U extends Item<T>> implements Serializable {
    public static final String TRANSFORMER_EXCEPTION_TEXT = "TRANSFORMER_EXCEPTION_TEXT";
    public static final String TRANSFORMER_EXCEPTION_CLASS = "TRANSFORMER_EXCEPTION_CLASS";

    protected ItemBasket() {
        this(null);
    }
    /**
     * A null list is replaced by an empty ArrayList; any other list is kept as given, not copied.
     */
    protected ItemBasket(List<U> list) {
        _list = list == null ? new ArrayList<U>() : list;
    }

    private List<U> _list;

    public List<U> getItems() {
        return _list;
    }

    @SuppressWarnings({"UnusedDeclaration"})
    @JsonIgnore
    public List<T> getValues() {
        List<T> values = new ArrayList<T>(_list.size());
        for (U item : _list) {
            values.add(item.getValue());
        }
        return values;
    }

    @SuppressWarnings({"UnusedDeclaration"})
    public U getItem(String name) {
        for (U item : _list) {
            if (null != item && name.equals(item.getName())) {
                return item;
            }
        }
        return null;
    }

    @SuppressWarnings({"UnusedDeclaration"})
    public List<U> getItems(String name) {
        List<U> l = new ArrayList<U>();
        for (U item : _list) {
            if (null != item && name.equals(item.getName())) {
                l.add(item);
            }
        }
        return l;
    }

    @SuppressWarnings({"UnusedDeclaration"})
    public U getItem(int i) {
        return _list.get(i);
    }

    @SuppressWarnings({"UnusedDeclaration"})
    public <C> C get(String name, Class<C> type) {
        Class<T> valueClass = getValueClass();
        Class<U> itemClass = getItemClass();

        if (type.equals(valueClass)) {
            U item = getItem(name);
            if (null == item) {
                return null;
            }
            return (C) item.getValue();
        }

        if (type.isArray()) {
            if (type.getComponentType().equals(valueClass)) {
                List<U> items = getItems(name);
                if (null != items) {
                    T[] values = (T[]) Array.newInstance(valueClass, items.size());
                    int i = 0;
                    for (U item : items) {
                        values[i++] = item.getValue();
                    }
                    return (C) values;
                }
                return null;
            }

            if (type.getComponentType().isAssignableFrom(itemClass)) {
                // Copies the matching items into an array of the requested component type.
                List<U> items = getItems(name);
                return (C) items.toArray((Object[]) Array.newInstance(type.getComponentType(), items.size()));
            }
        }
        else if (type.isAssignableFrom(itemClass)) {
            return (C) getItem(name);
        }
        throw new IllegalArgumentException("Unexpected Type:" + type);
    }


    @JsonIgnore
    public void setItems(List<U> l) {
        _list = l;
    }

    @SuppressWarnings({"UnusedDeclaration"})
    public int size() {
        return _list.size();
    }

    public void add(U item) {
        _list.add(item);
    }

    public void add(String name, T value) {
        U item = createItem(name, value);
        add(item);
    }


    public void add(T value) {
        add( null, value);
    }

    /**
     * Each element becomes its own item under the same name.
     */
    public void add(String name, T[] values) {
        for (T value : values) {
            add(name, value);
        }
    }

    public void add(T[] values) {
        add( null, values);
    }

    public abstract U createItem(String name, T value);

    public abstract Class<T> getValueClass();

    public abstract Class<U> getItemClass();
}
