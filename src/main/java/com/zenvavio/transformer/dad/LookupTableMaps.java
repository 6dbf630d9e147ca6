package com.zenvavio.transformer.dad;

import java.util.HashMap;

/**
 * This Object provides read-only maps for doing lookups into a LookupTable.
 */
public class LookupTableMaps {

    /**
     * These stay null until the constructor runs, and outToIn stays null for one-way tables.
     */
    private HashMap inToOut = null;
    private HashMap outToIn = null;

    /**
     * Construct and populate the appropriate maps from the given LookupTable.
     */
    public LookupTableMaps(LookupTable lt) {
        int limit = lt.getTableEntryCount();
        inToOut = new HashMap(limit);
        // The reverse map is built only for bidirectional tables. With duplicate values, the later
        // entry wins in either direction.
        if (lt.getBidirectional()) {
            outToIn = new HashMap(limit);
            for (int idx=0; idx<limit; idx++) {
                TableEntry e = lt.getTableEntry(idx);
                inToOut.put(e.getIn(),  e.getOut());
                outToIn.put(e.getOut(), e.getIn());
            }
        }
        else {
            for (int idx=0; idx<limit; idx++) {
                TableEntry e = lt.getTableEntry(idx);
                inToOut.put(e.getIn(), e.getOut());
            }
        }
    }

    /**
     * @param look the key to lookup
     * @return <b>true</b> if the given lookup string is present in the "In" Table, <b>false</b> otherwise.
     */
    public boolean containsKey(String look) {
        return inToOut.containsKey(look);
    }

    /**
     * @param look the key to lookup
     * @return the "Out" value for the given key if it is a String, otherwise null.
     */
    public String lookup(String look) {
        return doLookup(inToOut, look);
    }

    /**
     * @param look the value to lookup
     * @return the "In" value for the given value if the table is bidirectional
     * and it is a String, otherwise null.
     */
    public String reverseLookup(String look) {
        if (outToIn != null)
            return doLookup(outToIn, look);
        return null;
    }

    private String doLookup(HashMap index, String look) {
        Object o = index.get(look);
        // Non-string values, and missing keys, both give null, so a null result does not show
        // whether the key exists.
        if (o instanceof String)
            return (String) o;
        return null;
    }

}
