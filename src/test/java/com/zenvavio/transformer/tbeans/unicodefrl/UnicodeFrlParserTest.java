/*
 * Checks that padValue returns a value longer than the width, six characters against four, without
 * cutting it.
 */
package com.zenvavio.transformer.tbeans.unicodefrl;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class UnicodeFrlParserTest
{
    @Test
    void valueLongerThanTheWidthIsWrittenWhole()
    {
        assertEquals("abcdef", new String(UnicodeFrlParser.padValue("abcdef", 4, ' ', true)));
    }
}
