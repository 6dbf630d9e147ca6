/*
 * Holds one of four logical operators, either parsed from its exact enum name or given directly,
 * plus an unusable flag and message that make up its validation state. String parsing goes through
 * Type.getTypeForName and turns an unknown name into an IllegalFieldValue.
 */
package com.zenvavio.transformer.dad.simpletypes;

import com.zenvavio.transformer.configfiles.ConfigDecodableDecoder;
import com.zenvavio.validation.ValidatedValue;

public class CompoundConditionOperator implements ValidatedValue
{
    public static enum Type
    {
        AND, OR, XOR, IFF;

        /**
         * Compares against each constant's name, case-sensitively, and returns null instead of
         * throwing for unknown or null input, so callers such as typeForOperatorName must check
         * the result.
         */
        public static Type getTypeForName(String name)
        {
            for (Type entry : values())
            {
                if (entry.toString().equals(name))
                {
                    return entry;
                }
            }
            return null;
        }
    }

    private Type _type;

    public CompoundConditionOperator(String value)
    {
        _type = Type.getTypeForName(value);
        if (_type == null)
        {
            throw new ConfigDecodableDecoder.IllegalFieldValue(value + " is not a valid CompoundConditionOperator type");
        }
    }

    public CompoundConditionOperator(Type type)
    {
        _type = type;
    }

    protected boolean _unusable = false;
    protected String _unusableString = null;

    /**
     * The flag and message are stored separately, so setUnusable(null) leaves the value invalid
     * with a null message.
     */
    public void setUnusable (String message)
    {
        _unusable = true;
        _unusableString = message;
    }


    public void setUsable()
    {
        _unusable = false;
        _unusableString = null;
    }


    public boolean isUnusable()
    {
        return _unusable;
    }


    public boolean isValid()
    {
        return !isUnusable();
    }

    public String getValidationMessage()
    {
        // The message is returned only while the flag is set.
        if (_unusable)
        {
            return _unusableString;
        }
        return null;
    }

    public Type getType()
    {
        return _type;
    }

    public static Type typeForOperatorName(String name)
    {
        return Type.getTypeForName(name);
    }

    public String toString()
    {
        return _type.toString();
    }

}
