/*
 * Builds a ConfigFile over an in-memory PhysicalFile. It registers a listener that keeps only
 * PROPERTY_MODIFIED events, opens the file for write, and sets new bytes through an updater whose
 * writer is that same listener. It then checks that exactly one modified event arrives, going from
 * false to true.
 */
package com.zenvavio.transformer.configfiles;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class ConfigFileTest
{
    /** The first edit after opening makes the file modified: the event goes from false to true. */
    @Test
    void modifiedEventCarriesOldAndNewStatus()
    {
        // Overriding readBinaryFile gives the file one byte of content without touching a real
        // file.
        PhysicalFile container = new PhysicalFile() {
            @Override
            public byte[] readBinaryFile() {
                return new byte[] {1};
            }
        };
        container.setFileStatus(new FileStatus("plain.bin", FileType.FILE, false, 1));
        ConfigFile file = new ConfigFile(container);
        List<FileChangedEvent> modifiedEvents = new ArrayList<>();
        ConfigFileListener listener = new ConfigFileListener() {
            public void fileChanged(FileChangedEvent event) {
                if (ConfigFile.PROPERTY_MODIFIED.equals(event.getPropertyName())) {
                    modifiedEvents.add(event);
                }
            }
            public void referenceChanged(ReferenceChangedEvent event) {
            }
            public void refereeChanged(RefereeChangedEvent event) {
            }
        };
        // The listener is added and the file opened before openForWrite, and setBytes comes after
        // both.
        file.addListenerAndOpen(listener);
        file.openForWrite(listener);
        file.setBytes(new byte[] {2}, new ConfigUpdater() {
            public ConfigFileWriter getWriter() {
                // Returns the very listener passed to openForWrite, so the update's writer and the
                // open writer are one object.
                return listener;
            }
            public String getUpdateDescription() {
                return "edit";
            }
        });

        // A count of one shows that opening raised no modified event and the single edit raised
        // exactly one.
        assertEquals(1, modifiedEvents.size());
        assertEquals(Boolean.FALSE, modifiedEvents.get(0).getOldValue());
        assertEquals(Boolean.TRUE, modifiedEvents.get(0).getNewValue());
    }
}
