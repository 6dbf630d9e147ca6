/*
 * Passes each Throwable given to handle on to TransformerEnv.displayException.
 */
package com.zenvavio.transformer.util;

import com.zenvavio.transformer.configfiles.TransformerEnv;

public class DispatchExceptionHandler
{

  public DispatchExceptionHandler()
  {
  }

  public void handle(Throwable t)
  {
    TransformerEnv.displayException(t);
  }

}
