/*
 * Checks that when the separator property is absent, the parser still splits on a comma.
 */
package com.zenvavio.transformer.tbeans.parsers;

import com.zenvavio.transformer.mom.StringRMC;
import org.junit.jupiter.api.Test;

import java.util.HashMap;

import static org.junit.jupiter.api.Assertions.assertEquals;

class CsvParserTest
{
    @Test
    void omittedSeparatorPropertyKeepsDefaultComma() throws Exception
    {
        CsvParser parser = new CsvParser();
        parser.setProperties(null, new HashMap<String, Object>(), null);

        StringRMC rmc = new StringRMC(",b");
        parser.parseAfterChildren(null, null, null, rmc, false);

        // Position 1 is just past the leading comma of ,b, so the comma was consumed as the
        // separator.
        assertEquals(1, rmc.getPosition());
    }
}
