package com.zenvavio.binding;

import java.util.Map;

/**
 * Map with string keys which is used to model a
 * collection of field name=>value mappings in
 * commonly used data types (e.g. BigDecimal
 * instead of Currency types).
 * <p>
 * This interface does not declare any additional methods, but acts as
 * a marker for Map instances which should be used with the
 * framework.
 * </p>
 * <p>
 *     Note that FieldValueMaps (may) transcend the more rigid requirements
 *     of the POJO interface by enabling values to be associated with
 *     field names which are not available on the interface. Be sure to
 *     understand the potential impact before using the
 *     {@link FieldValueMap} interface.
 * </p>
 */
public interface FieldValueMap extends Map<String,Object> {
}
