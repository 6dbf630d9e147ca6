/*
 * Raised when string-based content meets a binary region; getErrorMessage returns the same fixed
 * text as getMessage.
 */
package com.zenvavio.transformer.mom;

import com.zenvavio.interfaces.ForeseenFailure;

public class InappropriateRMCException extends UnsupportedOperationException implements ForeseenFailure
{
  public InappropriateRMCException()
    {
      super("String based content is prevented from accessing a binary region");
    }
  //
  @Override
  public String getErrorMessage()
    {
      return getMessage();
    }
}
