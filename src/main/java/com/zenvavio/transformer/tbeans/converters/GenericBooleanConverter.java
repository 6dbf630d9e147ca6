/*
 * Maps Boolean values to two configured spellings, TrueValue and FalseValue, with case-insensitive
 * matching on input. Validation requires both spellings and checks each against the optional
 * Width. It also flags the pair if they differ only in case. setProperties copies the spellings
 * into fields that both conversion directions use.
 */
package com.zenvavio.transformer.tbeans.converters;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.FormatSpecifications;
import com.zenvavio.transformer.dad.Property;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.mom.BotConstructionException;
import com.zenvavio.transformer.w3c.xmlschema.components.FacetUtils;
import com.zenvavio.w3c.xmlschema.ConstrainingFacet;

import java.util.Collection;
import java.util.Map;

/**
 * Converter to read and write Boolean values.
 */
public class GenericBooleanConverter extends AbstractBooleanConverter  {
    private static final String NAME_TRUE = "TrueValue";
    private static final String NAME_FALSE = "FalseValue";

    private String _true;
    private String _false;

    @Override
    public void validateConfiguration(ConfigObject owner,
                                      TBeanConfiguration configuration) {
        // -1 means no Width was configured, which turns off the length checks below.
        int checkLength = FixedWidthAssistant.validateOptionalLength
                                                            (configuration);
        String t = null;
        String f = null;
        Object o = configuration.getPropertyValue(NAME_TRUE);
        if (o == null) {
            configuration.setReferenceUnusable(NAME_TRUE
                    + " must be specified");
        } else {
            t = (String) o;
            // With Width 1, TrueValue "Yes" is flagged, while "Y" passes.
            if (checkLength > -1 && t.length() > checkLength) {
                configuration.setPropertyUnusable(NAME_TRUE,
                    NAME_TRUE + " length greater than maximum specified: "
                    + checkLength);
            }
        }
        o = configuration.getPropertyValue(NAME_FALSE);
        if (o == null) {
            configuration.setReferenceUnusable(NAME_FALSE
                    + " must be specified");
        } else {
            f = (String)o;
            if (checkLength > -1 && f.length() > checkLength) {
                configuration.setPropertyUnusable(NAME_FALSE,
                    NAME_FALSE + " length greater than maximum specified: "
                    + checkLength);
            }
        }
        // Equal spellings would make parsing ambiguous: the true value is tested first, so FALSE
        // could never be returned.
        if (t != null && f != null && f.compareToIgnoreCase(t) == 0) {
            String msg = NAME_TRUE + " and " + NAME_FALSE
                    + " are equivalent";
            // Both properties are flagged, since neither can be chosen as the faulty one.
            configuration.setPropertyUnusable(NAME_TRUE, msg);
            configuration.setPropertyUnusable(NAME_FALSE, msg);
        }
    }

    @Override
    public void setProperties(ConfigObject owner, Map properties,
                              TBeanConfiguration configuration) {
        _true = (String) properties.get(NAME_TRUE);
        _false = (String)properties.get(NAME_FALSE);
    }
    @Override
    public Object objectFromString(String value)
            throws BotConstructionException {
        // With TrueValue "Y" and FalseValue "N", input "y" gives TRUE and "x" throws.
        if (_true.compareToIgnoreCase(value) == 0) {
            return Boolean.TRUE;
        } else if (_false.compareToIgnoreCase(value) == 0) {
            return Boolean.FALSE;
        } else {
            throw new BotConstructionException
                        ("Value: " + value + " is neither " + _true
                                 + " nor " + _false);
        }
    }
    @Override
    public String stringFromObject(Object o) {
        // Output always uses the configured spelling, whatever case the input had.
        return (((Boolean) o).booleanValue()) ? _true : _false;
    }

    @Override
    public Collection<ConstrainingFacet> getConstrainingFacetsForProperty(
            FormatSpecifications fs, Property p) {
        return FacetUtils.getConstrainingFacetsForProperty(p);
    }
}
