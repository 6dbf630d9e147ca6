/*
 * Rounds away from zero: 2.341 to two places becomes 2.35.
 */
package com.zenvavio.transformer.tbeans.mappers;

import java.math.BigDecimal;

public class RoundUp extends Round {
    public RoundUp() {
        _rounding = BigDecimal.ROUND_UP;
    }
}
