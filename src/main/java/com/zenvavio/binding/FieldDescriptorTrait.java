package com.zenvavio.binding;

/**
 * Tag interface which may be implemented by any public class which can contributes
 * meaning to a field (but which are not a defining feature - by value or provided in
 * the body interface).
 * <p>
 * Traits etc are just a convenience instead of static definition so that new traits
 * may added without clients having to alter their interface. See FieldDescriptor
 * (etc) for more.
 * </p>
 *
 * @see FieldDescriptor
 */
public interface FieldDescriptorTrait {

    /**
     * The generic class (or base interface) which should
     * be used in association with this trait
     *
     * @return Base class associated with this trait (or null)
     */
    Class<? extends FieldDescriptorTrait> traitType();
}
