/*
 * Converts an XMLGregorianCalendar into a transformer DateTime by serializing it with toXMLFormat
 * and parsing that text with XmlDateTimeUtil.fromDateTimeString. The opposite direction throws
 * UnsupportedOperationException.
 */
package com.zenvavio.transformer.externalobjects.socs;

import com.zenvavio.transformer.mom.BotConstructionException;
import com.zenvavio.transformer.mom.DataException;
import com.zenvavio.transformer.mom.bots.DateTime;
import com.zenvavio.transformer.tbeans.converters.XmlDateTimeUtil;

import javax.xml.datatype.XMLGregorianCalendar;

/**
 *
 * Note that externalObjectFromTransformer() is not supported.
 *
 */
public class XmlGregorianCalendarAndDateTimeBOT extends DateTimeBOT<XMLGregorianCalendar>
{
    public XmlGregorianCalendarAndDateTimeBOT()
    {
        
    }

    @Override
    public boolean canProvideSOCForClass(Class clazz) {
        // Unlike the inherited identity match, this accepts subclasses, which matters because
        // XMLGregorianCalendar is abstract and real instances belong to implementation subclasses.
        return getExternalObjectClass().isAssignableFrom(clazz);
    }

    @Override
    public Object transformerFromExternalObject(XMLGregorianCalendar externalObject) throws DataException {
        try
        {
            return externalObject == null ? null : XmlDateTimeUtil.fromDateTimeString(externalObject.toXMLFormat());
        }
        catch (BotConstructionException e)
        {
            // A parse failure surfaces as a DataException with the BotConstructionException's
            // message, and null input returns null.
            throw new DataException(e.getMessage());
        }
    }

    public XMLGregorianCalendar externalObjectFromTransformer(DateTime transformerObject) throws DataException {
        throw new UnsupportedOperationException("conversion to external object is not supported");
    }

    @Override
    public Class<XMLGregorianCalendar> getExternalObjectClass() {
        return XMLGregorianCalendar.class;
    }
}
