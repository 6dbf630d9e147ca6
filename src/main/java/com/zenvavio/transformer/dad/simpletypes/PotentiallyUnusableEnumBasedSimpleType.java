package com.zenvavio.transformer.dad.simpletypes;

import com.zenvavio.transformer.dad.PotentiallyUnusable;
import com.zenvavio.transformer.dad.UnusableErrorState;

/**
 * Facility enabling you to mark the value as unusable, under one or more independent scopes.
 * This mechanism is used in situations where a value isn't invalid in the absolute sense, but doesn't make sense in the
 * current context.
 */
public abstract class  PotentiallyUnusableEnumBasedSimpleType<T extends Enum> extends EnumBasedSimpleType<T>  implements PotentiallyUnusable {

    /**
     * Created only on the first setUnusable call; null means the value has never been flagged.
     */
    protected UnusableErrorState _errorState;

    protected PotentiallyUnusableEnumBasedSimpleType(T type) {
        super(type);
    }

    protected PotentiallyUnusableEnumBasedSimpleType(String value) {
        super(value);
    }


    /**
     * Flag this value as unusable with the stated message
     * @param message the error message
     * @param scope an object which acts as a scope for the flag
     */
    @Override
    public void setUnusable(String message, Object scope) {
        if (_errorState == null)
            _errorState = new UnusableErrorState();
        _errorState.setUnusable(message, scope);
    }

    /**
     * Flag this value as usable again for the stated scope
     * @param scope the scope that was used when setting it unusable
     */
    @Override
    public void setUsable(Object scope) {
        // A usable call before any unusable call has nothing to clear and does nothing.
        if (_errorState != null)
            _errorState.setUsable(scope);
    }

    /**
     * Flag the value as unusable with an error message, using the default scope
     * @param message the error message
     */
    @Override
    public void setUnusable(String message) {
        // Both defaults share the scope "DEFAULT", so setUsable() clears only what
        // setUnusable(message) set.
        setUnusable(message, "DEFAULT");
    }

    /**
     * Flag this value as usable, using the default scope
     */
    @Override
    public void setUsable() {
        setUsable("DEFAULT");
    }

    /**
     * Is the value unusable
     * @return true if the error state reports it unusable
     */
    @Override
    public boolean isUnusable() {
        return _errorState != null && _errorState.isUnusable();
    }

    /**
     * @return true if the superclass considers the value valid and it is not unusable
     */
    @Override
    public boolean isValid() {
        return super.isValid() && !isUnusable();
    }


    /**
     * Return the superclass validation message if there is one, otherwise the unusable error message.
     * If there is no error, return null
     * @return the error message
     */
    @Override
    public String getValidationMessage() {
        // Base validation errors take precedence over the unusable message.
        String superError = super.getValidationMessage();
        if (superError != null)
            return superError;
        else
            return _errorState == null ? null : _errorState.getErrorMessage();
    }
}
