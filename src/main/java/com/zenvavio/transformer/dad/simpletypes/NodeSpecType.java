/*
 * Wraps one of four node-specification kinds as an int code that indexes the parallel STRINGS,
 * TITLES and LABELS arrays. Instances come from the int constructor, from the string constructor
 * that matches a STRINGS entry, or from forInt, which hands out the shared constants. Equality and
 * hashing use only the code. An unusable flag and message carry validation state separately from
 * the kind.
 */
package com.zenvavio.transformer.dad.simpletypes;

import com.zenvavio.transformer.configfiles.ConfigDecodableDecoder;
import com.zenvavio.validation.ValidatedValue;

/**
 *
 * This class represents types of Xml related constants in a node specification 
 * in the DAD. Different types are represented by different integer values, as listed 
 * below.
 * <p>
 * From Data - 0<br>
 * To Data - 1<br>
 * Temp Variables - 2<br>
 * Repeat Variables - 3
 */
public class NodeSpecType implements ValidatedValue
{
    /**
     * The order must match the int codes below and the TITLES and LABELS arrays, because the
     * string constructor turns a position in this array into the code.
     */
    public  static final String[] STRINGS = new String[] {
    "FROM_DATA",
    "TO_DATA",
    "TEMP_VAR",
    "BOUND_VAR",
    };

    public static final int FROM_DATA = 0;
    public static final int TO_DATA = 1;
    public static final int TEMP_VAR = 2;
    public static final int BOUND_VAR = 3;

    public static final NodeSpecType FROM_DATA_TYPE = new NodeSpecType(FROM_DATA);
    public static final NodeSpecType TO_DATA_TYPE = new NodeSpecType(TO_DATA);
    public static final NodeSpecType TEMP_VAR_TYPE = new NodeSpecType(TEMP_VAR);
    public static final NodeSpecType BOUND_VAR_TYPE = new NodeSpecType(BOUND_VAR);

    /**
     * Listed in code order, so ALL_TYPES[i].asInt() equals i.
     */
    public static final NodeSpecType ALL_TYPES[] = new NodeSpecType[] {
            FROM_DATA_TYPE,
            TO_DATA_TYPE,
            TEMP_VAR_TYPE,
            BOUND_VAR_TYPE,
    };

    public  static final String[] TITLES = new String[] {
    "From Data",
    "To Data",
    "Temp Variables",
    "Repeat Variables",
    };

    public  static final String[] LABELS = new String[] {
    "Input",
    "Output",
    "Temp variable",
    "Repeat variable",
    };

    private int _type;

    protected boolean _unusable = false;
    protected String _unusableString = null;

    /**
     * Accepts 0 to STRINGS.length - 1; anything else throws IllegalFieldValue.
     */
    public NodeSpecType(int type)
    {
        if( type < 0 || type >= STRINGS.length )
        {
            throw new ConfigDecodableDecoder.IllegalFieldValue( type + " is not a valid NodeSpec type");
        }
        _type = type;
    }
    /**
     * Matching is exact and case-sensitive: "TEMP_VAR" gives code 2, while "temp_var" or null runs
     * past the loop and throws IllegalFieldValue.
     */
    public NodeSpecType(String value)
    {
        for(int i=0; i < STRINGS.length; i++)
        {
            if( STRINGS[i].equals( value ) )
            {
                _type = i;
                return;
            }
        }
        throw new ConfigDecodableDecoder.IllegalFieldValue( value + " is not a valid NodeSpec type");
    }
    public int asInt() { return _type; }

    /**
     * There is no range check here, so a bad code throws ArrayIndexOutOfBoundsException instead of
     * IllegalFieldValue.
     */
    public static String stringForType( int type )
    {
        return STRINGS[type];
    }

    public String toString()
    {
        return stringForType( _type );
    }

    public String getTitleForType()
    {
    	return TITLES[ _type ];
    }
    
    public String getLabelForType()
    {
        return LABELS[ _type ];
    }

    /**
     * After this, isValid returns false and getValidationMessage returns the message until
     * setUsable clears both fields.
     */
    public void setUnusable(String message)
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
        return !this.isUnusable();
    }

    public String getValidationMessage()
    {
        if (_unusable)
            return _unusableString;
        else
            return null;
    }

    /**
     * Compares against a raw code; for example, TO_DATA_TYPE.equals(1) is true, since an int
     * argument selects this overload over equals(Object).
     */
    public boolean equals( int type )
    {
          return _type == type;
    }

      /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    public int hashCode()
    {
        return _type;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    public boolean equals( Object obj )
    {
        // The unusable flag is ignored, so a marked instance still equals an unmarked one with the
        // same code; this matches hashCode returning the code.
        return ( obj instanceof NodeSpecType && ( (NodeSpecType)obj ).asInt() == _type );
    }

    /**
     * Returns the shared constant rather than a new object; because these constants are shared, a
     * setUnusable call on one is seen by every holder.
     */
    public static NodeSpecType forInt(int type)
    {
        switch (type)
        {
        case FROM_DATA: return NodeSpecType.FROM_DATA_TYPE;
        case TO_DATA:   return NodeSpecType.TO_DATA_TYPE;
        case TEMP_VAR:  return NodeSpecType.TEMP_VAR_TYPE;
        case BOUND_VAR: return NodeSpecType.BOUND_VAR_TYPE;

        default:
            throw new ConfigDecodableDecoder.IllegalFieldValue("Invalid NodeSpecType, " + type);
        }
    }
}
