/*
 * Limits the integer converter to the format "=2d" and to day values 1 to 31.
 * validateConfiguration does not call the superclass, and it compares the whole format string
 * rather than a core string. validate first runs the inherited format check and then the range
 * check, using the ZERO inherited from IntegerConverter.
 */
package com.zenvavio.transformer.tbeans.sic;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.mom.ConverterConstraintException;
import com.zenvavio.transformer.mom.SimpleNode;

import java.math.BigInteger;

/**
 * Converter to use for a Day format. Day UDT 1-31 Format (=2d)
 *
 */
public class DayConverter extends IntegerConverter {
    // Allowed values for "Format" property
    private static final String FORMAT_2_DIGIT = "=2d";

    private static final BigInteger THIRTY_ONE = new BigInteger("31");

    @Override
    public void validateConfiguration(ConfigObject objectFile,
            TBeanConfiguration config) {
        SicFormat fmt = SicFormat.validateFormat(config);
        // A missing format also marks the property unusable, unlike the parent, which accepts a
        // null format.
        if (fmt == null || !fmt.toString().equals(FORMAT_2_DIGIT)) {
            config.setPropertyUnusable("Format",
                    "Day converter format must be: " + FORMAT_2_DIGIT);
        }
    }

    @Override
    public void validate(SimpleNode val) throws ConverterConstraintException {
        // The parent's format check runs first; then 0 and 32 are rejected and 1 and 31 are
        // accepted.
        super.validate(val);
        BigInteger val1 = (BigInteger) val.getObjectValue();

        if (val1.compareTo(ZERO) <= 0 || val1.compareTo(THIRTY_ONE) > 0) {
            throw new ConverterConstraintException("Day out of range",
                    "Value must be in the range 1-31");
        }
    }
}
