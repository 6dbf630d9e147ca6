/*
 * Checks that an end delimiter written as the escape text backslash-n is formatted as a real
 * newline after the record.
 */
package com.zenvavio.transformer.tbeans.parsers;

import com.zenvavio.transformer.mom.StringWMC;
import org.junit.jupiter.api.Test;

import java.util.HashMap;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;

class GenericDelimitedParserTest
{
    @Test
    void newlineEndDelimiterIsWrittenAfterTheRecord() throws Exception
    {
        Map<String, Object> properties = new HashMap<>();
        // The property holds two characters, a backslash and n, while the assertion expects the
        // single newline character.
        properties.put("EndDelimiter", "\\n");
        properties.put("EndTransparent", Boolean.FALSE);
        GenericDelimitedParser parser = new GenericDelimitedParser();
        parser.setProperties(null, properties, null);

        StringWMC wmc = new StringWMC();
        parser.formatAfterChildren(null, null, null, wmc);

        assertEquals("\n", wmc.toString());
    }
}
