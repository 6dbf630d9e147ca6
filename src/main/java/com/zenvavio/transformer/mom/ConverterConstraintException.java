/*
 * A MomNodeException tagged "CONVERTER" for data that breaks a converter constraint. It is classed
 * as determined by content. The constraint name is passed to the superclass, and a "Nil Value"
 * constraint reports no data fragment.
 */
package com.zenvavio.transformer.mom;

public class ConverterConstraintException extends MomNodeException {

   public ConverterConstraintException(String constraintName, String messageText) {
      super("CONVERTER", messageText, constraintName);
   }

   public ConverterConstraintException(String messageText, Throwable cause) {
      super("CONVERTER", messageText, cause);
   }

   public ConverterConstraintException(Throwable cause) {
      super("CONVERTER", cause);
   }

    protected boolean determinedByHistory() { return false; }
    protected boolean determinedByContent() { return true; }
    protected boolean determinedByDefinition() { return false; }
    protected String getDataFragment() {
        // For "Nil Value", null replaces the superclass fragment. Any other name, including null,
        // falls through to the superclass.
        if ("Nil Value".equals(_constraintName)) return null;
        return super.getDataFragment();
    }

    /**
     * Mask that hides all but ConverterConstraintException and its subclasses, whether tested by
     * instance or by class.
     */
    static final ExceptionMask RevealConverterConstraintException = new ExceptionMask() {
        public  boolean masks(MomNodeException e) {
            return ! (e instanceof ConverterConstraintException);
        }
        // Denote that ConverterConstraintExceptions should never be masked.
        public boolean masks(Class c) {
            return ! ConverterConstraintException.class.isAssignableFrom(c);
        }
    };
}
