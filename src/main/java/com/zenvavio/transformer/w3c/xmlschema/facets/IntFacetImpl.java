package com.zenvavio.transformer.w3c.xmlschema.facets;

import com.ellaria.translator.tbeans.facets.FacetConstraintEnum;
import com.zenvavio.validation.ValidatedValue;
import com.zenvavio.w3c.xmlschema.ConstrainingFacet;
import com.zenvavio.w3c.xmlschema.SchemaValidityFailure;

import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * Implementation of an int facet, such as length, minLength, maxLength. It is also used to
 * provide facets that require a BigDecimal context - totalDigits and fractionDigits.
 *
 */
public class IntFacetImpl implements ConstrainingFacet, Comparable, ValidatedValue
{
   private String _name = null;
   private FacetConstraintEnum _action = null;
   private int _constraint;
   private boolean _isFixed;
   private String _errorString;

   public IntFacetImpl(int constraint)
   {
      _constraint = constraint;
      _errorString = null;
      _isFixed = false;
   }

   /**
    * Use this where invalid values protection is needed
    *
    * @param stringValue the facet value as text; an unparseable value is recorded as a validation error
    */
   public IntFacetImpl(String stringValue)
   {
      // The constraint defaults to 0 when the text cannot be parsed; in that case isValid returns
      // false.
      this(0);
      try
      {
         _constraint = Integer.parseInt(stringValue);
      }
      catch (NumberFormatException e)
      {
         _errorString = e.getMessage();
      }
   }

   public String toString()
   {
      return String.valueOf(_constraint);
   }

   public void setFacetName(String name)
   {
      // The name can only be set once. Setting the same name again does nothing, and a different
      // name throws.
      if (_name == null)
      {
         _name = name;
         _action = FacetConstraintEnum.fromFacetName(name);
      }
      else if (!_name.equals(name))
      {
         throw new IllegalArgumentException("Cannot rename IntFacetImpl from '" + _name + "' to '" + name + "'");
      }
   }

   public String getFacetName()
   {
      return _name;
   }

   public Object getFacetValue()
   {
      return _constraint;
   }

   public boolean facetIsFixed()
   {
      return _isFixed;
   }

   //----------------------------------------------------------------------
   //methods of com.zenvavio.w3c.xmlschema.ConstrainingFacet interface
   //----------------------------------------------------------------------

   /**
    * This implementaion applies to both strings and Octets
    */
   public boolean facetAppliesToLexicalValues()
   {
      return false;
   }

   public SchemaValidityFailure validateValue(Object value)
   {
      if (value instanceof byte[])
      {
         byte[] bytes = (byte[])value;
         return validateLength("Octet", bytes.length);
      }
      else if (value instanceof String)
      {
         // "the preferred unit of length is a character, which is related to the concept of Unicode codepoint."
         String stringValue = (String)value;
         // Length is counted in code points, so a surrogate pair counts as 1 rather than 2.
         return validateLength("String", stringValue.codePointCount(0, stringValue.length()));
      }
      else if (value instanceof BigDecimal)
      {
         // For BigDecimal, length facets are not checked, and any action other than the digit
         // checks falls through and returns null.
         switch (_action)
         {
            case CHECK_TOTAL_DIGITS:
               return validateTotalDigits((BigDecimal)value);
            case CHECK_FRACTION_DIGITS:
               return validateFractionDigits((BigDecimal)value);
         }
      }
      else if (value instanceof BigInteger)
      {
         if (_action == FacetConstraintEnum.CHECK_TOTAL_DIGITS)
         {
            return validateIntegerDigits((BigInteger)value);
         }
      }

      return null;
   }

   /**
    * Not applicable to numeric types
    */
   public SchemaValidityFailure validateLexicalValue(String lexicalValue)
   {
      throw new UnsupportedOperationException();
   }

   /*----------------------------------------------------------------------
    * methods of com.zenvavio.validation.ValidatedValue interface
    *----------------------------------------------------------------------
    */

   public boolean isValid()
   {
      return _errorString == null;
   }

   public String getValidationMessage()
   {
      return _errorString;
   }

   /*----------------------------------------------------------------------
    * methods of Comparable and Object
    *----------------------------------------------------------------------
    */

   public int compareTo(Object o) throws ClassCastException
   {
      if (o instanceof IntFacetImpl)
      {
         // The difference of two ints can overflow for values far apart, for example a large
         // positive minus a large negative.
         return _constraint - ((IntFacetImpl)o)._constraint;
      }
      throw new ClassCastException();
   }

   public boolean equals(Object o)
   {
      if (o instanceof IntFacetImpl)
      {
         IntFacetImpl intFacet = (IntFacetImpl)o;
         return _constraint == intFacet._constraint
            ? _name == null ? intFacet._name == null : _name.equals(intFacet._name) : false;
      }
      return false;
   }

   public int hashCode()
   {
      return _constraint;
   }

   /*----------------------------------------------------------------------
    * Private validation methods
    *----------------------------------------------------------------------
    */

   private SchemaValidityFailure validateLength(String type, int valueLength)
   {
      switch (_action)
      {
         case CHECK_MIN_LENGTH:
            if (valueLength < _constraint)
            {
               return new SchemaValidityFailure("cvc-minLength-valid", type + " length " + valueLength
                  + " less than minimum length " + _constraint);
            }
            break;
         case CHECK_MAX_LENGTH:
            if (valueLength > _constraint)
            {
               return new SchemaValidityFailure("cvc-maxLength-valid", type + " length " + valueLength
                  + " greater than maximum length " + _constraint);
            }
            break;
      }
      return null;
   }

   /**
    * Called for BigIntegers to check totalDigits facet
    *
    * @param value the value to check
    */
   private SchemaValidityFailure validateIntegerDigits(BigInteger value)
   {
      // The number of integer digits is the same for the abs(value) as the original
      String rep = value.abs().toString();

      return rep.length() > _constraint ? tooManyDigits(value.toString()) : null;
   }

   /**
    * Called for BigDecimals to check totalDigits facet
    *
    * @param value the value to check
    */
   private SchemaValidityFailure validateTotalDigits(BigDecimal value)
   {
      int totalDigits = 0;
      // A quick accept: if the precision fits even with trailing fractional zeros included, no
      // stripping is needed. For example, 1.20 has precision 3.
      if (value.scale() > 0)
      {
         if (value.precision() <= _constraint)
         {
            return null;
         }
         else
         {
            // Remove any trailing zeros, right of the decimal point.
            value = value.stripTrailingZeros();
         }
      }
      // Now recheck, but for real this time.
      if (value.scale() < 0)
      {
         totalDigits = value.precision() - value.scale();
      }
      else
      {
         // In all other cases, we ignore the scale
         totalDigits = value.precision();
      }
      return totalDigits > _constraint ? tooManyDigits(value.toString()) : null;
   }

   /**
    * Called for all BigDecimals, in order to check the fractionDigits facet
    *
    * @param value - the value to check
    * @return null or a schema validity error
    */
   private SchemaValidityFailure validateFractionDigits(BigDecimal value)
   {
      // Trailing zeros do not count. For example, 1.500 with fractionDigits 1 passes because
      // stripping gives 1.5. Zero always passes whatever its scale.
      if (value.scale() > _constraint && value.compareTo(BigDecimal.ZERO) != 0
         && value.stripTrailingZeros().scale() > _constraint)
      {
         return new SchemaValidityFailure("cvc-fractionDigits-valid", "Value " + value.toString()
            + " has more decimal places than is allowed: " + _constraint);
      }
      return null;
   }

   private SchemaValidityFailure tooManyDigits(String value)
   {
      return new SchemaValidityFailure("cvc-totalDigits-valid", "Value " + value
         + " has more than the maximum allowed digits: " + _constraint);
   }

   public boolean canRestrict(ConstrainingFacet baseFacet)
   {
      if (baseFacet instanceof IntFacetImpl)
      {
         IntFacetImpl base = (IntFacetImpl)baseFacet;
         if (base._action != _action)
         {
            return false;
         }
         switch (_action)
         {
            // totalDigits, fractionDigits and maxLength are upper bounds, so a restricting facet
            // may only lower the number. For example, a base of 5 allows an override of 3 but not
            // 7.
            case CHECK_TOTAL_DIGITS:
               // ignore fallthrough
            case CHECK_FRACTION_DIGITS:
               // ignore fallthrough
            case CHECK_MAX_LENGTH:
               return compareTo(baseFacet) <= 0; //Overriding value must be <= base
            case CHECK_MIN_LENGTH:
               return compareTo(baseFacet) >= 0; //Overriding value must be >= base
            default:
               return false; //Unknown comparison - cannot be sure
         }
      }
      return false;
   }

}
