package com.zenvavio.transformer.tbeans.mappers;

import com.zenvavio.transformer.dad.ActionRuntime;
import com.zenvavio.transformer.dad.NodeSpec;
import com.zenvavio.transformer.mom.ActionException;
import com.zenvavio.transformer.mom.DataStateException;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.ParseException;
import com.zenvavio.transformer.mom.SimpleNode;
import com.zenvavio.transformer.mom.SkipAction;
import com.zenvavio.transformer.mom.StructureException;
import com.zenvavio.transformer.tbeans.AER_Aware_ActionFunction;
import com.zenvavio.transformer.tbeans.Converter;
import com.zenvavio.transformer.tbeans.NumericMapper;
import com.zenvavio.transformer.tbeans.NumericMapperFunction;
import com.zenvavio.transformer.tbeans.converters.GenericDecimalConverter;

import java.math.BigDecimal;

/**
 * This divides the first input by the second and writes the result to an output node
 */
public class Division extends AER_Aware_ActionFunction implements NumericMapper {

    /**
     * An arbitrary number of decimal places, a guess at a decimal place length that safely won't
     * be excessive.
     */
    private static final int ARBITRARY_DEC_PLACE = 20;


    /**
     * Return false, as the identity of the destination node is irrelevant here.
     * @return false, in effect saying we are only "reading" the destination, not "writing" it.
     */
    protected boolean doWorkAffectsDestination(){
        // Returning false means only the destination's converter is read, to pick the decimal
        // places, and its value is not consulted.
        return false;
    }

    /**
     * Return a BigDecimal array for all inputs
     * @param inputCount the number of inputs
     * @return a BigDecimal array for all inputs; NEVER returns null.
     */
    protected Object[] makeInputArray(int inputCount){
        return new BigDecimal[inputCount];
    }

    /**
     * Get an object representation of the node specified in the mns, required to be
     * converted to the object type required by this class, which is BigDecimal
     * @param mns the nodespec
     * @param runtime the runtime
     * @return the value as a BigDecimal
     * @throws com.zenvavio.transformer.mom.ActionException
     * @throws com.zenvavio.transformer.mom.StructureException
     * @throws com.zenvavio.transformer.mom.ParseException
     * @throws com.zenvavio.transformer.mom.SkipAction
     */
    protected Object getValidObject(NodeSpec mns, ActionRuntime runtime) throws ActionException, StructureException, ParseException, SkipAction {
        // Every input is converted to BigDecimal here, so doWork may cast the array to
        // BigDecimal[].
        return NumericMapperFunction.paramAsDecimal(runtime.getObjectFromNodeSpec(mns));
    }


    /**
     * Return the Object that is the output Object of the calculation specific to this class.
     * @param input the inputs processed by {@link #getValidObject(com.zenvavio.transformer.dad.NodeSpec, com.zenvavio.transformer.dad.ActionRuntime)}
     * and stored in the array
     * @param destination the destination node representation, used to find the required decimal places
     *
     * @return the quotient of the first and second inputs, or null if either is null or the divisor is zero
     * @throws com.zenvavio.transformer.mom.MomNodeException
     * @throws com.zenvavio.transformer.mom.SkipAction
     * @throws com.zenvavio.transformer.mom.ActionException
     */
    protected Object doWork(Object input, Object destination, ActionRuntime runtime) throws MomNodeException, SkipAction, ActionException {
        BigDecimal[] inputs = (BigDecimal[]) input;
        // The scale follows the destination's decimal converter, so the quotient is rounded once
        // to the places the output stores.
        return divide(inputs[0], inputs[1], getRequiredDecimalPlaces(destination));
    }

    protected void updateDestination(Object input, Object destination, Object output, ActionRuntime runtime) throws MomNodeException, DataStateException {
        ((SimpleNode)destination).setObjectValue(output,getExceptionMask());
    }

    /**
     * Get the required decimal places for a general decimal converter
     * @param destination the destination object
     * @return the required decimal places as specified in the GDC, or -1 if no GDC.
     */
    private static int getRequiredDecimalPlaces(Object destination){
        // Only a SimpleNode with a GenericDecimalConverter gives a scale; any other destination
        // reports -1.
        if (destination instanceof SimpleNode){
            Converter c = ((SimpleNode) destination).getDadNode().dgetConverter();
            if (c instanceof GenericDecimalConverter){
                GenericDecimalConverter gdc = (GenericDecimalConverter) c;
                return gdc.getDecimalPlaces();
            }
        }
        return -1;
    }

    private static BigDecimal divide(BigDecimal dividend, BigDecimal divisor, int requiredDecPlaces){
        // Zero is tested with compareTo, so 0.00 also counts as zero, which equals would not, and
        // a zero divisor yields null instead of an ArithmeticException.
        if (dividend == null || divisor == null || divisor.compareTo(BigDecimal.ZERO) == 0){
            return null;
        }
        if (requiredDecPlaces == -1){
            // we have no info about the target dec places, but we cannot just use the var length, as we
            // need to specify a maximum number of decimal places.
            requiredDecPlaces = ARBITRARY_DEC_PLACE;
        }
        // An explicit scale is needed because divide without one throws on non-terminating
        // quotients; e.g. 1 / 3 with 2 places gives 0.33, and 2 / 3 gives 0.67 under half-up
        // rounding.
        return dividend.divide(divisor, requiredDecPlaces, BigDecimal.ROUND_HALF_UP);
    }
}
