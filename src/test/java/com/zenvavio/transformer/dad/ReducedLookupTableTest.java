/*
 * Checks that removing an entry through a ReducedLookupTable built with the list holding 1 removes
 * that same entry from the underlying LookupTable and keeps the other three in order.
 */
package com.zenvavio.transformer.dad;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.zenvavio.transformer.configfiles.PropertyEditorTypesBuilder;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * A reduced view over a lookup table that hides some of its entries.
 */
class ReducedLookupTableTest
{
    @Test
    void removingAnEntryAfterAnIgnoredOneRemovesThatEntry()
    {
        // Property editors are registered before any LookupTable is built in this test.
        PropertyEditorTypesBuilder.registerEditors();
        LookupTable table = new LookupTable();
        TableEntry[] entries = new TableEntry[4];
        for (int i = 0; i < entries.length; i++)
        {
            entries[i] = new TableEntry();
            table.addTableEntry(entries[i], null);
        }
        ReducedLookupTable reduced = new ReducedLookupTable(table, List.of(1));

        // entries[3] comes after the ignored entry, so its place in the reduced view differs from
        // its place 3 in the full table. The assertions expect that same object to go, leaving
        // entries 0 to 2 at indexes 0 to 2.
        reduced.removeTableEntry(entries[3], null);

        assertEquals(3, table.getTableEntryCount());
        assertSame(entries[0], table.getTableEntry(0));
        assertSame(entries[1], table.getTableEntry(1));
        assertSame(entries[2], table.getTableEntry(2));
    }
}
