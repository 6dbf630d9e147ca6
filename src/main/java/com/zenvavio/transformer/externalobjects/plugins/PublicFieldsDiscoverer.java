package com.zenvavio.transformer.externalobjects.plugins;

import com.zenvavio.transformer.externalobjects.ExternalObjectManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * This Discoverer uses getFields. It picks up the public fields declared by the class itself.
 *
 */
public class PublicFieldsDiscoverer implements FieldDiscoverer {
    /**
     * Returns one entry per public field declared directly on clazz, minus those whose type the
     * manager ignores; inherited public fields are never returned.
     */
    public List<FieldDetails> discoverFields(Class clazz, ExternalObjectManager eom) {
        final List<FieldDetails> fieldDetailList = new ArrayList<FieldDetails>();
        Field[] fields = getFields(clazz, false); // no search up the inheritance tree

        for (Field aField : fields) {
            FieldDetails fd = FieldDetailsImpl.makeSimpleFieldDetailsByField(aField);
            // skip field types the manager ignores
            if (!eom.ignoreFieldOfClass(fd.getFieldClass()))
                fieldDetailList.add(fd);
        }
        return fieldDetailList;
    }

    /**
     * With includeSuperclass false, getFields results are filtered to those whose declaring class
     * is clazz itself, so a subclass yields none of its parent's public fields.
     */
    private static Field[] getFields(Class clazz, boolean includeSuperclass) {
        Field[] allPublicFields = clazz.getFields();

        if (includeSuperclass)
            return allPublicFields;

        List<Field> list = new ArrayList<Field>(allPublicFields.length);
        for (Field aField : allPublicFields) {
            // getFields already includes inherited public fields, so this equality test is what
            // drops them.
            if (aField.getDeclaringClass().equals(clazz))
                list.add(aField);
        }
        return list.toArray(new Field[list.size()]);
    }
}
