package com.zenvavio.transformer.tbeans.mappers;

import com.zenvavio.transformer.dad.ActionRuntime;
import com.zenvavio.transformer.dad.FunctionCall;
import com.zenvavio.transformer.mom.ActionException;
import com.zenvavio.transformer.mom.DataStateException;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.SkipAction;
import com.zenvavio.transformer.tbeans.NumericMapperFunction;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Map;

public class Power extends NumericMapperFunction {
    @Override
    public Object mapObject(FunctionCall owner, Map properties, ActionRuntime runtime, Object input)
            throws MomNodeException, ActionException, SkipAction {
        Object[] inParam = (Object[]) input;

        // Decide from the inputValue which sort of object to use.
        if (resultIsDecimal(inParam)) {
            BigDecimal base = paramAsDecimal(inParam[0]);
            BigDecimal power = paramAsDecimal(inParam[1]);
            try {
                // An integral exponent keeps exact BigDecimal arithmetic. intValueExact throws for
                // fractions or values out of int range, which drops to the double path below.
                int pow = power.intValueExact();
                return base.pow(pow);
            } catch (ArithmeticException ae) {
                // power isn't a non-negative int so we can suffer some precision loss in a call to a double.
                Double d = Double.valueOf(Math.pow(base.doubleValue(), power.doubleValue()));
                // a negative base with a fractional power has no real result.
                if (base.compareTo(BigDecimal.ZERO) < 0 && power.remainder(BigDecimal.ONE).signum() != 0)
                    throw new DataStateException(
                            "If the power is a decimal then the base cannot be negative. Current value is "
                                    + base.toString());
                // Converting via Double.toString keeps the short decimal form of the double. For
                // example, 2^0.5 gives 1.4142135623730951, which is then rounded to
                // 1.41421356237310.
                BigDecimal value = new BigDecimal(Double.toString(d.doubleValue()));
                return value.setScale(14, BigDecimal.ROUND_HALF_UP);
            }
        } else {
            BigInteger base = paramAsInteger(inParam[0]);
            BigInteger power = paramAsInteger(inParam[1]);
            // intValue silently truncates exponents beyond int range. A negative exponent makes
            // BigInteger.pow throw ArithmeticException.
            return base.pow(power.intValue());
        }
    }
}
