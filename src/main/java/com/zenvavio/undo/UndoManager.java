package com.zenvavio.undo;

import java.util.ArrayList;
import java.util.List;

/**
 * Linear undo history where _undoPtr indexes the most recent applied edit, -1 when none is
 * applied.
 */
public class UndoManager {

  /**
   * Stays null until the first addUndoable and again after resetUndoables.
   */
  private List<TraceUndoableEdit> _undoables = null;
  private int _undoPtr = -1;
  /**
   * Rejects an undo or redo started from inside an edit's own undo or redo.
   */
  private boolean _busy = false;

  // will fail if canUndo is false
  // must not be busy processing a previous undo/redo
  public void undo() {
    if (!canUndo()) {
      throw new IllegalStateException("Undo called when not possible");
    }
    if (_busy) {
      throw new IllegalStateException("Already performing undo or redo");
    }
    // The finally clears the flag even if the edit throws, though the pointer has already moved.
    _busy = true;
    try {
      TraceUndoableEdit undoable = _undoables.get(_undoPtr);
      // Pointer moves before the edit runs, so a throwing undo still counts as undone.
      _undoPtr--;
      undoable.undo();
    } finally {
      _busy = false;
    }
  }

  // will fail if canRedo is false
  // must not be busy processing a previous undo/redo
  public void redo() {
    if (!canRedo()) {
      throw new IllegalStateException("Redo called when not possible");
    }
    if (_busy) {
      throw new IllegalStateException("Already performing undo or redo");
    }
    _busy = true;
    try {
      // Redo replays the edit just after the pointer, then advances onto it.
      TraceUndoableEdit undoable = _undoables.get(_undoPtr + 1);
      _undoPtr++;
      undoable.redo();
    } finally {
      _busy = false;
    }
  }

  // can we undo?
  public boolean canUndo() {
    TraceUndoableEdit lastEdit = getLastEdit();
    return (lastEdit != null) && (lastEdit.canUndo());
  }

  // can we redo?
  public boolean canRedo() {
    TraceUndoableEdit nextEdit = getNextEdit();
    return (nextEdit != null) && (nextEdit.canRedo());
  }

  // reset the undoables - removes them all
  public void resetUndoables() {
    _undoables = null;
    _undoPtr = -1;
  }

  // add an undoable
  public void addUndoable(TraceUndoableEdit edit) {
    // Adding after some undos discards the redo tail, so the new edit becomes the latest.
    if (_undoables != null) {
      // remove all undoables after our pointer
      while (_undoables.size() > _undoPtr + 1) {
        _undoables.remove(_undoPtr + 1);
      }
    } else {
      _undoables = new ArrayList<TraceUndoableEdit>();
    }
    _undoables.add(edit);
    _undoPtr++;
  }

  // get the last TraceUndoableEdit
  public TraceUndoableEdit getLastEdit() {
    // Null when nothing is applied, so canUndo is false on empty history.
    if (_undoables == null || _undoPtr <= -1) {
      return null;
    }
    return _undoables.get(_undoPtr);
  }

  // get the next TraceUndoableEdit
  public TraceUndoableEdit getNextEdit() {
    // Null when the pointer is on the last edit, so there is nothing to redo.
    if (_undoables == null || _undoPtr >= _undoables.size() - 1) {
      return null;
    }
    return _undoables.get(_undoPtr + 1);
  }

  // see how many undoables we have
  public int getEditCount() {
    return _undoables == null ? 0 : _undoables.size();
  }

}
