package com.zenvavio.transformer.dad;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.simpletypes.Description;

public class SearchableString
{

  private String _string;
  private Object _contextObj;
  private String _contextDesc;
  private ConfigObject _co;
  private boolean _multiLine = false;

  /**
   * 
   * @param co - object that this is part of.
   * @param searchableString - string that will be searched.
   */
  public SearchableString(ConfigObject co, String searchableString)
  {

    _co = co;
    _string = searchableString;
  }

  /**
   * Sets the context object. If not specified, the ConfigObject is used.
   * 
   * @param context
   */
  public SearchableString withContextObject(Object context)
  {
    _contextObj = context;
    return this;
  }

  /**
   * Sets text describing the context.
   * 
   * @param contextDesc
   */
  public SearchableString withContextDescription(String contextDesc)
  {
    _contextDesc = contextDesc;
    return this;
  }

  /**
   * Specifies whether the string is multi-line. Defaults to multiLine(false).
   * 
   * @param multiLine
   */
  public SearchableString asMultiLine(boolean multiLine)
  {
    _multiLine = multiLine;
    return this;
  }

  public ConfigObject getConfigObject()
  {
    return _co;
  }

  public String getString()
  {
    return _string;
  }

  /**
   * Falls back to the owning ConfigObject when no context object was set.
   */
  public Object getContextObject()
  {
    return (_contextObj == null ? _co : _contextObj);
  }

  public String getContextDescription()
  {
    return _contextDesc;
  }

  public boolean isMultiLine()
  {
    // A Description context counts as multi-line even when asMultiLine was never called.
    return _multiLine || getContextObject() instanceof Description;
  }

}
