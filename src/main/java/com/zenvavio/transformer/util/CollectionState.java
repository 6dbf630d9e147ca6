package com.zenvavio.transformer.util;

/**
 * Information about the boolean values seen in a collection: all true, none true, mixed, or no values yet.
 */
public enum CollectionState {
    ALL, NONE, MIXED, EMPTY;

    /**
     * Folds one boolean into the running state, starting from EMPTY. For example, true then false
     * moves EMPTY to ALL, then ALL to MIXED.
     */
    public CollectionState nextState(boolean value) {
        switch (this) {
            case ALL:
                return value ? ALL : MIXED;
            case NONE:
                return value ? MIXED : NONE;
            case MIXED:
                return MIXED;
            case EMPTY:
                return value ? ALL : NONE;
        }
        throw new IllegalStateException("Unknown CollectionState " + this);
    }
}
