package com.zenvavio.transformer.dad;

import com.zenvavio.transformer.configfiles.SmartReference;
import com.zenvavio.validation.ValidatedValue;

/**
 * Wraps a SmartReference taken from a base configuration so that it can
 * carry its own validation details.
 *
 * Note that this class recycles the ValidatedValue interface to also hold
 * details about the usability of the reference.
 */
public class DefaultSmartReference
    implements ValidatedValue
{
    public DefaultSmartReference(SmartReference reference) {
        _reference = reference;
    }

    @Override
    public String toString() {
        return _reference.toString();
    }

    public SmartReference getSmartReference() {
        return _reference;
    }

    public void setUnusable(String message, Object scope) {
        // The error state is created only on the first setUnusable call. Until then setUsable does
        // nothing and isUnusable returns false.
        if(_errorState == null) {
            _errorState = new UnusableErrorState();
        }
        _errorState.setUnusable(message, scope);
    }

    public void setUsable(Object scope) {
        if(_errorState != null) {
            _errorState.setUsable(scope);
        }
    }

    public void setUnusable(String message) {
        // "DEFAULT" is the scope used by the overloads without a scope argument, and it must match
        // the scope that setUsable() clears.
        setUnusable(message, "DEFAULT");
    }

    public void setUsable() {
        setUsable("DEFAULT");
    }

    public boolean isUnusable() {
        if (_errorState == null) {
            return false;
        }
        return _errorState.isUnusable();
    }

    @Override
    public boolean isValid() {
        return _reference.isValid() && !isUnusable();
    }

    @Override
    public String getValidationMessage() {
        if (_errorState != null) {
            String errMsg = _errorState.getErrorMessage();
            if (errMsg != null) {
                return errMsg;
            }
        }
        return _reference.getValidationMessage();
    }

    private SmartReference _reference;
    private UnusableErrorState _errorState;

}
