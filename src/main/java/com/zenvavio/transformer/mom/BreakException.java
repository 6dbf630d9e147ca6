package com.zenvavio.transformer.mom;

/** 
 * Thrown by the <code>break</code> ActionVerb.
 * <P>
 *Indicates that execution within the current Repeat-construct should stop.
 */
public class BreakException extends RepeatException {

    public BreakException(String tag) {
		super(tag);
    }
}
