/*
 * Converts a bean type name to its index in Strings and back, and reports validity by whether that
 * index lies below the array's length. Only the String constructor sets _type, so the code comes
 * from a matching Strings entry.
 */
package com.zenvavio.transformer.dad.simpletypes;

import com.zenvavio.validation.ValidatedValue;

public class TBeanType implements ValidatedValue
{
    private int _type;

    /**
     * Each constant equals its position in Strings, for example MAPPER 3 pairs with "MAPPER".
     */
    public static final int PARSER = 0;
    public static final int CONVERTER = 1;
    public static final int DEFAULTVALUEGENERATOR = 2;
    public static final int MAPPER = 3;
    public static final int RULE = 4;

    public TBeanType(String value)
    {
        //TODO use a hash table for faster lookups...
        boolean foundValue = false;
        // Exact, case-sensitive match; "RULE" gives 4, and a null or unknown name reaches the
        // exception.
        for(int i = 0; i < Strings.length; i++) 
        {
            if(Strings[i].equals(value))
            {
                _type = i;
                foundValue = true;
                break;
            }
        }
        if(!foundValue) 
        {
            //null value is not allowed
            throw new IllegalArgumentException(value + " is not a valid TBeanType type");
        }
    }

    public int asInt()
    {
        return _type;
    }

    public static final String[] Strings =
        {
            "PARSER",
            "CONVERTER",
            "DEFAULTVALUEGENERATOR",
            "MAPPER",
            "RULE",
            "MESSAGETYPEIDENTIFIER" };

    /**
     * Indexes Strings directly with no range check, so a code outside the array throws
     * ArrayIndexOutOfBoundsException.
     */
    public static String StringForType(int type)
    {
        return Strings[type];
    }
    
    public String toString()
    {
        return StringForType(_type);
    }
    
    public boolean isValid()
    {
      if(_type < Strings.length) {
        return true; 
      }
      return false;
    }

    public String getValidationMessage()
    {
      // Null signals a valid value.
      if(isValid())
        return null;
      
      return _type + " does not correspond to a valid TBeanType type. The value should be > 0 and < " + (Strings.length - 1);
    }
}
