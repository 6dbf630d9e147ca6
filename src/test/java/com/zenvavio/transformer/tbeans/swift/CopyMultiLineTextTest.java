/*
 * Checks that wordWrap keeps text exactly as long as the width, five characters, on one line.
 */
package com.zenvavio.transformer.tbeans.swift;

import org.junit.jupiter.api.Test;

import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.assertEquals;

class CopyMultiLineTextTest
{
    @Test
    void textExactlyTheLineWidthStaysOnOneLine()
    {
        assertEquals(Arrays.asList("AB CD"), CopyMultiLineText.wordWrap("AB CD", 5));
    }
}
