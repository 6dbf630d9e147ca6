/*
 * Base for simple types backed by an enum: a subclass fixes T by extending
 * EnumBasedSimpleType<SomeEnum>, and the enum class is read from that generic superclass at
 * construction. A string that matches a constant name stores the constant. Any other string is
 * kept as _originalString and makes the value invalid instead of throwing. Equality, hashing and
 * toString use whichever of the two is set.
 */
package com.zenvavio.transformer.dad.simpletypes;

import com.zenvavio.transformer.tbeans.propertytypes.EnumPropertyValue;
import com.zenvavio.validation.ValidatedValue;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Map;

@SuppressWarnings({"unchecked", "unused"})
public class EnumBasedSimpleType<T extends Enum> implements Searchable, ValidatedValue
{
    protected T _type;
    private String _originalString;

    public static <T extends Enum> Class<T> getEnumClass(Class<EnumBasedSimpleType<T>> clazz)
    {
        // Reads the type argument of the direct superclass, so constructing EnumBasedSimpleType
        // itself, or a class that inherits from a subclass, throws IllegalStateException.
        Type type = clazz.getGenericSuperclass();
        if (type instanceof ParameterizedType) {
            ParameterizedType pType = (ParameterizedType) type;
            Type[] actualTypes = pType.getActualTypeArguments();
            if (actualTypes.length == 1 && actualTypes[0] instanceof Class) {
                return (Class<T>) actualTypes[0];
            }
        }
        throw new IllegalStateException("Should be one type parameter");
    }

    public EnumBasedSimpleType(T type)
    {
        // Goes through the constant's name, so the enum is looked up again by name in the string
        // constructor.
        this (type.name());
    }

    public EnumBasedSimpleType(String value)
    {
        if (value == null)
        {
            throw new IllegalArgumentException("Null value not allowed");
        }
        else
        {
            try
            {
                Class<EnumBasedSimpleType<T>> myClass = (Class<EnumBasedSimpleType<T>>) this.getClass();
                // Enum.valueOf is exact and case-sensitive; an unknown name raises
                // IllegalArgumentException, which is caught so the text is kept for
                // getValidationMessage. The IllegalStateException from getEnumClass is not caught.
                _type = (T) Enum.valueOf(getEnumClass(myClass), value);
            }
            catch (IllegalArgumentException iae)
            {
                _originalString = value;
            }
        }
    }

    public T getEnum()
    {
        return _type;
    }

    public String toString()
    {
        return _type == null ? _originalString : _type.name();
    }

    public boolean equals(Object obj)
    {
        if (obj == null || !obj.getClass().equals(this.getClass()))
        {
            return false;
        }
        else
        {
            @SuppressWarnings({"unchecked"}) EnumBasedSimpleType<T> other = (EnumBasedSimpleType<T>) obj;
            // This object's state decides the comparison: an unparsed value equals only another
            // unparsed value with the same text, and a parsed value compares constants by
            // identity.
            if (_originalString != null)
            {
                return _originalString.equals(other._originalString);
            }
            else
            {
                return _type == other._type;
            }
        }
    }

    public int hashCode()
    {
        return _originalString != null ? _originalString.hashCode() : _type.hashCode();
    }

    public boolean isValid()
    {
        return _type != null;
    }

    public String getValidationMessage()
    {
        return (_type != null) ? null : (_originalString + " is not one of the allowed values");
    }


    public static <T extends Enum> T getEnumValue (Map propertiesMap, String propertyName, Class<T> enumClass)
    {
        // Returns null when the key is absent or the entry holds no enum; an entry of another type
        // throws ClassCastException.
        EnumPropertyValue epv = (EnumPropertyValue) propertiesMap.get(propertyName);
        if (epv != null && epv.getEnumValue() != null)
        {
            return (T) epv.getEnumValue();
        }
        else
        {
            return null;
        }
    }
}
