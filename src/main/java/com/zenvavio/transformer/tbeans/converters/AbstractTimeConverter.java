package com.zenvavio.transformer.tbeans.converters;

import com.zenvavio.transformer.mom.BotConstructionException;
import com.zenvavio.transformer.mom.bots.TimeWithoutDate;

/**
 * Base Time functions
 */
public abstract class AbstractTimeConverter
    extends AbstractDateTimeCommon<TimeWithoutDate> {

    /**
     * Base constructor - registers the "time" type with the superclass.
     */
    protected AbstractTimeConverter() {
        super("time");

    }

    /**
     * {@inheritDoc}
     *
     * @return {@inheritDoc}
     */
    public String getBOTName() {
        return "Time";
    }

    /**
     * {@inheritDoc}
     *
     * @param value String to convert
     * @return an XML time object
     * @throws BotConstructionException Thrown when the string we're given is
     *                        not a valid time
     */
    public Object objectFromXmlString(String value)
        throws BotConstructionException {
        return XmlDateTimeUtil.fromTimeString(value);
    }

    /**
     * {@inheritDoc}
     *
     * @param value {@inheritDoc}
     * @return {@inheritDoc}
     */
    public String xmlStringFromObject(Object value) {
        // Null passes through as null, unlike the integer and decimal converters, which throw on
        // null.
        if (value == null) {
            return null;
        }
        return XmlDateTimeUtil.toTimeString((TimeWithoutDate) value);
    }

    /**
     * {@inheritDoc}
     *
     * @param millies {@inheritDoc}
     * @param picos {@inheritDoc}
     * @return {@inheritDoc}
     */
    @Override
    protected TimeWithoutDate makeTransDateTime(long millies, Long picos) {
        // The picos argument may be null, meaning no fractional part beyond the milliseconds.
        return new TimeWithoutDate(millies, picos);
    }

    /**
     * We try to interpret a Time from a String.
     *
     * @param value String to convert
     * @return An initialised Time
     * @throws BotConstructionException Thrown when the string we are given
     *                        has the wrong sort of content
     */
    protected TimeWithoutDate makeTimeFromString(String value)
        throws BotConstructionException {
        // The superclass was registered with "time" in the constructor, and that is used for this
        // parse.
        return makeGenericDateTimeFromString(value);
    }
}
