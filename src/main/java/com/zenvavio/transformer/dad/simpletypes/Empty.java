/*
 * Represents a value with no content: both constructors ignore their input and toString yields an
 * empty string. Validity comes only from an UnusableErrorState that is created on the first
 * setUnusable call and records marks per scope. The overloads without a scope use "DEFAULT".
 */
package com.zenvavio.transformer.dad.simpletypes;

import com.zenvavio.transformer.dad.PotentiallyUnusable;
import com.zenvavio.transformer.dad.UnusableErrorState;
import com.zenvavio.validation.ValidatedValue;

public class Empty implements ValidatedValue, Searchable, PotentiallyUnusable
{
    public Empty()
    {
    }

    public Empty(String value)
    {
    }

    public String toString()
    {
        return "";
    }

    protected UnusableErrorState _errorState;


    public void setUnusable (String message, Object scope)
    {
        // The state is created on demand, so an Empty that has never been marked carries none and
        // reports usable.
        if (_errorState == null)
        {
            _errorState = new UnusableErrorState();
        }
        _errorState.setUnusable(message, scope);
    }


    public void setUsable (Object scope)
    {
        // Clearing before any setUnusable does nothing, since there is no state to clear.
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
        // With no error state the value is usable; otherwise UnusableErrorState decides.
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
        return !isUnusable();
    }


    public String getValidationMessage()
    {
        if (_errorState != null)
        {
            return _errorState.getErrorMessage();
        }
        else
        {
            return null;
        }
    }
}
