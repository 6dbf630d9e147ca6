package com.zenvavio.binding;

/**
 * Interface for interfaces which are capable of providing an
 * instance of FieldValueMap which is suitable for use.
 * <p>
 *     Note that the hierarchical methods in this interface
 *     use FieldValueMap instances as the container for nested
 *     (descriptor) structures (not Maps). Implementations
 *     create instances of their preferred implementation of
 *     FieldValueMap whenever this is necessary.
 * </p>
 */
public interface FieldValueMapFactory {

    /**
     * Returns a new instance of this factories implementation
     * of the {@link com.zenvavio.binding.FieldValueMap} interface
     *
     * @param initialCapacity Recommended number of elements. Use 0 if unknown (optimising for general purpose use).
     * @return Newly initialised instance. Never null or unusable.
     */
    public FieldValueMap makeFieldValueMap(int initialCapacity);
}
