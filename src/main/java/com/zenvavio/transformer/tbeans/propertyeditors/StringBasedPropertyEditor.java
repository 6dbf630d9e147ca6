/*
 * Marker type that adds no members to PropertyEditor.
 */
package com.zenvavio.transformer.tbeans.propertyeditors;

public interface StringBasedPropertyEditor extends PropertyEditor {
}
