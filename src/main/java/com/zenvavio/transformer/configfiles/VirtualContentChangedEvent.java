/*
 * File change event whose property name is always VirtualContent, with a flag telling listeners
 * whether to handle the change only once.
 */
package com.zenvavio.transformer.configfiles;

public class VirtualContentChangedEvent extends FileChangedEvent {

  public VirtualContentChangedEvent(ConfigFile source, Object oldValue, Object newValue, Object originator, Object update, boolean notifyOnceOnly) {
    super(source, "VirtualContent", oldValue, newValue, originator, update);
    _notifyOnceOnly = notifyOnceOnly;
  }

  public boolean notifyOnceOnly() {
    return _notifyOnceOnly;
  }

  private boolean _notifyOnceOnly;
}
