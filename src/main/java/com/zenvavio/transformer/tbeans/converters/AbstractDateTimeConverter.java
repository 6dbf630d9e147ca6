/*
 * Binds the shared date/time logic to DateTime values. Error messages say "date/time", and the XML
 * form goes through XmlDateTimeUtil. Parsing of plain strings is handed to the common parser,
 * which calls makeTransDateTime to build the result.
 */
package com.zenvavio.transformer.tbeans.converters;

import com.zenvavio.transformer.mom.BotConstructionException;
import com.zenvavio.transformer.mom.bots.DateTime;

public abstract class AbstractDateTimeConverter extends
        AbstractDateTimeCommon<DateTime> {

    protected AbstractDateTimeConverter() {
        super("date/time");
    }

    public String getBOTName() {
        return "DateTime";
    }

    public Object objectFromXmlString(String value)
            throws BotConstructionException {
        return XmlDateTimeUtil.fromDateTimeString(value);
    }

    public String xmlStringFromObject(Object o) {
        if (o == null) {
            return null;
        }
        return XmlDateTimeUtil.toDateTimeString((DateTime) o);
    }

    @Override
    protected DateTime makeTransDateTime(long timeInMillis,Long picoSeconds) {
        // picoSeconds is null unless the format carries more than three fraction digits and the
        // input supplied them.
        return new DateTime(timeInMillis,picoSeconds);
    }
    
    protected DateTime makeDateTimeFromString(String value)
            throws BotConstructionException {
        return makeGenericDateTimeFromString(value);

    }


}
