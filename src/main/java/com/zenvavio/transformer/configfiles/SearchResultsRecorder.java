package com.zenvavio.transformer.configfiles;

/**
 * Receives search results reported by a ConfigObject.
 */
public interface SearchResultsRecorder {
  /**
   * A way for a ConfigObject to signal its search results.
   */
  public void recordSearchResults(ConfigObject context, Object resultObject);
}
