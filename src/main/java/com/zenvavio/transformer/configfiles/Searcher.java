/*
 * Contract for a word search that tests paths, counts matches and reports errors.
 */
package com.zenvavio.transformer.configfiles;

public interface Searcher {
  public boolean found(String path);

  public boolean searchIsValid();

  public int getMatchesFound();

  public String getSearchWord();

  public String getErrorMessage();
}
