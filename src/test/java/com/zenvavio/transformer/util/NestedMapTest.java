/*
 * Checks that getAll splits a slash key into levels and returns only the map at the last level,
 * not the maps passed on the way.
 */
package com.zenvavio.transformer.util;

import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

class NestedMapTest {

   @Test
   void getAllWithTwoLevelKeyReturnsOnlyTheTarget() throws Exception {
      NestedMap root = new NestedMap();
      NestedMap group = new NestedMap();
      NestedMap file = new NestedMap();
      root.put("group", group);
      group.put("file", file);

      assertSame(file, root.getAll("group/file", String.CASE_INSENSITIVE_ORDER));
   }
}
