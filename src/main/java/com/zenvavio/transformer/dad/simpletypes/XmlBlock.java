package com.zenvavio.transformer.dad.simpletypes;

import com.zenvavio.util.StringUtils;
import com.zenvavio.validation.ValidatedValue;
import com.zenvavio.w3c.xmlschema.ComponentBlockValues;
import com.zenvavio.w3c.xmlschema.ComponentDerivation;

/**
 * Models attribute values of block and final attributes that exist on the
 * following schema components:
 * <UL>
 * <LI>&lt;complexType&gt;</LI>
 * <LI>&lt;element&gt;</LI>
 * <LI>&lt;schema&gt;</LI>
 * </UL>
 * 
 */
public class XmlBlock implements ValidatedValue, ComponentBlockValues
{

    /**
	 * Separator between block values. value is a String.
	 */
	public static final String SEPARATOR = " "; 

	public static final String 
	             NONE_STRING = "none",
	             ALL_STRING = "#all",
	             EXTENSION_STRING = "extension",
	             RESTRICTION_STRING = "restriction",
	             SUBSTITUTION_STRING = "substitution"; 
	
	public static final String[] STRINGS = {
		NONE_STRING,		
		EXTENSION_STRING,
		RESTRICTION_STRING, 
		SUBSTITUTION_STRING,
		ALL_STRING 
	};

	/**
	 * Separate bits let tokens combine by OR, for example "extension substitution" gives 1 | 4 =
	 * 5; MASK_ALL is 7.
	 */
	private static final short
		 	      MASK_NONE = 0,
		 	      MASK_EXTENSION = 1,
		 	      MASK_RESTRICTION = 2,
		 	      MASK_SUBSTITUTION = 4,
		 	      MASK_RESTRICT_OR_EXTEND = MASK_EXTENSION | MASK_RESTRICTION,
		 	      MASK_ALL = MASK_RESTRICTION | MASK_EXTENSION | MASK_SUBSTITUTION;
		 	      

	/**
	 * Represents the default value of 'none', applied for a null argument in the constructor.
	 */
	public static final XmlBlock NONE = new XmlBlock(MASK_NONE);

	/**
	 * Represents all allowed values, specified by the &quot;#all&quot; value of the block attribute
	 * within the schema.
	 */
	public static final XmlBlock ALL = new XmlBlock(MASK_ALL);
	
	/**
	 * Combined set of values for the block attribute.
	 */
	private short _blocked;

	/**
	 * Original string value, kept when it turned out to be invalid.
	 */
  private String _originalString;

  private String _validationMessage = null;
  
	/**
	 * Constructs a value directly from the mask.
	 */
	private XmlBlock(short blocked) {
		_blocked = blocked;
	}
	
	/**
	 * Creates an instance of the class from a String full of tokens
	 *             separated by solitary spaces
	 * @param value seperated by spaces of valid tokens, like &quot;extension&quot;, &quot;restriction&quot;,
	 * &quot;substitution&quot;, &quot;none&quot;, or &quot;#all&quot; . 
	 */
	
	
	public XmlBlock(String value)
	{
		super();
		
		_blocked = MASK_NONE;
		
		if(value != null)
		  {
		    // Each space splits a token, so two spaces in a row may produce an empty token that
		    // falls to the invalid branch.
		    String[] args = StringUtils.split(value, ' ');
		    int argCount = args.length;
		    
		    for(int x = 0; x < argCount; x++)
			  {
			    String arg = args[x];
			    
			    // "none" adds no bit; on its own it leaves the mask at 0.
			    if (arg.equals(NONE_STRING))
				  {
					if (argCount != 1)
					  {
						String message =
							"Value '"
								+ arg
								+ "' cannot be used in conjuction with other values";
						invalidate(value, message);
					  }
				  }
			    else if (arg.equals(ALL_STRING))
				  {
					// "#all" must stand alone; combined with other tokens it marks the value
					// invalid and sets no bits for itself.
					if (argCount != 1)
					  {
						String message =
							"Value '"
								+ arg
								+ "' cannot be used in conjuction with other values";

						invalidate(value, message);
					  }
					else // only value, i.e. "#all"
					  {
				        // This overwrites the mask, which is safe because argCount is 1.
				        _blocked = MASK_ALL;
					  }
				  }
			    else if (arg.equals(EXTENSION_STRING))
				  {
					_blocked |= MASK_EXTENSION;
				  }
			    else if (arg.equals(RESTRICTION_STRING))
				  {
					_blocked |= MASK_RESTRICTION;
				  }
			    else if (arg.equals(SUBSTITUTION_STRING))
				  {
					_blocked |= MASK_SUBSTITUTION;
				  }
			    else
				  {
					// An unknown token invalidates the value but parsing goes on, so the last
					// message wins and valid tokens still set their bits.
					String message =
						"Value '" + arg + "' does not correspond to a valid block type.";

					invalidate(value, message);
				  }
			  }
		  }
	}
	
	/**
	 * Compares against another object for equality.  Only return true if
	 * the other object is a XmlBlocked value and the values are the same.
	 */
	public boolean equals(Object o)
	{
		if (o instanceof XmlBlock)
		{
			return _blocked == ((XmlBlock) o)._blocked;
		}
		
		return false;
	}

	/**
	 * Returns the current set of blocked values in a bit mask.
	 */
	public int asInt()
	{
		return (int) _blocked;
	}
	
	/** 
	 * Returns the bit mask used as a hash code.
	 */
	public int hashCode()
	{
		return (int) _blocked;
	}
	
	/**
	 * Returns the block attribute format for the current set of values.
	 */
	public String toString()
	{
		if(_originalString != null)
		  {
			return _originalString;
		  }
			
		// Checked before the bit tests so a mask of 7 prints "#all" and not the three words.
		if ( this.isAll() )
			return XmlBlock.ALL_STRING;
			
		if ( this.isNone() )
			return XmlBlock.NONE_STRING;
			
		StringBuilder sb = new StringBuilder();
		
		boolean needsSeparator = false;
		
		if( (_blocked & MASK_EXTENSION) == MASK_EXTENSION )
		{
			sb.append(XmlBlock.EXTENSION_STRING);
			needsSeparator = true;
		}
		
		if( (_blocked & MASK_RESTRICTION) == MASK_RESTRICTION )
		{
			if ( needsSeparator )
				sb.append(XmlBlock.SEPARATOR);
			
				sb.append(XmlBlock.RESTRICTION_STRING);
			needsSeparator = true;
		}
		
		if ( (_blocked & MASK_SUBSTITUTION) == MASK_SUBSTITUTION ) {
			if ( needsSeparator )
				sb.append(XmlBlock.SEPARATOR);
			
			sb.append(XmlBlock.SUBSTITUTION_STRING);
		}
		
		return sb.toString();
	}
	
	/**
	 * @return true if the &quot;restriction&quot; or &quot;extension&quot; values can be used to modify 
	 * existing definitions.
	 */
	public boolean canRestrictOrExtend()
	{
		return ( _blocked & MASK_RESTRICT_OR_EXTEND ) != MASK_RESTRICT_OR_EXTEND; 
	}

	/**
	 * @return true if the &quot;restriction&quot;value can be used to modify 
	 * existing definitions.
	 */
	public boolean canRestrict()
	{
		return ( _blocked & MASK_RESTRICTION ) == 0; 
	}

	/**
	 * @return true if the &quot;extension&quot; value can be used to modify 
	 * existing definitions.
	 */
	public boolean canExtend()
	{
		return ( _blocked & MASK_EXTENSION ) == 0; 
	}

	/**
	 * @return true if every value if specified
	 */
	public boolean isAll()
	{
		return _blocked == MASK_ALL;
	}
	
	/**
	 * @return true if none of the values is specified
	 */
	public boolean isNone()
	{
		return _blocked == MASK_NONE;
	}
	
	/**
	 * @return true if the value exists
	 */
	public boolean contains(ComponentDerivation value) 
	{
		 if ( value == ComponentDerivation.EXTENSION )
			return ( _blocked & MASK_EXTENSION ) == MASK_EXTENSION;

		 if ( value == ComponentDerivation.RESTRICTION )
			return ( _blocked & MASK_RESTRICTION) == MASK_RESTRICTION;

		 if ( value == ComponentDerivation.SUBSTITUTION )
			return ( _blocked & MASK_SUBSTITUTION) == MASK_SUBSTITUTION;
		 
		 return false;
	}

	/**
	 * @return true if value valid, &quot;none&quot;, &quot;extension&quot;, &quot;restriction&quot;, &quot;substitution&quot;,
	 * or &quot;#all&quot; only.
	 */
	public boolean isValid()
  {
    return _validationMessage == null;
  }
  
  public String getValidationMessage()
  {
    return _validationMessage;
  }
  

  /**
   * Keeping the raw string makes toString return exactly what was given.
   */
  private void invalidate(String value, String validationMessage)
  {
    _validationMessage = validationMessage;
    _originalString = value;
	}
	
}
