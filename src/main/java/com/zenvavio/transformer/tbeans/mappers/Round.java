/*
 * Rounds an integer or decimal input to a given number of decimal places and returns a BigDecimal
 * or a BigInteger to match the output node's type. validateConfiguration allows only outputs whose
 * value adapter accepts BigDecimal or BigInteger, and for integer outputs it requires a literal
 * DecimalPlaces of 0. The rounding mode is a protected field that subclasses set in their
 * constructors.
 */
package com.zenvavio.transformer.tbeans.mappers;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.ActionRuntime;
import com.zenvavio.transformer.dad.BusinessObjectType;
import com.zenvavio.transformer.dad.FunctionCall;
import com.zenvavio.transformer.dad.NodeSpec;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.dad.simpletypes.Literal;
import com.zenvavio.transformer.mom.ActionException;
import com.zenvavio.transformer.mom.DataStateException;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.SkipAction;
import com.zenvavio.transformer.mom.bots.BOTValueAdapter;
import com.zenvavio.transformer.tbeans.ObjectMapperFunction;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Map;

public class Round extends ObjectMapperFunction {

    /**
     * Default half-up mode: 2.345 at two places gives 2.35, and 2.344 gives 2.34.
     */
    protected int _rounding = BigDecimal.ROUND_HALF_UP;
    private static final String NAME_DECIMAL_PLACE = "DecimalPlaces";
    private static final String NAME_OUTPUT = "Output";

    @Override
    public void validateConfiguration(ConfigObject owner, TBeanConfiguration configuration) {

        Object o = configuration.getPropertyValue(NAME_OUTPUT);
        if (o instanceof NodeSpec) {
            // check supported BOT types
            BusinessObjectType bot = ((NodeSpec) o).getBOT();
            BOTValueAdapter adapter = bot == null ? null : bot.getBOTValueAdapter();
            if (adapter == null || !(adapter.isOutputConsistent(BigDecimal.class) || adapter.isOutputConsistent(BigInteger.class)))
                configuration.setPropertyUnusable(NAME_OUTPUT, "Must be type Integer or Decimal");

            // If we have an integer output, then DecimalPlaces must be literal value equal to zero.
            if (adapter != null && adapter.isOutputConsistent(BigInteger.class)) {
                o = configuration.getPropertyValue(NAME_DECIMAL_PLACE);
                NodeSpec ns = (NodeSpec) o;
                Literal l = ns.getLiteral();
                // A DecimalPlaces given by a path rather than a literal is also rejected, since
                // its value cannot be checked before run time.
                if (l == null || ((BigInteger) ns.dgetLiteralObject()).intValue() != 0)
                    configuration.setPropertyUnusable(NAME_DECIMAL_PLACE, "Must be literal value 0 for Integer output");
            }
        }
    }


    public Object mapObject(FunctionCall owner, Map properties, ActionRuntime runtime, Object inputObject)
            throws MomNodeException, ActionException, SkipAction {

        if (inputObject == null)
            return null;

        Object[] inputs = (Object[]) inputObject;
        BigDecimal value;
        if (inputs[0] instanceof BigInteger) {
            // A BigInteger is converted through its string form, so 42 becomes a BigDecimal with
            // scale 0.
            value = new BigDecimal(inputs[0].toString());
        } else if (inputs[0] instanceof BigDecimal) {
            value = (BigDecimal) inputs[0];
        } else {
            throw new DataStateException("Cannot round non-numeric value");
        }

        int places;
        if (inputs[1] instanceof BigInteger) {
            places = ((BigInteger) inputs[1]).intValue();
        } else {
            // Any places value that is not a BigInteger is taken as a string; a non-numeric string
            // throws NumberFormatException.
            places = Integer.parseInt((String) inputs[1]);
        }
        value = value.setScale(places, _rounding);

        // now check if we need to convert it to BigInteger
        NodeSpec mns = owner.dgetSingleOutputMNS();
        // The output type is read from the function call's single output node at run time, not
        // from configuration.
        Class oc = mns.getBOT().getValueClass();
        if (oc == BigDecimal.class) {
            return value;
        }
        if (oc == BigInteger.class) {
            if (places != 0)
                throw new DataStateException("Integer output expected Decimal Places value 0. Not: " + places);
            // With places 0 the scaled value has no fraction, e.g. 7.5 rounds half-up to 8 and
            // becomes BigInteger 8.
            return new BigInteger(value.toPlainString());
        }

        throw new IllegalStateException("Unexpected Output Class: " + oc);
    }
}
