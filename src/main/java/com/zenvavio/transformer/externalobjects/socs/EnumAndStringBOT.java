/*
 * Converts between an enum constant's name, held as a String in the transformer, and the constant
 * of the enum class given at construction. Null passes through as null in both directions.
 */
package com.zenvavio.transformer.externalobjects.socs;

import com.zenvavio.transformer.externalobjects.plugins.SimpleObjectConverter;
import com.zenvavio.transformer.mom.DataException;

public class EnumAndStringBOT<E extends Enum<E>> implements SimpleObjectConverter<String,E>
{
    private Class<E> _enumClazz;
    public EnumAndStringBOT(Class<E> enumClazz)
    {
        _enumClazz = enumClazz;
    }

    public E externalObjectFromTransformer(String transformerObject) throws DataException {
        try
        {
            // Enum.valueOf needs the exact, case-sensitive constant name, so "red" does not match
            // RED, and the mismatch becomes a DataException naming the enum.
            return transformerObject == null ? null : Enum.valueOf(_enumClazz, transformerObject);
        }
        catch (IllegalArgumentException ignored)
        {
            throw new DataException(transformerObject +" is not a value specified by " +
                _enumClazz.getSimpleName());
        }
    }

    public Class<String> getBotClass() {
        return String.class;
    }

    public Class<E> getExternalObjectClass() {
        return _enumClazz;
    }

    public Object transformerFromExternalObject(E externalObject) throws DataException {
        return externalObject == null ? null : externalObject.name();
    }
}
