/*
 * Shows a lookup table with a fixed list of extra entries placed in front of another table's
 * entries, and sends every change on to the other table. The constructor copies the labels,
 * direction and definitions so the view reports them the same way. Index methods map outer
 * positions to inner ones by subtracting the number of extra entries. Removing or replacing one of
 * the extra entries does nothing.
 */
package com.ellaria.translator.dad;

import com.zenvavio.transformer.configfiles.ConfigUpdater;
import com.zenvavio.transformer.dad.LookupTable;
import com.zenvavio.transformer.dad.PropertyDefinition;
import com.zenvavio.transformer.dad.TableEntry;

import java.util.List;

public class ExtendedLookupTable extends LookupTable {

    /**
     * Read-only leading entries; they occupy outer indexes 0 to size-1 and are never changed by
     * this class.
     */
    private List<TableEntry> additionalTableEntries;
    private LookupTable underlyingTable;

    public ExtendedLookupTable(LookupTable lookupTable, List<TableEntry> additional) {
       super();
       underlyingTable = lookupTable;
       additionalTableEntries = additional;
       // A null originator is passed on these setup calls, and the same holds for the definition
       // setters below.
       setInLabel(underlyingTable.getInLabel(),null);
       setOutLabel(underlyingTable.getOutLabel(),null);
       setBidirectional(underlyingTable.getBidirectional(),null);
       if (underlyingTable.getInputDefinition() != null) {
           // The view gets what cloneSelf returns rather than the table's own definition object,
           // and each definition is set only when it is non-null.
           PropertyDefinition inputDef = (PropertyDefinition) underlyingTable.getInputDefinition().cloneSelf();
           setInputDefinition(inputDef,null);
       }
        if (underlyingTable.getOutputDefinition() != null) {
            PropertyDefinition outputDef = (PropertyDefinition) underlyingTable.getOutputDefinition().cloneSelf();
            setOutputDefinition(outputDef,null);
        }

       applyDefaults();
    }

    @Override
    public void addTableEntry(TableEntry aValue, ConfigUpdater originator) {
        underlyingTable.addTableEntry(aValue,originator);
    }

    @Override
    public void addTableEntryNoNotification(TableEntry aValue, ConfigUpdater originator) {
        underlyingTable.addTableEntryNoNotification(aValue,originator);
    }

    @Override
    public void addTableEntry(int index, TableEntry aValue, ConfigUpdater originator) {
        // Outer positions are shifted down by the extra-entry count; with 2 extras, inserting at
        // outer index 3 inserts at underlying index 1.
        underlyingTable.addTableEntry(index-additionalTableEntries.size(), aValue, originator);
    }

    @Override
    public void addTableEntryNoNotification(int index, TableEntry aValue, ConfigUpdater originator) {
        underlyingTable.addTableEntryNoNotification(index - additionalTableEntries.size(), aValue, originator);
    }

    @Override
    public TableEntry getTableEntry(int index) {
        // With 2 extras and 3 underlying entries, index 1 returns the second extra, while index 3
        // returns underlying entry 1.
        if (index < additionalTableEntries.size()) {
            return additionalTableEntries.get(index);
        }
        return underlyingTable.getTableEntry(index - additionalTableEntries.size());
    }

    @Override
    public int getTableEntryCount() {
        // The count covers both parts, so with 2 extras and 3 underlying entries it is 5.
        return underlyingTable.getTableEntryCount() + additionalTableEntries.size();
    }

    @Override
    public int indexOfTableEntry(TableEntry aValue) {
        // Extra entries are checked first, so an entry present in both lists is reported at its
        // extra-entry position.
        int extraIndex = additionalTableEntries.indexOf(aValue);
        if (extraIndex >= 0) {
            return extraIndex;
        }
        int index = underlyingTable.indexOfTableEntry(aValue);
        // A negative "not found" result passes through unchanged; a found index is shifted up, so
        // underlying 0 becomes 2 with two extras.
        return index < 0 ? index : index + additionalTableEntries.size();
    }

    @Override
    public void removeTableEntry(int index, ConfigUpdater originator) {
        underlyingTable.removeTableEntry(index - additionalTableEntries.size(),originator);
    }

    @Override
    public void removeTableEntryNoNotification(int index, ConfigUpdater originator) {
        underlyingTable.removeTableEntryNoNotification(index - additionalTableEntries.size(),originator);
    }

    @Override
    public void removeTableEntry(TableEntry target, ConfigUpdater originator) {
        int index = indexOfTableEntry(target);
        // Absence from both lists is an error, but an entry found among the extras is silently
        // kept.
        if (index < 0) {
            throw new IllegalArgumentException("target object not present");
        }
        if (index < additionalTableEntries.size()) {
            return;
        }
        underlyingTable.removeTableEntry(index - additionalTableEntries.size(), originator);
    }

    @Override
    public void replaceTableEntry(TableEntry oldValue, TableEntry newValue, ConfigUpdater originator) {
        int index = indexOfTableEntry(oldValue);
        if (index < 0) {
            throw new IllegalArgumentException("target object not present");
        }
        if (index < additionalTableEntries.size()) {
            return;
        }
        // The old entry is located by value, then the new one is stored at its underlying position
        // through setTableEntry.
        underlyingTable.setTableEntry(index - additionalTableEntries.size(),newValue, originator);
    }

    @Override
    public void resequenceTableEntry(int oldIndex, int newIndex, ConfigUpdater originator) {
        // The entry is read before removal, because removal shifts later indexes; it is then
        // inserted at newIndex as counted after the removal.
        TableEntry entry = this.getTableEntry(oldIndex);
        removeTableEntry(oldIndex, originator);
        addTableEntry(newIndex,entry,originator );
    }

    @Override
    public void setTableEntry(int index, TableEntry aValue, ConfigUpdater originator) {
        // Setting, like adding and removing by index, reaches only the underlying table, shifted
        // by the extra-entry count.
        underlyingTable.setTableEntry(index - additionalTableEntries.size(), aValue, originator);
    }

    @Override
    public void setTableEntryNoNotification(int index, TableEntry aValue, ConfigUpdater originator) {
        underlyingTable.setTableEntryNoNotification(index - additionalTableEntries.size(), aValue, originator);
    }
}
