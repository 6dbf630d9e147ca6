package com.zenvavio.transformer.mom;

/**
 * Exception thrown by an active element to cause any processing-in-progress to cease
 */
public class InterruptActions extends Throwable
{
  public InterruptActions()
    {
      // Thrown as control flow to stop processing, not to report a fault.
      super();
    }
  public InterruptActions(String message)
    {
      super(message);
    }
  @Override // Throwable
  public synchronized Throwable fillInStackTrace()
    {
      // Skips capturing the stack, which is never needed for this signal and would cost time on
      // every throw.
      return this; // We don't need the expense
    }
}
