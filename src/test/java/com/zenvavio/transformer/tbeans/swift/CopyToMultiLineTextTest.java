/*
 * Checks how CopyToMultiLineText splits a word longer than the width when each continuation line
 * starts with a prefix containing a space.
 */
package com.zenvavio.transformer.tbeans.swift;

import org.junit.jupiter.api.Test;

import java.lang.reflect.Field;
import java.time.Duration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

class CopyToMultiLineTextTest
{
    /**
     * Sets a private configuration field by reflection, so the test needs no property setup.
     */
    private static void set(Object target, String name, Object value) throws Exception
    {
        Field f = CopyToMultiLineText.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(target, value);
    }

    @Test
    void longWordAfterAContinuationWithASpaceIsSplitAtTheWidth() throws Exception
    {
        CopyToMultiLineText copy = new CopyToMultiLineText();
        set(copy, "_maxLineWidth", 5);
        set(copy, "_lineWrapMode", 2);
        set(copy, "_outputLineDelimiter", "\n");
        set(copy, "_delimiterLength", 1);
        set(copy, "_continuation", "/ ");
        set(copy, "_continuationLength", 2);

        // With width 5 and the two-character prefix, each continuation line holds 3 characters:
        // ab, then / cde, / fgh, / ijk and / l. The timeout fails the test if the split never
        // moves forward.
        String out = assertTimeoutPreemptively(Duration.ofSeconds(5),
                () -> copy.mapString(null, null, null, "ab cdefghijkl"));
        assertEquals("ab\n/ cde\n/ fgh\n/ ijk\n/ l", out);
    }
}
