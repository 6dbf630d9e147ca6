/*
 * Keeps, for one message content, a map from message nodes to the spreadsheet objects linked to
 * them, plus the header row index.
 */
package com.zenvavio.transformer.tbeans.excel;

import com.zenvavio.transformer.mom.EmulatesMomNode;

import java.util.HashMap;

public class ExcelItemRecorder {
    /**
     * -1 means no header row has been recorded yet.
     */
    private int _headerRow = -1;
    protected HashMap<EmulatesMomNode, Object> _map = new HashMap<EmulatesMomNode, Object>();


    public void addExcelItem(EmulatesMomNode mom, Object item) {
        // A later call for the same node replaces the earlier item.
        _map.put(mom, item);
    }

    public Object getExcelItem(EmulatesMomNode mom) {
        return _map.get(mom);
    }

    public void setHeaderRow(int row) {
        _headerRow = row;
    }

    public int getHeaderRow() {
        return _headerRow;
    }

}
