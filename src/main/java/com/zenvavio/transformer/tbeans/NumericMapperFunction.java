/*
 * An object mapper base that adds numeric helpers working across BigDecimal and BigInteger
 * arguments.
 */
package com.zenvavio.transformer.tbeans;

import java.math.BigDecimal;
import java.math.BigInteger;

public abstract class NumericMapperFunction extends ObjectMapperFunction implements NumericMapper {

    /**
     * Returns true if any input is a BigDecimal, so mixed integer and decimal inputs count as
     * decimal. An empty array gives false.
     */
    protected boolean resultIsDecimal(Object[] inParam) {
        for (Object o : inParam) {
            if (o instanceof BigDecimal) {
                return true;
            }
        }
        return false;
    }

    public static BigDecimal paramAsDecimal(Object param) {
        if (param instanceof BigDecimal) {
            return ((BigDecimal) param);
        }
        if (param instanceof BigInteger) {
            return (new BigDecimal(param.toString()));
        }
        // Any other type, including null, maps to zero instead of failing.
        return BigDecimal.ZERO;
    }

    public static BigInteger paramAsInteger(Object param) {
        if (param instanceof BigDecimal) {
            return ((BigDecimal) param).toBigInteger();
        }
        if (param instanceof BigInteger) {
            return ((BigInteger) param);
        }
        return BigInteger.ZERO;
    }
}
