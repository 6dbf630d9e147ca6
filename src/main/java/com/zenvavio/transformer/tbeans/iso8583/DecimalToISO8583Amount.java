package com.zenvavio.transformer.tbeans.iso8583;

import com.zenvavio.transformer.dad.ActionRuntime;
import com.zenvavio.transformer.dad.FunctionCall;
import com.zenvavio.transformer.mom.ActionException;
import com.zenvavio.transformer.mom.DataStateException;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.SkipAction;

import java.math.BigDecimal;
import java.util.Map;

/**
 * Function implementation that takes input value of an amount, expressed as a decimal,
 * and a currency code, and produces a value in the format required
 * for an ISO8583 amount field (an integer in the currency's minor units).
 */
public class DecimalToISO8583Amount extends AbstractISO8583AmountMapper {

    public Object mapObject(FunctionCall owner, Map properties, ActionRuntime runtime, Object input)
        throws MomNodeException, SkipAction, ActionException {
        // Input is an array of a decimal amount and a currency code
        if (input == null) {
            // The input is expected to be a two-element array: inputs[0] a BigDecimal amount and
            // inputs[1] a currency code string.
            return null;
        }
        Object[] inputs = (Object[])input;
        String currency = (String)inputs[1];
        String places = lookupDecimalPlaces(currency);
        try {
            int dp = Integer.parseInt(places);
            BigDecimal amount = (BigDecimal)inputs[0];
            // Shift the decimal point by the currency's decimal places
            BigDecimal result = amount.movePointRight(dp);
            return result.toBigInteger();
        } catch (NumberFormatException ignored) {
            // Only the parse of the decimal-places string is covered here; a wrong input type
            // still fails with a ClassCastException.
            throw new DataStateException("Currency " + currency + " has non-integer decimal places: " + places);
        }
    }
}
