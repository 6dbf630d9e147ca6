/*
 * Checks that EnumAliaser takes the toString of a constant that has its own body.
 */
package com.zenvavio.transformer.tbeans.propertytypes;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class EnumAliaserTest
{
    enum Sign
    {
        /**
         * Because PLUS has a class body, its runtime class is an anonymous subclass of Sign, yet
         * its alias + is still expected.
         */
        PLUS
        {
            @Override
            public String toString()
            {
                return "+";
            }
        },
        MINUS
    }

    @Test
    void constantWithItsOwnBodyGetsItsAlias()
    {
        assertEquals("+", EnumAliaser.stringForEnumConstant(Sign.PLUS));
    }
}
