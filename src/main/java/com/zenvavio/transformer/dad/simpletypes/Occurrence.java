/*
 * Represents a minimum or maximum count that is either a non-negative integer or unbounded, stored
 * in one int where -1 means unbounded. Both constructors fold any negative input into that marker,
 * so UNDEFINED_VALUE is never stored, although the static int compare rejects it. Ordering places
 * unbounded above every finite count. Validation uses a separate unusable flag and message, which
 * affect neither equality nor hashing.
 */
package com.zenvavio.transformer.dad.simpletypes;

import com.zenvavio.transformer.configfiles.ConfigDecodableDecoder;
import com.zenvavio.validation.ValidatedValue;
import com.zenvavio.w3c.xmlschema.ComponentOccurrence;

/**
 * This class represents an integer occurrence value or an unbounded
 * occurrence. Its value is always non-negative or UNBOUNDED; negative
 * values are converted to UNBOUNDED_VALUE.
 */
public class Occurrence implements ValidatedValue, ComponentOccurrence
{
    public  static final String UNBOUNDED_STRING  = "UNBOUNDED";
    public  static final int    UNBOUNDED_VALUE  = -1;
    /**
     * Checked only by compare(int, int); neither constructor produces it.
     */
    public  static final int    UNDEFINED_VALUE  = -2;


    public static final Occurrence OCCURS_ZERO      = new Occurrence( 0 );
    public static final Occurrence OCCURS_ONCE      = new Occurrence( 1 );
    public static final Occurrence OCCURS_UNBOUNDED = new Occurrence( UNBOUNDED_VALUE );

    private   int     _value;
    private boolean _unusable = false;
    private String _unusableString = null;

    public final int getValue() { return _value; }
    public final boolean isUnbounded() { return _value == UNBOUNDED_VALUE; }

    /**
     * For example, new Occurrence(-5) stores -1 and prints as "UNBOUNDED".
     */
    public Occurrence( int intValue ) // intValue must be >= 0, or -1 is used (for an unlimited value)
    {
    	if( intValue < 0)
    	{
    		_value = UNBOUNDED_VALUE;
    	}
    	else
    	{
    		_value = intValue;
    	}
    }

    /**
     * The word UNBOUNDED is matched case-insensitively. Other text goes to Integer.parseInt, which
     * throws NumberFormatException for non-numeric input, and a null argument throws
     * NullPointerException. A parsed negative such as "-3" becomes unbounded.
     */
    public Occurrence( String stringValue )
    {
        if( stringValue.equalsIgnoreCase( UNBOUNDED_STRING ) )
        {
            _value = UNBOUNDED_VALUE;
        }
        else
        {
            int val = Integer.parseInt( stringValue );
            if( val < 0 )
            {
                val = UNBOUNDED_VALUE;
            }
            _value = val;
        }
    }

    /**
     * @see java.lang.Object#toString()
     */
    public String toString()
    {
        if (_value == UNBOUNDED_VALUE)
        {
            return UNBOUNDED_STRING;
        }
        else
        {
            return Integer.toString( _value );
        }
    }
	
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

    /**
     * @see com.zenvavio.validation.ValidatedValue#isValid()
     */
    public boolean isValid()
    {
        return !_unusable;
    }

    /**
     * @see com.zenvavio.validation.ValidatedValue#getValidationMessage()
     */
    public String getValidationMessage()
    {
        return _unusableString;
    }
    
    public boolean isUnusable()
    {
        return _unusable;
    }

    public String getUnusableMessage()
    {
        return _unusableString;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    public int hashCode()
    {
    	// Hashes by the count alone, matching equals.
    	return _value;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    public boolean equals( Object obj )
    {
        return (obj instanceof Occurrence && this.getValue() == ( (Occurrence)obj ).getValue() );
    }

    public final boolean isRepeating()
    {
    	// Counts above one and unbounded repeat; 0 and 1 do not.
    	return (_value > 1 ) || (_value == UNBOUNDED_VALUE);
    }

    /**
     * Unbounded sorts above every finite count: 5 against unbounded gives -1, unbounded against
     * unbounded gives 0, and 3 against 2 gives 1.
     */
    public final int compareTo( Occurrence value2 )
    {
        if( _value == UNBOUNDED_VALUE )
        {
            if( value2.getValue() == UNBOUNDED_VALUE )
                return 0;
            else
                return 1;
        }
        else
        {
            if( value2.getValue() == UNBOUNDED_VALUE )
                return -1;
            else
            {
                if( _value < value2.getValue() )
                    return -1;
                else if( _value > value2.getValue() )
                    return 1;
            }
        }

        return 0;
    }

    public static int compare( Occurrence value1, Occurrence value2 )
    {
        return value1.compareTo( value2 );
    }

    /**
     * Works on raw ints, so other negatives are not folded as the constructors do: -3 against 0
     * gives -1 by plain numeric order.
     */
    public static int compare (int value1, int value2)
    {
     if( ( value1 == UNDEFINED_VALUE ) || ( value2 == UNDEFINED_VALUE ) )
          throw new ConfigDecodableDecoder.IllegalFieldValue( "Cannot compare UNDEFINED_VALUE" );

     if( value1 == UNBOUNDED_VALUE)
     {
          if( value2 == UNBOUNDED_VALUE)
          {
              return 0;
          }
         return 1;

     }
     else
     {
        if( value2 == UNBOUNDED_VALUE)
        {
            return -1;
        }

        if( value1 < value2 )
        {
            return -1;
        }
        else
        if( value1 > value2 )
        {
            return 1;
        }
     }

     return 0;
    }
}
