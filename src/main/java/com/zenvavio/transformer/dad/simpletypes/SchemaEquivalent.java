/*
 * Maps the sixteen schema-equivalent kind names to integer codes and back, and carries an optional
 * "unusable" message that drives the ValidatedValue checks. Each constant's value is its index in
 * STRINGS, so both constructors, stringForType and typeForString use that one array as the lookup
 * table. Equality and hashing use only the code, so two instances with different unusable messages
 * still compare equal.
 */
package com.zenvavio.transformer.dad.simpletypes;

import com.zenvavio.transformer.configfiles.ConfigDecodableDecoder;
import com.zenvavio.validation.ValidatedValue;

public class SchemaEquivalent implements ValidatedValue
{
	/**
	 * Each code is the position of its name in STRINGS, so ELEMENT 0 pairs with "ELEMENT" and
	 * EXTENSION_CONTENT 15 with "EXTENSION_CONTENT"; a new kind has to be added to both at the
	 * same position.
	 */
	public static final int ELEMENT = 0;
	public static final int ATTRIBUTE = 1;
	public static final int SIMPLE_CONTENT = 2;
	public static final int GROUP = 3;
	public static final int UNNAMED_MODELGROUP = 4;
	public static final int REPEATING_PARTICLE = 5;
	public static final int ATTRIBUTE_GROUP = 6;
	public static final int DUPLICATE_SIBLING = 7;
	public static final int WILDCARD = 8;
	public static final int ATTRIBUTE_WILDCARD = 9;
	public static final int TEXT = 10;
	// A value of "type" in a schemaEquivalent represents the complexType
	// node in the DAD that describe the element's simpleType
	public static final int TYPE = 11;
	public static final int LIST_ITEM = 12;
	public static final int UNION_MEMBER = 13;
	public static final int BASE_CONTENT = 14;
	public static final int EXTENSION_CONTENT = 15;

	public static final String[] STRINGS =
	{
		"ELEMENT",
		"ATTRIBUTE",
		"SIMPLE_CONTENT",
		"GROUP",
		"UNNAMED_MODELGROUP",
		"REPEATING_PARTICLE",
		"ATTRIBUTE_GROUP",
		"DUPLICATE_SIBLING",
		"WILDCARD",
		"ATTRIBUTE_WILDCARD",
		"TEXT",
		"TYPE",
		"LIST_ITEM",
		"UNION_MEMBER",
		"BASE_CONTENT",
		"EXTENSION_CONTENT"
	};
	  
	/**
	 * Null means usable; any non-null text makes isValid return false and becomes the validation
	 * message.
	 */
	private String _unusableString;
	
    private int _type;

  	public SchemaEquivalent(String value)
  	{
        //TODO use a hash table for faster lookups...
        boolean foundValue = false;
        // Linear, exact and case-sensitive match, so "TYPE" yields 11 while "type" finds nothing
        // and throws below.
        for(int i = 0; i < STRINGS.length; i++) 
        {
            if(STRINGS[i].equals(value))
            {
                foundValue = true;
                _type = i;
                break;
            }
        }
        if(!foundValue)
        {
            //null value is not allowed
            throw new ConfigDecodableDecoder.IllegalFieldValue(value + " is not a valid schema equivalent");
        }
    }

    public SchemaEquivalent(int type)
    {
        // Only codes 0 to 15 pass, which keeps toString's lookup into STRINGS in bounds.
        if (type < 0 || type >= STRINGS.length)
        {
            throw new ConfigDecodableDecoder.IllegalFieldValue(type + " is not a valid schema equivalent");
        }
        else
        {
            _type = type;
        }
    }

    public final int asInt()
    {
        return _type;
    }

    public static String stringForType(int type)
    {
        if (type < 0 || type >= STRINGS.length)
        {
            throw new ConfigDecodableDecoder.IllegalFieldValue("Invalid schema equivalent type, " + type);
        }
        return STRINGS[type];
    }

    /**
     * @param equivalent
     * @return index of the matching type, or -1 if there is none
     */
    public static int typeForString(String equivalent)
    {
        //TODO use a hash table for faster lookups...
        for(int i = 0; i < STRINGS.length; i++) 
        {
            // Returns -1 rather than throwing as the String constructor does, so callers can test
            // a name without catching IllegalFieldValue.
            if(STRINGS[i].equals(equivalent))
            {
                return i;
            }
        }
        return -1;
    }

    @Override
    public String toString()
    {
        return stringForType(_type);
    }
    
	/**
	 * Passing null here has the same effect as setUsable.
	 */
	public void setUnusable(String message) {
		_unusableString = message;
	}
    
	public void setUsable() {
		_unusableString = null;
	}

  public boolean isValid()
  {
    if(_type < 0 || _type >= STRINGS.length) {
      return false;
    }
    
    return _unusableString == null;
  }
  
  public String getValidationMessage()
  {
    if(_type < 0 || _type >= STRINGS.length) {
      // Reached only for an out-of-range code; otherwise the unusable message, possibly null, is
      // returned.
      return _type + " does not correspond to a valid schema equivalent. The value should be > 0 and < " + (STRINGS.length - 1);
    }

    return _unusableString;
  }

	/**
	 * @return true if unusable (can result because of incorrect relationship to Schema)
	 */
	public boolean isUnusable() {
		return _unusableString != null;
	}

	/**
	 * @return message explaining why schema equivalent is not usable
	 */
  public String getUnusableMessage() {
		return _unusableString;
	}

  public boolean isModelGroup()
  {
  	return valueIsModelGroup(_type);
  }
  
  public static boolean valueIsModelGroup(int tse)
  {
  	// Only GROUP (3) and UNNAMED_MODELGROUP (4) count, so REPEATING_PARTICLE (5) gives false.
  	return tse == GROUP || tse == UNNAMED_MODELGROUP;
  }
  
  public boolean equals(Object otherObject)
	{
		// Compares codes only, matching hashCode, which returns the same code.
		return otherObject instanceof SchemaEquivalent && (((SchemaEquivalent)otherObject).asInt() == this.asInt());
	}

	public int hashCode()
	{
		return this.asInt();
	}
}
