package com.zenvavio.binding;

/**
 * Factory service for providing a {@link FieldDescriptor} for a given field.
 */
public interface FieldDescriptorFactory {


    /**
     * Returns a field descriptor for the given field represented
     * by the specified {@link FieldDescriptorProvider}.
     * <p>
     * The {@link FieldDescriptorProvider} interface (accepted in this case)
     * may be marshalled to an application specific interface at runtime.
     * Use of that marshalled interface is dependent on application specific
     * support not provided by the framework.
     * </p>
     *
     * @param field Field (a possibly arbitrary complex {@link FieldDescriptorProvider})  
     *              May be null.
     * 
     * @return Descriptor associated with the field. May be null.
     * 
     * @see FieldDescriptorProvider
     */
    FieldDescriptor getFieldDescriptor(FieldDescriptorProvider field);

}
