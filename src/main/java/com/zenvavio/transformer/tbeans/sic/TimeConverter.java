/*
 * Converts SIC time fields between text and time objects, allowing only the formats "=4t" and
 * "=6t". Configuration is checked by building a SicFormat and rejecting any other core string.
 * setProperties stores the format and picks "HHmm" or "HHmmss" as the message format. validate
 * checks node text against the stored format, and conversion uses the superclass helpers with the
 * local zone.
 */
package com.zenvavio.transformer.tbeans.sic;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.mom.BotConstructionException;
import com.zenvavio.transformer.mom.ConverterConstraintException;
import com.zenvavio.transformer.mom.SimpleNode;
import com.zenvavio.transformer.tbeans.converters.AbstractDateTimeCommon;
import com.zenvavio.transformer.tbeans.converters.AbstractTimeConverter;

import java.util.Map;

/**
 * Converter from SIC Time string T-bean field pattern to/from Time object.
 * Allows Format = =4t (HHMM) or Format = =6t (HHMMSS)
 */
public class TimeConverter extends AbstractTimeConverter {

    /**
     * Set by setProperties, which must run before validate.
     */
    private SicFormat _format;
    private static final String FORMAT_4_DIGIT = "=4t";
    private static final String FORMAT_6_DIGIT = "=6t";

    @Override
    public void validateConfiguration(ConfigObject cfgo, TBeanConfiguration cfg) {
        // When validateFormat returns null the property is already marked unusable, so no second
        // message is added.
        SicFormat fmat = SicFormat.validateFormat(cfg);
        if(fmat != null) {
            String format = fmat.getCoreString();
            if(!format.equals(FORMAT_4_DIGIT) && !format.equals(FORMAT_6_DIGIT)) {
                cfg.setPropertyUnusable(SicFormat.NAME_FORMAT, "For Time converter, must be either " + FORMAT_4_DIGIT + " or " + FORMAT_6_DIGIT);
            }
        }
    }

    @Override
    public void setProperties(ConfigObject cfgo, Map properties, TBeanConfiguration cfg) {
        _format = SicFormat.getFormatProperty(properties);
        String coreFormat = _format.getCoreString();
        // Any core string other than "=4t" gets "HHmmss", which relies on validateConfiguration
        // having rejected other formats.
        if(coreFormat.equals(FORMAT_4_DIGIT)) {
            setMsgFormat("HHmm");
        } else {
            setMsgFormat("HHmmss");
        }
    }

    @Override
    public void validate(SimpleNode node) throws ConverterConstraintException {
        // The returned value is discarded; only a ConverterConstraintException from the format
        // check matters.
        _format.getValidatedValue(node);
    }

    @Override
    public Object objectFromString(String text) throws BotConstructionException {
        return makeTimeFromString(text);
    }

    @Override
    public String stringFromObject(Object obj) {
        return formatDateTimeObject(obj, AbstractDateTimeCommon.FormatZone.Local);
    }
}
