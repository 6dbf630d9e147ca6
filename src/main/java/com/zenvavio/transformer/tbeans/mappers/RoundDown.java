/*
 * Rounds toward zero: 2.349 to two places becomes 2.34.
 */
package com.zenvavio.transformer.tbeans.mappers;

import java.math.BigDecimal;

public class RoundDown extends Round {
    public RoundDown() {
        _rounding = BigDecimal.ROUND_DOWN;
    }
}
