package com.zenvavio.logging;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileApplicationLoggerTest
{
    /** A logged entry is in the file at once, not only after finished(). */
    @Test
    void loggedEntryReachesTheFileBeforeFinished(@TempDir File dir) throws Exception
    {
        File file = new File(dir, "app.log");
        new FileApplicationLogger(file).log("test", LoggingLevel.INFO, "started");

        assertEquals("started" + System.lineSeparator(), Files.readString(file.toPath()));
    }
}
