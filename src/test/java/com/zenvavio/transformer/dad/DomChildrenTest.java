/*
 * Checks that DomChildren.getAttributeNodes flattens its attribute map, where one key can hold
 * several attributes as a LazyList, into one LazyList of their dad nodes, kept in the order they
 * were added.
 */
package com.zenvavio.transformer.dad;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.zenvavio.transformer.dad.stubs.DadNodeStub;
import com.zenvavio.transformer.util.LazyList;
import java.util.HashMap;
import org.junit.jupiter.api.Test;

class DomChildrenTest {

   @Test
   void attributeNodesIncludeEachAttributeSharingALocalName() {
      // Two attributes named "lang" in different namespaces share one map entry, a LazyList.
      DomChildOrAttribute first = new DomChildOrAttribute();
      first.dadNode = new DadNodeStub();
      DomChildOrAttribute second = new DomChildOrAttribute();
      second.dadNode = new DadNodeStub();
      DomChildren children = new DomChildren();
      children._domAttributes = new HashMap<>();
      // Starting from null, two LazyList.add calls give the two-element value stored under the
      // single key.
      children._domAttributes.put("lang", LazyList.add(LazyList.add(null, first), second));

      // The result is typed Object, so it is read through LazyList.size and LazyList.get.
      Object nodes = children.getAttributeNodes();

      assertEquals(2, LazyList.size(nodes));
      assertSame(first.dadNode, LazyList.get(nodes, 0));
      assertSame(second.dadNode, LazyList.get(nodes, 1));
   }
}
