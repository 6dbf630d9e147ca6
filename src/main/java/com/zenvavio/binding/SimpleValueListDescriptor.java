package com.zenvavio.binding;

/**
 * List of basic data values.
 * No specific interface but could be used to drive something like a ComboBox, or used
 * (awkwardly) on the inside of a complex list.
 */
public interface SimpleValueListDescriptor<T> extends ValueListDescriptor<T>
{
}
