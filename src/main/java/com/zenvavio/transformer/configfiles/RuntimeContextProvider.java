package com.zenvavio.transformer.configfiles;

// gives access to the RuntimeContext
public interface RuntimeContextProvider {
  /**
   * Returns the context for objects that need runtime resources.
   */
  public RuntimeContext getRuntimeContext();
}
