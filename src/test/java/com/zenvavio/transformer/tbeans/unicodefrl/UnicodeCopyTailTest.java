/*
 * Checks that a null tail length in the argument array returns the whole first string.
 */
package com.zenvavio.transformer.tbeans.unicodefrl;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class UnicodeCopyTailTest
{
    @Test
    void noTailLengthGivesTheWholeString()
    {
        assertEquals("abc", new UnicodeCopyTail().mapString(null, null, null, new String[] {"abc", null}));
    }
}
