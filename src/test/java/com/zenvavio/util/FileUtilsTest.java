/*
 * Checks that writing two same-named files from different directories into one zip throws an
 * IOException and leaves both source files in place.
 */
package com.zenvavio.util;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileUtilsTest {

    @Test
    void sameFileNameInTwoDirectoriesLosesNoSourceFile(@TempDir Path dir) throws IOException {
        File first = Files.write(Files.createDirectory(dir.resolve("a")).resolve("out.txt"), "one".getBytes()).toFile();
        File second = Files.write(Files.createDirectory(dir.resolve("b")).resolve("out.txt"), "two".getBytes()).toFile();
        // A LinkedHashMap keeps insertion order, so the file from a is passed before the one from
        // b.
        Map<File, byte[]> files = new LinkedHashMap<>();
        files.put(first, "one".getBytes());
        files.put(second, "two".getBytes());

        assertThrows(IOException.class, () -> FileUtils.writeOutputToZip(dir.resolve("out.zip").toString(), files));
        // Both files must still exist after the failed call.
        assertTrue(first.exists() && second.exists());
    }
}
