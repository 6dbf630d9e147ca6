package com.zenvavio.binding;

/**
 * Value which may be associated with a short descriptive label.
 * <p>
 * Use with {@link DescribedValuesList}. The aim is to facilitate
 * alternative rendering in presentation tiers.
 * </p>
 */
public interface DescribedValue<T> {

    /**
     * The value and its description travel together, so one entry supplies both the list element
     * and its label.
     */
    public T getValue();
    public String getDescription();
}
