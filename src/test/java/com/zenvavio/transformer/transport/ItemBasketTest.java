/*
 * Checks that get with an item array class returns every item added under one name, in the order
 * added: a gives one and three, and b's item is left out.
 */
package com.zenvavio.transformer.transport;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ItemBasketTest {

    @Test
    void getWithAnItemArrayTypeReturnsTheNamedItemsAsAnArray() {
        StringBasket basket = new StringBasket();
        basket.add("a", "one");
        basket.add("b", "two");
        basket.add("a", "three");

        StringItem[] items = basket.get("a", StringItem[].class);

        assertEquals(2, items.length);
        assertEquals("one", items[0].getValue());
        assertEquals("three", items[1].getValue());
    }
}
