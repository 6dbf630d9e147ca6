/*
 * Records one edit to a ConfigObject field so it can be replayed in either direction: undo()
 * applies the old side and redo() the new side, each choosing an operation from the update type.
 * Changes and choice replacements set a field to a recorded value, inserts and deletes mirror each
 * other, and resequences run the move between the two indices in opposite directions. Each
 * operation looks up the field's XMLFieldDescriptor on the updated object by name and calls its
 * methods reflectively. ConfigFile.ORIGIN_UNDO or ORIGIN_REDO is passed as the originator
 * argument.
 */
package com.zenvavio.transformer.configfiles;

public class ConfigObjectUpdate implements UndoableConfigFileEdit
{
    /** Type of update effected. Each type is associated with a set of undo/redo semantics.
     *  See the undo and redo methods for details.
     */
    public enum Type
    {
        CHANGED,
        INSERTED,
        DELETED,
        RESEQUENCED,
        REPLACED_CHOICE
    };

    protected ConfigUpdater _originator;
    protected ConfigObject  _updatedObject;
    protected String        _oldFieldName;
    protected String        _newFieldName;
    /**
     * These public index and value fields are read at the moment undo or redo runs, so any change
     * to them alters what is replayed.
     */
    public int              _oldIndex;
    public int              _newIndex;
    /**
     * _oldValue is what undo restores for a change or a delete; _newValue is what redo reapplies
     * for a change or an insert.
     */
    public Object           _oldValue;
    public Object           _newValue;
    protected Type          _updateType;
    /**
     * Only inserts and deletes consult this flag.
     */
    protected boolean       _notifyAll;

    /**
     * Defaults notifyAll to true, so undo and redo use the notifying add and remove methods.
     */
    public ConfigObjectUpdate(ConfigUpdater originator, ConfigObject updatedObject, String oldFieldName,
            String newFieldName, int oldIndex, int newIndex, Object oldValue, Object newValue, Type updateType)
    {
        this(originator, updatedObject, oldFieldName, newFieldName, oldIndex, newIndex, oldValue, newValue,
                updateType, true);
    }

    public ConfigObjectUpdate(ConfigUpdater originator, ConfigObject updatedObject, String oldFieldName,
            String newFieldName, int oldIndex, int newIndex, Object oldValue, Object newValue, Type updateType,
            boolean notifyAll)
    {
        _originator = originator;
        _updatedObject = updatedObject;
        _oldFieldName = oldFieldName;
        _newFieldName = newFieldName;
        _oldIndex = oldIndex;
        _newIndex = newIndex;
        _oldValue = oldValue;
        _newValue = newValue;
        _updateType = updateType;
        _notifyAll = notifyAll;
        return;
    }

    /** Originator of the ConfigUpdate. This can be used by listeners to filter our certain types 
     *  of updates, for example those that originate as UI updates.
     */
    @Override
    public ConfigUpdater getOriginator()
    {
        return _originator;
    }

    /** The object which was updated
     */
    public ConfigObject getUpdatedObject()
    {
        return _updatedObject;
    }

    /** The name of the field that has been updated
     */
    public String getNewFieldName()
    {
        return _newFieldName;
    }

    /** The name of the field that has been updated
     */
    public String getOldFieldName()
    {
        return _oldFieldName;
    }

    /** The type of the update, i.e. Insert, Delete, etc.
     */
    public Type getUpdateType()
    {
        return _updateType;
    }

    /** Flag that indicates whether all listeners are to be notified. When false, insertions and
     *  deletions made by undo and redo use the non-notifying variants where these are available.
     */
    public boolean getNotifyAll()
    {
        return _notifyAll;
    }

    /** Undoes one particular config file update, using the recorded old field name,
     *  indexes and values.
     */
    @Override
    public void undo()
    {
        // Undo works from the old side. A change restores the old field name, index and value, and
        // an insert is removed at the index it went in at. A delete is reinserted with its old
        // value at its old index, and a resequence moves the element from the new index back to
        // the old.
        try
        {
            ConfigUpdater originator = ConfigFile.ORIGIN_UNDO;
            switch (_updateType)
            {
            case CHANGED:
            case REPLACED_CHOICE:
                doChange(originator, _oldFieldName, _oldIndex, _oldValue);
                break;
            case INSERTED:
                doDelete(originator, _newIndex, _notifyAll);
                break;
            case DELETED:
                doInsert(originator, _oldIndex, _oldValue, _notifyAll);
                break;
            case RESEQUENCED:
                doResequence(originator, _newIndex, _oldIndex);
                break;
            }
        }
        catch (RuntimeException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            // Checked exceptions from the reflective calls, such as InvocationTargetException, are
            // wrapped in a RuntimeException; runtime exceptions pass through unchanged above.
            throw new RuntimeException(e);
        }
    }

    /** Returns true if this update can be undone
     */
    @Override
    public boolean canUndo()
    {
        return true;
    }

    /** Redo the update.
     */
    @Override
    public void redo()
    {
        try
        {
            ConfigUpdater originator = ConfigFile.ORIGIN_REDO;
            // Redo mirrors undo: an insert is reapplied at _newIndex with _newValue, a delete is
            // repeated at _oldIndex, and a resequence moves from old to new.
            switch (_updateType)
            {
            case CHANGED:
            case REPLACED_CHOICE:
                doChange(originator, _newFieldName, _newIndex, _newValue);
                break;
            case INSERTED:
                doInsert(originator, _newIndex, _newValue, _notifyAll);
                break;
            case DELETED:
                doDelete(originator, _oldIndex, _notifyAll);
                break;
            case RESEQUENCED:
                doResequence(originator, _oldIndex, _newIndex);
                break;
            }
        }
        catch (RuntimeException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }

    /** Returns true if this update can be redone
     */
    @Override
    public boolean canRedo()
    {
        return true;
    }

    private XMLFieldDescriptor getDescriptorForNewField(String fieldName)
    {
        // The lookup uses the updated object's descriptors at call time, and every caller treats a
        // null result as an unknown field name.
        OrderedXMLFieldDescriptors descriptors = _updatedObject.getDescriptors();
        XMLFieldDescriptor desc = descriptors.get(fieldName);
        return desc;
    }

    /**
     * For a sequence field, the value goes to the given index through setAtIndexMethod with
     * (index, value, originator). Otherwise the index is ignored and setField assigns the value.
     * Undo and redo pass their own field name, so a REPLACED_CHOICE with different old and new
     * names sets the matching field each way.
     */
    private void doChange(ConfigUpdater originator, String fieldName, int index, Object aValue)
            throws Exception
    {
        XMLFieldDescriptor desc = getDescriptorForNewField(fieldName);
        if (desc == null)
        {
            throw new IllegalStateException("Unable to retrieve XML Field Descriptor : '" + fieldName + "'");
        }
        if (desc.isSequence)
        {
            Object args[] =
                    { Integer.valueOf(index), aValue, originator };
            desc.setAtIndexMethod.invoke(_updatedObject, args);
        }
        else
        {
            desc.setField(_updatedObject, aValue, originator);
        }
        return;
    }

    /**
     * This always looks up _newFieldName, even when undoing a delete, so for inserts and deletes
     * that name must describe the sequence being edited.
     */
    private void doInsert(Object originator, int index, Object aValue, boolean deepNotify)
            throws Exception
    {
        XMLFieldDescriptor desc = getDescriptorForNewField(_newFieldName);
        if (desc == null)
        {
            throw new IllegalStateException("Unable to retrieve XML Field Descriptor : '" + _newFieldName +
                    "'");
        }
        assert desc.isSequence : "ConfigObjectUpdate recorded for Delete or Insert of non-sequence field";

        // When notification is not wanted but the descriptor has no non-notifying variant, the
        // notifying method is used instead.
        if (deepNotify == false && desc.addAtIndexMethodNoNotification != null)
            desc.addAtIndexMethodNoNotification.invoke(_updatedObject, index, aValue, originator);
        else
            desc.addAtIndexMethod.invoke(_updatedObject, index, aValue, originator);
        return;
    }

    private void doDelete(Object originator, int index, boolean deepNotify)
            throws Exception
    {
        XMLFieldDescriptor desc = getDescriptorForNewField(_newFieldName);
        if (desc == null)
        {
            throw new IllegalStateException("Unable to retrieve XML Field Descriptor : '" + _newFieldName +
                    "'");
        }
        assert desc.isSequence : "ConfigObjectUpdate recorded for Delete or Insert of non-sequence field";

        if (deepNotify == false && desc.removeAtIndexMethodNoNotification != null)
            desc.removeAtIndexMethodNoNotification.invoke(_updatedObject, index, originator);
        else
            desc.removeAtIndexMethod.invoke(_updatedObject, index, originator);
        return;
    }

    private void doResequence(Object originator, int indexFrom, int indexTo)
            throws Exception
    {
        XMLFieldDescriptor desc = getDescriptorForNewField(_newFieldName);
        if (desc == null)
        {
            throw new IllegalStateException("Unable to retrieve XML Field Descriptor : '" + _newFieldName +
                    "'");
        }
        assert desc.isSequence : "ConfigObjectUpdate recorded for Resequence of non-sequence field";

        // resequenceMethod receives (from, to, originator). Undo passes (new, old) and redo (old,
        // new), so a move recorded from 2 to 5 is undone by moving 5 back to 2.
        desc.resequenceMethod.invoke(_updatedObject, indexFrom, indexTo, originator);
        return;
    }
}
