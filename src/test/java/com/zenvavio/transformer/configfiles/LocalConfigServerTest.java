package com.zenvavio.transformer.configfiles;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LocalConfigServerTest
{
    /**
     * A character outside the BMP needs two chars; when it meets the end of the first 10000-char
     * chunk the reader returns a short chunk, and the rest of the file must still be read.
     */
    @Test
    void readFileKeepsTheTextAfterAShortRead(@TempDir Path dir) throws Exception
    {
        Path file = dir.resolve("long.xml");
        // 9999 'a' characters put the surrogate pair at chars 10000 and 10001, across the first
        // chunk boundary.
        Files.write(file, ("a".repeat(9999) + "\uD83D\uDE00" + "tail").getBytes(Charset.defaultCharset()));
        // The expected text is decoded with the same default charset, so the check does not depend
        // on the platform encoding.
        String expected = new String(Files.readAllBytes(file), Charset.defaultCharset());

        String text = new LocalConfigServer().readFile(file.toString());
        assertEquals(expected.length(), text.length());
        assertEquals(expected, text);
    }
}
