/*
 * Presents a LookupTable with some entries hidden. It forwards reads and edits to the underlying
 * table after turning visible indices into underlying ones. Labels, direction and cloned
 * input/output definitions are copied once at construction, while entries are never copied and
 * stay in the underlying table.
 */
package com.zenvavio.transformer.dad;

import com.zenvavio.transformer.configfiles.ConfigUpdater;

import java.util.List;

public class ReducedLookupTable extends LookupTable {

  /**
   * Underlying indices to hide. The offset scan maps correctly only when they are in ascending
   * order.
   */
  private List<Integer> _entriesToIgnore;
  private LookupTable _underlyingTable;

  public ReducedLookupTable(LookupTable lookupTable, List<Integer> entriesToIgnore) {
    super();

    _underlyingTable = lookupTable;
    _entriesToIgnore = entriesToIgnore;

    // A null updater is passed while copying, so the copies happen without an originating updater.
    setInLabel(_underlyingTable.getInLabel(), null);
    setOutLabel(_underlyingTable.getOutLabel(), null);
    setBidirectional(_underlyingTable.getBidirectional(), null);

    if(_underlyingTable.getInputDefinition() != null) {
      // Definitions are cloned, so the copies get their own containing object rather than being
      // shared with the underlying table.
      PropertyDefinition inputDef = (PropertyDefinition)_underlyingTable.getInputDefinition().cloneSelf();
      setInputDefinition(inputDef, null);
    }

    if(_underlyingTable.getOutputDefinition() != null) {
      PropertyDefinition outputDef = (PropertyDefinition)_underlyingTable.getOutputDefinition().cloneSelf();
      setOutputDefinition(outputDef, null);
    }

    applyDefaults();
  }

   public void setEntriesToIgnore(List<Integer> entriesToIgnore) {
     _entriesToIgnore = entriesToIgnore;
    }

    public List<Integer> getEntriesToIgnore() {
      return _entriesToIgnore;
    }

    // maps an index of this table to the number of ignored entries skipped in the underlying table
    private int getOffset(int index) {
      // The bound grows as hidden entries are passed. With ignored [1,3] and index 2: 1 ≤ 2 gives
      // offset 1, then 3 ≤ 3 gives offset 2, so visible 2 maps to underlying 4.
      int offset = 0;
      for(int i : _entriesToIgnore) {
        if(i <= index + offset) offset++;
      }
      return offset;
    }

  protected void _addTableEntry(int index, TableEntry aValue, ConfigUpdater originator, boolean notification) {
    _underlyingTable._addTableEntry(index + getOffset(index), aValue, originator, notification);
  }


  public TableEntry getTableEntry(int index) {
    return _underlyingTable.getTableEntry(index + getOffset(index));
  }


  public int getTableEntryCount() {
    // Assumes every listed index exists in the underlying table.
    return _underlyingTable.getTableEntryCount() - _entriesToIgnore.size();
  }


  public int indexOfTableEntry(TableEntry aValue) {
    // Counts hidden indices below the underlying position. With ignored [1,3] and underlying index
    // 4, the offset is 2 and the result is 2. A missing entry gives -1, which passes through
    // unchanged.
    int index = _underlyingTable.indexOfTableEntry(aValue);
    int offset = 0;
    for(int i : _entriesToIgnore) {
      if(i < index) offset++;
    }
    return index - offset;
  }


  protected void _removeTableEntry(int index, ConfigUpdater originator, boolean notification) {
    _underlyingTable._removeTableEntry(index + getOffset(index), originator, notification);
  }


  public void removeTableEntry(TableEntry target, ConfigUpdater originator) {
    int index = indexOfTableEntry(target);
    // The visible index is mapped back to the underlying table by adding the offset.
    _underlyingTable.removeTableEntry(index + getOffset(index), originator);
  }


  public void replaceTableEntry(TableEntry oldValue, TableEntry newValue, ConfigUpdater originator) {
    int index = indexOfTableEntry(oldValue);
    // Replaces in the underlying table at the mapped position, so notifications come from that
    // table.
    _underlyingTable.setTableEntry(index + getOffset(index), newValue, originator);
  }


  public void resequenceTableEntry(int oldIndex, int newIndex, ConfigUpdater originator) {
    // Entry is read before removal, and newIndex then counts visible positions after the removal.
    TableEntry entry = getTableEntry(oldIndex);
    removeTableEntry(oldIndex, originator);
    addTableEntry(newIndex, entry, originator);
  }


  public void _setTableEntry(int index, TableEntry aValue, ConfigUpdater originator, boolean notification) {
    _underlyingTable._setTableEntry(index + getOffset(index), aValue, originator, notification);
  }
}
