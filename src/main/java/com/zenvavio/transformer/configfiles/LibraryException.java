/*
 * Unchecked library failure that carries only a message; the decision makers declare it.
 */
package com.zenvavio.transformer.configfiles;

import com.zenvavio.transformer.caller.ForeseenRuntimeException;

public class LibraryException extends ForeseenRuntimeException
{

  public LibraryException(String message)
  {
    super(message);
  }

}
