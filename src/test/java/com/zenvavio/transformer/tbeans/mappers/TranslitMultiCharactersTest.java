/*
 * Checks that TranslitMultiCharacters takes the longest key matching at each position: in shas, sh
 * becomes 2, a stays, and the last s becomes 1.
 */
package com.zenvavio.transformer.tbeans.mappers;

import org.junit.jupiter.api.Test;

import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;

class TranslitMultiCharactersTest
{
    @Test
    void longestOverlappingKeyWins() throws Exception
    {
        Map<String, String> table = new LinkedHashMap<String, String>();
        table.put("s", "1");
        table.put("sh", "2");
        TranslitMultiCharacters translit = new TranslitMultiCharacters();
        // The table goes into the private _map field by reflection; s is inserted first, so
        // insertion order alone would choose the shorter key.
        Field map = TranslitMultiCharacters.class.getDeclaredField("_map");
        map.setAccessible(true);
        map.set(translit, table);

        assertEquals("2a1", translit.mapString(null, null, null, "shas"));
    }
}
