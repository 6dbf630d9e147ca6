/*
 * String converter whose validation and format traits come from the FormatMatch configured as its
 * Format property. It converts line breaks between XML text (LF only) and stored values (CRLF).
 */
package com.zenvavio.transformer.tbeans.ogd;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.FormatSpecificationTraitKey;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.mom.BotConstructionException;
import com.zenvavio.transformer.mom.ConverterConstraintException;
import com.zenvavio.transformer.mom.SimpleNode;
import com.zenvavio.transformer.tbeans.FormatMatch;
import com.zenvavio.transformer.tbeans.converters.GenericStringConverter;
import com.zenvavio.util.StringUtils;

import java.util.Map;

public class OGDStringConverter extends GenericStringConverter {

    @Override
    public void setProperties(ConfigObject owner, Map properties, TBeanConfiguration configuration) {
        _format = (FormatMatch)properties.get("Format");
        setMultiLineDelimiter(owner);
    }


    @Override
    public void validate(SimpleNode node) throws ConverterConstraintException {
        // The validated value is discarded; any ConverterConstraintException from the check passes
        // to the caller.
        _format.getValidatedValue(node);
    }

    @Override
    public Object objectFromXmlString(String value) throws BotConstructionException {
        String[] lines = StringUtils.stringToLines(value);
        // Text that splits into several lines is rejoined with CRLF, and single-line text is
        // returned unchanged.
        if (lines.length > 1) return StringUtils.join(lines, "\r\n");
        else return value;
    }

    @Override
    public String xmlStringFromObject(Object o) {
        // Removing every CR turns stored CRLF breaks back into plain LF for XML.
        return StringUtils.remove(o.toString(), '\r');
    }

    @Override
    public Map<FormatSpecificationTraitKey, Object> getFormatSpecificationTraits() {
        return _format.getFormatSpecificationTraits();
    }

    @Override
    public <T> T getFormatSpecificationTrait(FormatSpecificationTraitKey<T> key) {
        return _format.getFormatSpecificationTrait(key);
    }

    protected FormatMatch _format;
}
