/*
 * Converts date-time values to and from a fixed 20-character timestamp in the pattern
 * yyyyMMddHHmmssSSSSSS, formatting in the local zone. The configured Width is only validated:
 * setProperties sets the pattern without reading any property.
 */
package com.zenvavio.transformer.tbeans.crest;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.mom.BotConstructionException;
import com.zenvavio.transformer.tbeans.converters.AbstractDateTimeCommon;
import com.zenvavio.transformer.tbeans.converters.AbstractDateTimeConverter;

import java.util.Map;

public class FixedWidthTimeStampConverter extends AbstractDateTimeConverter
{

    /**
     * Equals the pattern length: 4 year digits, five 2-digit fields and 6 fraction digits, 4 + 10
     * + 6 = 20.
     */
    private static final int EXACT_WIDTH = 20;
    public static final String NAME_LENGTH_PROPERTY = "Width";

    @Override
    public void validateConfiguration(ConfigObject owner, TBeanConfiguration configuration)
    {
        Object o = configuration.getPropertyValue(NAME_LENGTH_PROPERTY);
        if (o == null)
        {
            configuration.setReferenceUnusable("Mandatory property " + NAME_LENGTH_PROPERTY + " must be supplied");
            return;
        }
        // Each failed check returns at once, so only the first problem is reported.
        if (!(o instanceof Integer))
        {
            configuration.setPropertyUnusable(NAME_LENGTH_PROPERTY, "Must be an integer");
            return;
        }
        int length = (Integer) o;
        if (length != EXACT_WIDTH)
        {
            configuration.setPropertyUnusable(NAME_LENGTH_PROPERTY, "Must be exactly " + EXACT_WIDTH);
        }
    }

    @Override
    public void setProperties(ConfigObject owner, Map properties, TBeanConfiguration configuration)
    {
        setMsgFormat("yyyyMMddHHmmssSSSSSS");
    }

    @Override
    public Object objectFromString(String value) throws BotConstructionException
    {
        return makeDateTimeFromString(value);
    }

    @Override
    public String stringFromObject(Object o)
    {
        return formatDateTimeObject(o, AbstractDateTimeCommon.FormatZone.Local);
    }

}
