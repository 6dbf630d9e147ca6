/*
 * A MomNodeException tagged "BOT" for failures while building a node. It is classed as determined
 * by content, not by history or definition.
 */
package com.zenvavio.transformer.mom;

public class BotConstructionException extends MomNodeException {

	public BotConstructionException(String s) {
		super("BOT", s);
	}

	public BotConstructionException(String s, Throwable cause) {
		super("BOT", s, cause);
	}

   	public BotConstructionException(Throwable cause) {
      super("BOT", cause);
   }

    protected boolean determinedByHistory() { return false; }
    protected boolean determinedByContent() { return true; }
    protected boolean determinedByDefinition() { return false; }
    /**
     * Mask that hides every MomNodeException except BotConstructionException and its subclasses.
     * It checks both instances and classes, so BotConstructionException always passes through.
     */
    static final ExceptionMask RevealBotConstructionException = new ExceptionMask() {
        public final boolean masks(MomNodeException e) {
            return ! (e instanceof BotConstructionException);
        }
        // Denote that BotConstructionExceptions should never be masked.
        public final boolean masks(Class c) {
            return ! BotConstructionException.class.isAssignableFrom(c);
        }   
    };
}
