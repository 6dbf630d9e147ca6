/*
 * Converts dates in one of two SIC formats, "=6d" or "=8d", checking at configuration time that
 * the format core is one of these. setProperties maps the core to a date pattern for the
 * superclass, so it must run before parsing, formatting or validate. validate rejects years below
 * SMALLEST_YEAR. Asking for the generator trait returns a generator that builds a random or
 * current date and formats it with the configured pattern. Neither validateConfiguration nor
 * setProperties calls its superclass.
 */
package com.zenvavio.transformer.tbeans.sic;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.FormatSpecificationTraitKey;
import com.zenvavio.transformer.dad.Generator;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.mom.BotConstructionException;
import com.zenvavio.transformer.mom.ConverterConstraintException;
import com.zenvavio.transformer.mom.SimpleNode;
import com.zenvavio.transformer.mom.bots.DateWithoutTime;
import com.zenvavio.transformer.tbeans.GenerateDataProperties;
import com.zenvavio.transformer.tbeans.converters.AbstractDateConverter;

import java.util.Map;

/**
 * {@link Converter} for dates represented as:
 * <ul>
 * <li> <code>=6d</code>: yyMMdd format (e.g. 970918)
 * <li> <code>=8d</code>: yyyyMMdd format (e.g. 19970918)
 * </ul>
 * Years before 1994 are rejected.
 *
 *
 */
public class DateConverter extends AbstractDateConverter {
    // Allowed values for "Format" property
    private static final String FORMAT_6_DIGIT = "=6d";
    private static final String FORMAT_8_DIGIT = "=8d";

    // Earliest year accepted
    private static final int    SMALLEST_YEAR  = 1994;

    /**
     * Null until setProperties runs.
     */
    private SicFormat           _format;

    private static final String FORMAT_ERROR   = "For Date converter, must be one of: =6d or =8d";

    @Override
    public void validateConfiguration(ConfigObject objectFile,
            TBeanConfiguration config) {
        // If no format is parsed, no core check is made and the property is left as it is.
        SicFormat fmt = SicFormat.validateFormat(config);
        if (fmt != null) {
            String core = fmt.getCoreString();
            if (!core.equals(FORMAT_8_DIGIT) && !core.equals(FORMAT_6_DIGIT)) {
                config.setPropertyUnusable("Format", FORMAT_ERROR);
            }
        }
    }

    @SuppressWarnings("rawtypes")
    @Override
    public void setProperties(ConfigObject objectFile, Map properties,
            TBeanConfiguration config) {
        _format = SicFormat.getFormatProperty(properties);
        // A core other than the two constants leaves no pattern set; validateConfiguration marks
        // such a format unusable.
        String core = _format.getCoreString();
        if (core.equals(FORMAT_8_DIGIT)) {
            super.setMsgFormat("yyyyMMdd");
        } else if (core.equals(FORMAT_6_DIGIT)) {
            super.setMsgFormat("yyMMdd");
            // Only the six-digit pattern passes SMALLEST_YEAR to setFirstShortYear; the
            // eight-digit pattern carries the full year.
            super.setFirstShortYear(SMALLEST_YEAR);
        }
    }

    @Override
    public void validate(SimpleNode val) throws ConverterConstraintException {
        _format.getValidatedValue(val);
        // Assumes the node holds a DateWithoutTime; a year of 1993 is rejected and 1994 is
        // accepted.
        DateWithoutTime date = (DateWithoutTime) val.getObjectValue();
        if (date.getYear() < SMALLEST_YEAR) {
            throw new ConverterConstraintException("Year out of range",
                    "Year cannot be before 1994");
        }
    }

    @Override
    public Object objectFromString(String string) throws BotConstructionException {
        return makeDateFromString(string);
    }

    @Override
    public String stringFromObject(Object object) {
        return formatDateObject(object);
    }

    @Override
    public <T> T getFormatSpecificationTrait(FormatSpecificationTraitKey<T> key) {
        @SuppressWarnings("unchecked")
        T rtn = super.getFormatSpecificationTrait(key);
        // For the generator key, whatever the superclass returned is replaced; every other key
        // passes through unchanged.
        if (key == FormatSpecificationTraitKey.GENERATOR) {
            rtn = (T) new Generator() {

                @Override
                public String generate(GenerateDataProperties props) {
                    // getRandomChoices true gives a random time, false gives the current time;
                    // both go through formatDateObject, so the output matches the configured
                    // pattern.
                    long time = getTime(props.getRandomChoices());
                    return formatDateObject(new DateWithoutTime(time));

                }

            };
        }
        return rtn;
    }

    private long getTime(boolean useRandomChoice) {
        if (useRandomChoice) {
            long min = 757386000000l; // start of 1994 in milliseconds
            long max = 2840144400000l;
            // Math.random() lies in [0, 1), so t runs from min up to but not including max; a
            // random value of 0 gives exactly min.
            long t = min + (long) (Math.random() * (max - min));
            return t;
        } else {
            return System.currentTimeMillis();
        }
    }

}
