package com.zenvavio.transformer.mom;

/** 
 * Thrown by the <code>Continue</code> ActionVerb.
 * <P>
 *Indicates that execution should continue with the next cycle of
 * the current repeat construct.
 */
public class ContinueException extends RepeatException {

    public ContinueException(String tag) {
		super(tag);
    }
}
