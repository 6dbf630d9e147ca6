/*
 * Undoable config-file edit that can report the ConfigUpdater that made it.
 */
package com.zenvavio.transformer.configfiles;

import com.zenvavio.undo.TraceUndoableEdit;

public interface UndoableConfigFileEdit extends TraceUndoableEdit {
  ConfigUpdater getOriginator();
}
