/*
 * Orders field descriptors by label, or by name when built with false, using String.valueOf so a
 * null label compares as the text "null".
 */
package com.zenvavio.binding;

import java.util.Comparator;

/**
 * General purpose comparator which sorts according to field descriptor label or name.
 */
public class FieldDescriptorComparator implements Comparator<FieldDescriptor> {

    private boolean _useLabel;


    public FieldDescriptorComparator() {
        this(true);
    }

    public FieldDescriptorComparator(boolean useLabel) {
        _useLabel = useLabel;
    }


    public int compare(FieldDescriptor o1, FieldDescriptor o2) {
        // Null descriptors sort last: compare(null, d) gives 1, compare(d, null) gives -1, and two
        // nulls give 0.
        if (o1 == null) {
            return (o2 == null) ? 0 : 1;
        }

        if (o2 == null) {
            return -1;
        }

        if (_useLabel) {
            return String.valueOf(o1.getFieldLabel()).compareTo(String.valueOf(o2.getFieldLabel()));
        }

        return String.valueOf(o1.getFieldName()).compareTo(String.valueOf(o2.getFieldName()));
    }

}
