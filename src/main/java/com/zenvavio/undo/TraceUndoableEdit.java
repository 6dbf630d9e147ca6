package com.zenvavio.undo;

/**
 * Undoable step driven by UndoManager, which checks canUndo or canRedo before each call.
 */
public interface TraceUndoableEdit {

  // implement undo, check first using "canUndo"
  public void undo();

  // check using canUndo before calling undo
  public boolean canUndo();

  // implement redo, check first using "canRedo"
  public void redo();

  // check using canRedo before calling redo
  public boolean canRedo();

}
