/*
 * Declares whether input and output charsets are replaced, and with which replacement names.
 */
package com.zenvavio.transformer.plugin;

public interface CharsetReplacementDecisionMaker
{

  public boolean replaceInput();
  public boolean replaceOutput();

  public String getInputReplacement();
  public String getOutputReplacement();

}
