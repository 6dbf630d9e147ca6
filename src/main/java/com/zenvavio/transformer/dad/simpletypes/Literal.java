/*
 * Holds a literal string from configuration and substitutes the PLEASE_SPECIFY placeholder text
 * for null. An optional UnusableErrorState, created on the first setUnusable call, holds unusable
 * marks per scope. Validity needs both no unusable mark and a specified string, and
 * getValidationMessage prefers the unusable message over the missing-value one.
 * getInterpolatedString processes escapes once and caches the result.
 */
package com.zenvavio.transformer.dad.simpletypes;

import com.zenvavio.transformer.dad.PotentiallyUnusable;
import com.zenvavio.transformer.dad.UnusableErrorState;
import com.zenvavio.util.StringUtils;
import com.zenvavio.validation.StringValidation;
import com.zenvavio.validation.ValidatedValue;

public class Literal implements ValidatedValue, Searchable, PotentiallyUnusable
{
    public static final Literal PLEASE_SPECIFY = new Literal("- Please Specify -");

    protected String _literalValue;
    private String _interpolatedValue;

    public Literal(String value)
    {
        // PLEASE_SPECIFY is built from a non-null string, so this branch does not run while that
        // constant is still being initialised; for any other null input the placeholder text
        // becomes the value.
        if (value == null)
        {
            _literalValue = PLEASE_SPECIFY.toString();
        }
        else
        {
            _literalValue = value;
        }
    }

    protected UnusableErrorState _errorState;

    public void setUnusable (String message, Object scope)
    {
        if (_errorState == null)
        {
            _errorState = new UnusableErrorState();
        }
        _errorState.setUnusable(message, scope);
    }

    public void setUsable (Object scope)
    {
        if (_errorState != null)
        {
            _errorState.setUsable(scope);
        }
    }

    public void setUnusable (String message)
    {
        setUnusable (message, "DEFAULT");
    }

    public void setUsable()
    {
        setUsable ("DEFAULT");
    }

    public boolean isUnusable()
    {
        if (_errorState == null)
        {
            return false;
        }
        else
        {
            return _errorState.isUnusable();
        }
    }

    public boolean isValid()
    {
        return !isUnusable() && StringValidation.isSpecified(_literalValue);
    }

    public String getValidationMessage()
    {
        // An unusable message from the error state wins; the literal is checked only when there is
        // none.
        if (_errorState != null)
        {
            String error = _errorState.getErrorMessage();
            if (error != null)
            {
                return error;
            }
        }
        if (StringValidation.isNotSpecified(_literalValue))
        {
            return "No value has been specified";
        }
        else
        {
            return null;
        }
    }


    public String toString()
    {
        return _literalValue;
    }

    public String getInterpolatedString()
    {
        // The cache is filled once and never cleared, so it reflects _literalValue as it was at
        // the first call.
        if (_interpolatedValue == null)
        {
            _interpolatedValue = StringUtils.interpEscapes(_literalValue);
        }
        return _interpolatedValue;
    }

}
