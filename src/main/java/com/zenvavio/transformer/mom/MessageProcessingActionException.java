package com.zenvavio.transformer.mom;

/**
 * ActionException wrapping a parse, recognition or validation failure while processing a message.
 */
public class MessageProcessingActionException extends ActionException
{
  public MessageProcessingActionException(ParseException cause)
    {
      // Each constructor reuses the cause's message so the wrapper reads the same as the failure.
      super(cause.getMessage(), cause);
    }

  public MessageProcessingActionException(UnrecognizedMessageException cause)
    {
      super(cause.getMessage(), cause);
    }

  public MessageProcessingActionException(ValidationFailureException cause)
    {
      super(cause.getMessage(), cause);
    }
    
  /**
   * Returns the optional set of validation exceptions, if this exception was caused by the
   * failure of one or more validation rules; null otherwise. 
   * This is a convenience method for getCause() instanceof ValidationFailureException.
   */
  public MomNodeException[] getExceptions()
    {
      // Null for parse and recognition failures, which carry no validation list.
      return getCause() instanceof ValidationFailureException ?
             ((ValidationFailureException)getCause()).getExceptions() :
             null;
    }
}
