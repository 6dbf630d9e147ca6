package com.zenvavio.binding;

/**
 * Marker interface used to indicate that the implementor may be
 * interrogated by a package specific {@link FieldDescriptorFactory}
 * to derive a field descriptor.
 */
public interface FieldDescriptorProvider {

}
