package com.zenvavio.interfaces;

/**
 * A simple interface that allows objects to report a failure back in a
 * meaningful text format.
 */
public interface ForeseenFailure {

    /**
     *
     * @return (if needed) the reason that the method has decided to exit. This
     *         may be an expected answer based on some criteria that has not been
     *         met. It might be a fatal failure, It might be that a specific
     *         criteria was not met. This is not an exception that needs to be
     *         thrown around, it's just a helpful extra piece of information to
     *         display to the user.
     */
    String getErrorMessage();
}
