/*
 * Index-based read and update access to a set of properties, giving default, actual and effective
 * values per index along with fixed and GUI-visibility flags. Values can be written by index or by
 * Name. EMPTY_SET is one shared instance for the case with no properties.
 */
package com.zenvavio.transformer.dad;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.configfiles.ConfigUpdater;
import com.zenvavio.transformer.dad.simpletypes.Name;
import com.zenvavio.transformer.dad.stubs.EmptyPropertySet;

public interface PropertySet {

  final static public PropertySet EMPTY_SET = new EmptyPropertySet();

  public int size();

  public PropertyDefinition getPropertyDefinition(int index);

  public Property getDefaultProperty(int index);

  abstract public Property getActualProperty(int index);

  public Property getEffectiveProperty(int index);

  public boolean isFixed(int index);

  public boolean showInGui(int index);

  public boolean anyNonFixed();

  public int indexForName(String name);

  public void setActualValue(int index, Object aValue, ConfigUpdater updater);

  public void setActualValue(Name name, Object aValue, ConfigUpdater updater);

  public ConfigObject getContextObject();

}
