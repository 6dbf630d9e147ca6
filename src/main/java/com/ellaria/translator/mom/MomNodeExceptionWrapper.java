package com.ellaria.translator.mom;

import com.zenvavio.transformer.mom.MomNodeException;

/**
 * Subclasses decide how a nested message's exception path and report are presented relative to the
 * outer exception held in delegate.
 */
public abstract class MomNodeExceptionWrapper {

    protected final MomNodeException delegate;

    protected MomNodeExceptionWrapper(final MomNodeException delegate) {
        this.delegate = delegate;
    }

    /**
     * Returns the full path of the given nested exception, prefixed with the path of the delegate exception.
     * @param childException the nested exception.
     * @return the full path string.
     */
    public abstract String getFullPath(final MomNodeException childException);

    /**
     * Returns the exception report of the root node owning the given nested exception.
     * @param childException the exception whose root node report string is wanted.
     * @return the replaced string with the right root node name.
     */
    public abstract String getRootNodeExceptionReport(final MomNodeException childException);

}
