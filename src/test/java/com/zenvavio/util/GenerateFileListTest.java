/*
 * Checks that GenerateFileList, run through its command-line main with a directory, an output
 * directory and an output file name, lists every file of a nested tree relative to that tree, one
 * path per line.
 */
package com.zenvavio.util;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;

class GenerateFileListTest {

    @Test
    void writesEveryFileOfTheNestedDirectoryRelativeToItOneALine(@TempDir Path dir, @TempDir Path out) throws Exception {
        Files.createDirectories(dir.resolve("a/b"));
        for (String f : new String[] { "x.txt", "a/y.txt", "a/b/z.txt" }) {
            Files.writeString(dir.resolve(f), f);
        }

        GenerateFileList.main(new String[] { "--dir", dir.toString(), "--outputDir", out.toString(), "--outputFile", "list.txt" });

        List<String> lines = Files.readAllLines(out.resolve("list.txt"));
        // Comparing as a set ignores line order, and the count of three then rules out duplicates.
        assertEquals(Set.of("x.txt", "a/y.txt", "a/b/z.txt"), Set.copyOf(lines));
        assertEquals(3, lines.size());
    }
}
