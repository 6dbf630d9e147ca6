/*
 * Parses decimals that may use either a period or a comma as the decimal separator, after the
 * normalizer has handled the sign.
 */
package com.zenvavio.transformer.tbeans.converters;

import com.zenvavio.transformer.mom.BotConstructionException;

import java.math.BigDecimal;

public class FindurDecimalConverter extends GenericDecimalConverter {

    @Override
    public Object objectFromString(String value) throws BotConstructionException {
        //
        // automatically checks and removes any plus/minus sign
        //
        StringBuilder tmp = new StringBuilder(value);
        _norm.normalizeSign(tmp, "Illegal characters in Decimal");
        //
        // accept a comma as the decimal separator when no period is present
        //
        int decIdx = tmp.indexOf(".");
        // Only the first comma is replaced, so "1,5" becomes 1.5, while "1,2,3" or "1,234.5" fail
        // BigDecimal parsing and are reported as illegal characters.
        if (decIdx == -1) {
            decIdx = tmp.indexOf(",");
            if (decIdx != -1) {
                tmp.replace(decIdx, decIdx + 1, ".");
            }
        }
        try {
            BigDecimal result = new BigDecimal(tmp.toString());

            return result;
        } catch (NumberFormatException ignored) {
        }
        throw new BotConstructionException("Illegal characters in Decimal");
    }
}
