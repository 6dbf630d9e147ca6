package com.zenvavio.binding;

/**
 * Provides a {@link DescribedValuesList DescribedValuesList} which
 * provides a described list of values which fill the value list
 * requirement of the {@link ValueListDescriptor} interface.
 * <p>
 * Use when described values are considered important in the presentation
 * tier etc.
 * </p>
 */
public interface DescribedValueListDescriptor<T>  extends ValueListDescriptor<T> {

    /**
     * Provides a list of values (derived from the provided described list)
     * and a method for providing general description about any of values in
     * the list.
     * <p>
     * This is the service used by the DescribedValueListDescriptor interface.
     * </p>
     * @return A list containing the all the possible values
     *         for the target field
     * @throws Exception Any exception thrown would be unexpected.
     */
    @Override
    public DescribedValuesList<T> getValues() throws Exception;
}
