package com.zenvavio.transformer.tbeans.unicodefrl;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.mom.ConverterConstraintException;
import com.zenvavio.transformer.mom.SimpleNode;
import com.zenvavio.transformer.tbeans.converters.FixedWidthAssistant;
import com.zenvavio.transformer.tbeans.converters.GenericStringConverter;

import java.util.Map;

/**
 * <p>A string converter for fixed-width fields whose width is measured in Unicode code points rather than chars.</p>
 *
 * <p>When a width is configured, validation rejects null values and strings longer than that width.</p>
 */
public class UnicodeFrlStringConverter extends GenericStringConverter
{

    private int _fieldWidth;

    @Override
    public void setProperties(ConfigObject owner, Map properties, TBeanConfiguration configuration)
    {
        // Only the width is read here, without calling super.setProperties.
        _fieldWidth = FixedWidthAssistant.getLengthProperty(properties);
        setMultiLineDelimiter(owner);
    }

    @Override
    public void validate(SimpleNode node) throws ConverterConstraintException
    {
        // A width of zero or less disables validation entirely, including the null check.
        if (_fieldWidth > 0)
        {
            String value = node.getStringValue();
            if (value == null)
            {
                // if validating, then null is not an acceptable value
                throw new ConverterConstraintException("Nil Value", "String cannot be null");
            }
            int codePoints = value.codePointCount(0, value.length());
            // Counted in code points, so a surrogate pair counts as one toward the maximum.
            if (codePoints > _fieldWidth)
            {
                throw new ConverterConstraintException("cvc-maxLength-valid", "String length " + codePoints + " greater than maximum length " + _fieldWidth);
            }
        }
    }

}
