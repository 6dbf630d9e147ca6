/*
 * Converts base 64 text to and from byte arrays. The LineWrap value is checked during
 * configuration validation. setProperties then stores the character tolerance and wrap width.
 * Every later conversion depends on those stored fields, so setProperties must run first. Plain
 * and XML strings are handled the same way in both directions.
 */
package com.zenvavio.transformer.tbeans.converters;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.FormatSpecifications;
import com.zenvavio.transformer.dad.Property;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.mom.BotConstructionException;
import com.zenvavio.transformer.tbeans.propertytypes.OptionPropertyValue;
import com.zenvavio.util.Base64Encoder;
import com.zenvavio.w3c.xmlschema.ConstrainingFacet;

import java.util.Collection;
import java.util.Map;

/**
 * Converter to read and write variable-length base 64
 * fields as byte arrays.
 */
public class GenericBase64Converter extends AbstractBase64Converter {
    /**
     * Chosen from the Tolerance option: "Any" and "Whitespace" map to their modes, and anything
     * else or absent leaves NONE.
     */
    private Base64Encoder.CharacterTolerance _tolerance;
    /**
     * Wrap width passed to encodeBase64 on output.
     */
    private int _lineWrapAt;

    @Override
    public void validateConfiguration(ConfigObject owner,
                                      TBeanConfiguration configuration) {
        Object o = configuration.getPropertyValue("LineWrap");
        // Only Integer values are checked, and anything else is left unflagged here.
        if (o instanceof Integer) {
            int val = (Integer) o;
            if (val < 0) {
                configuration.setPropertyUnusable
                    ("LineWrap", "Must be non-negative");
            }
        }
    }
    @Override
    public void setProperties(ConfigObject owner, Map properties,
                              TBeanConfiguration configuration) {
        // Reset first so a missing or unrecognised Tolerance falls back to NONE.
        _tolerance = Base64Encoder.CharacterTolerance.NONE;
        OptionPropertyValue tmp =
            (OptionPropertyValue) properties.get("Tolerance");
        if (tmp != null) {
            String value = tmp.value;
            if ("Any".equals(value)) {
                _tolerance = Base64Encoder.CharacterTolerance.ANY;
            } else if ("Whitespace".equals(value)) {
                _tolerance = Base64Encoder.CharacterTolerance.WHITESPACE_ONLY;
            }
        }
        // Default of 76 applies when LineWrap is absent or not an Integer.
        _lineWrapAt = 76;
        Object o = properties.get("LineWrap");
        if (o instanceof Integer) {
            _lineWrapAt = (Integer) o;
        }
    }
    @Override
    public Object objectFromString(String value)
            throws BotConstructionException {
        return decodeBase64(value, _tolerance);
    }
    @Override
    public Object objectFromXmlString(String value)
            throws BotConstructionException {
        return decodeBase64(value, _tolerance);
    }
    @Override
    public String stringFromObject(Object o) {
        // The object must be a byte array, the type decodeBase64 produces on input.
        return encodeBase64((byte[])o, _lineWrapAt);
    }
    @Override
    public String xmlStringFromObject(Object o) {
        return encodeBase64((byte[])o, _lineWrapAt);
    }
    @Override
    public Collection<ConstrainingFacet> getConstrainingFacetsForProperty(
            FormatSpecifications fs, Property p) {
        return manufactureConstrainingFacetsForProperty(p);
    }
}
