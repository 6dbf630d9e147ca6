/*
 * Pairs one value with its description, both fixed at construction and returned as given; neither
 * is checked, so either may be null.
 */
package com.zenvavio.binding;

/**
 * Simple implementation which associates a value with
 * a description.
 */
public class DescribedValueImpl<T> implements DescribedValue<T> {

    private T _value;
    private String _description;


    public DescribedValueImpl(T value, String description) {
        _value       = value;
        _description = description;
    }


    public T getValue() {
        return _value;
    }

    public String getDescription() {
        return _description;
    }
}
