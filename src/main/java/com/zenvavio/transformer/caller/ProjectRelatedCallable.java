package com.zenvavio.transformer.caller;

import com.zenvavio.transformer.configfiles.InvalidConfigFileException;
import com.zenvavio.transformer.configfiles.Project;
import com.zenvavio.transformer.mom.ActionException;
import com.zenvavio.transformer.mom.ParseException;
import com.zenvavio.transformer.mom.UnrecognizedMessageException;
import com.zenvavio.transformer.mom.ValidationFailureException;

/**
 * Callable interface for a type that has access to a particular configuration
 * project
 * 
 * 
 * @param <T>
 *            the return type from the function
 */
public interface ProjectRelatedCallable<T> {
    /**
     * Implementations get the project already acquired; ExecutorUtils releases it afterwards, so
     * the project should not be kept beyond the call.
     */
    T call(Project project) throws InvalidConfigFileException, ParseException, ActionException, UnrecognizedMessageException,
            ValidationFailureException;

}
