/*
 * Holds one comparison bound (min or max, inclusive or exclusive) whose literal text is kept as
 * given and turned into a typed value only when fleshOut supplies the facet name and the owning
 * business object type. A literal that fails to convert is recorded as a message for isValid and
 * getValidationMessage rather than thrown. validateValue, compareTo and canRestrict all compare
 * through that type's value adapter, so they rely on fleshOut having set _bot and _action first.
 * canRestrict accepts a derived bound only when it narrows a base bound of the same kind.
 */
package com.zenvavio.transformer.w3c.xmlschema.facets;

import com.ellaria.translator.tbeans.facets.FacetConstraintEnum;
import com.zenvavio.transformer.dad.BusinessObjectType;
import com.zenvavio.transformer.mom.BotConstructionException;
import com.zenvavio.transformer.mom.bots.BOTValueAdapter;
import com.zenvavio.validation.ValidatedValue;
import com.zenvavio.w3c.xmlschema.ComparableConstrainingFacet;
import com.zenvavio.w3c.xmlschema.ConstrainingFacet;
import com.zenvavio.w3c.xmlschema.SchemaValidityFailure;

/**
 * Implementation of a facet that supports comparison. Used for minInclusive, maxinclusive, minExclusive, and
 * maxExclusive. This also implements the {@link ValidatedValue} interface, so that a literal that cannot be
 * converted is reported as invalid rather than thrown.
 *
 * @see ComparableConstrainingFacet
 */
public class ComparableFacetImpl implements ComparableConstrainingFacet, ValidatedValue
{
   private String                _name       = null;
   private FacetConstraintEnum   _action     = null;
   private BusinessObjectType    _bot        = null;
   /**
    * Typed bound produced by the type's literal converter; null until fleshOut runs, and left
    * unchanged when a later conversion fails.
    */
   private Object                _constraint = null;
   private String                _stringValue;
   private boolean               _isFixed;
   /**
    * Null means the literal converted; otherwise it holds the converter's failure message.
    */
   private String                _errorString = null;

   public ComparableFacetImpl(String stringValue)
   {
      _stringValue = stringValue;
      _isFixed = false;
   }

   /**
    * Complete the information for this facet
    * @param name name of facet
    * @param bot bot within which the facet resides
    */
   public void fleshOut(String name, BusinessObjectType bot)
   {
      // Calling again with the same name is allowed and rebinds the type; only a different name is
      // refused.
      if (_name != null && !_name.equals(name))
      {
         throw new IllegalArgumentException("Cannot rename ComparableFacetImpl from '" + _name + "' to '" + name + "'");
      }
      _name = name;
      _action = FacetConstraintEnum.fromFacetName(name);
      _bot = bot;
      //Record an error instead of throwing the exception here
      try
      {
         _constraint = _bot.getConverterForLiteral().objectFromString(_stringValue);
         // Cleared so a successful re-conversion marks the facet valid again after an earlier
         // failure.
         _errorString = null;
      }
      catch (BotConstructionException e)
      {
         // The facet stays usable for naming and display; callers are expected to check isValid
         // before relying on the bound.
         _errorString = e.getMessage();
      }
   }

   public String toString()
   {
      return _stringValue;
   }

   public boolean equals(Object o)
   {
      if (o instanceof ComparableFacetImpl)
      {
         ComparableFacetImpl other = (ComparableFacetImpl)o;
         if (_constraint == null)
         {
            if (other._constraint != null)
            {
               return false;
            }
         }
         else if (!_constraint.equals(other._constraint))
         {
            return false;
         }
         if (_name == null)
         {
            if (other._name != null)
            {
               return false;
            }
         }
         else if (!_name.equals(other._name))
         {
            return false;
         }
         return true;
      }
      return false;
   }

   /**
    * Hashes only the bound, which stays consistent with equals because equal facets always share
    * an equal bound.
    */
   public int hashCode()
   {
      return _constraint == null ? 0 : _constraint.hashCode();
   }

   /**
    * Changes only the name; _action keeps whatever fleshOut derived, and no rename check is made
    * here.
    */
   public void setFacetName(String name)
   {
      _name = name;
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

   public boolean facetAppliesToLexicalValues()
   {
      return false;
   }

   public SchemaValidityFailure validateValue(Object value)
   {
      BOTValueAdapter adapter = _bot.getBOTValueAdapter();
      // The comparison direction decides the failure. With a minExclusive bound of 5, a value of 5
      // compares as 0, which is <= 0, so it fails. A value of 6 passes. An action outside these
      // four cases makes the value pass.
      switch (_action)
      {
         case COMPARE_MIN_INCLUSIVE:
            if (adapter.compareTo(value, _constraint) < 0)
            {
               return failReason("cvc-minInclusive-valid", value, "greater than or equal to");
            }
            break;
         case COMPARE_MAX_INCLUSIVE:
            if (adapter.compareTo(value, _constraint) > 0)
            {
               return failReason("cvc-maxInclusive-valid", value, "less than or equal to");
            }
            break;
         case COMPARE_MIN_EXCLUSIVE:
            if (adapter.compareTo(value, _constraint) <= 0)
            {
               return failReason("cvc-minExclusive-valid", value, "greater than");
            }
            break;
         case COMPARE_MAX_EXCLUSIVE:
            if (adapter.compareTo(value, _constraint) >= 0)
            {
               return failReason("cvc-maxExclusive-valid", value, "less than");
            }
            break;
      }
      return null;
   }

   public SchemaValidityFailure validateLexicalValue(String lexicalValue)
   {
      throw new UnsupportedOperationException();
   }

   public int compareTo(Object o) throws ClassCastException
   {
      if (o instanceof ComparableFacetImpl)
      {
         // Both bounds are compared with this facet's adapter, so the other facet's type is not
         // consulted.
         return _bot.getBOTValueAdapter().compareTo(_constraint, ((ComparableFacetImpl)o)._constraint);
      }
      throw new ClassCastException();
   }

   /*----------------------------------------------------------------------
    * methods of ValidatedValue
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

   public boolean canRestrict(ConstrainingFacet baseFacet)
   {
      if (baseFacet instanceof ComparableFacetImpl)
      {
         ComparableFacetImpl base = (ComparableFacetImpl)baseFacet;
         // A min bound can only restrict a min bound of the same inclusiveness, and likewise for
         // max.
         if (base._action != _action)
         {
            return false;
         }
         switch (_action)
         {
            case COMPARE_MIN_INCLUSIVE:
            case COMPARE_MIN_EXCLUSIVE:
               // With a base minInclusive of 10, a derived 12 compares above it and is accepted. A
               // derived 8 widens the range and is refused.
               return compareTo(baseFacet) >= 0; //Overriding value must be >= base
            case COMPARE_MAX_INCLUSIVE:
            case COMPARE_MAX_EXCLUSIVE:
               return compareTo(baseFacet) <= 0; //Overriding value must be <= base
            default:
               return false; //Unknown comparison - cannot be sure
         }
      }
      return false;
   }

   private SchemaValidityFailure failReason(String code, Object value, String relation)
   {
      // Builds the failure text, for example "Value 3 outside of allowed range. Must be greater
      // than or equal to 5".
      return new SchemaValidityFailure(code, "Value " + value + " outside of allowed range. Must be " + relation
         + " " + _constraint);
   }

}
