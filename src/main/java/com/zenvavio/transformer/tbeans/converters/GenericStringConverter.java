package com.zenvavio.transformer.tbeans.converters;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.ComponentDefinition;
import com.zenvavio.transformer.dad.DadNode;
import com.zenvavio.transformer.dad.FormatSpecifications;
import com.zenvavio.transformer.dad.MessageDefinitionGroup;
import com.zenvavio.transformer.dad.Property;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.mom.BotConstructionException;
import com.zenvavio.transformer.mom.ConverterConstraintException;
import com.zenvavio.transformer.mom.SimpleNode;
import com.zenvavio.transformer.tbeans.Converter;
import com.zenvavio.util.StringUtils;
import com.zenvavio.w3c.xmlschema.ConstrainingFacet;
import com.zenvavio.w3c.xmlschema.WhitespaceNormalization;

import java.util.Collection;
import java.util.Map;

/**
 * Generic String Converter
 * 
 */
public class GenericStringConverter extends Converter {

    /**
     * Line break used for multi-line text in XML.
     */
    protected static final String XML_DELIMITER = "\n";

    private int _fieldWidth;

    /**
     * Multi-line text delimiter of MessageDefinitionGroup in which this is defined.
     */
    protected String _mdgMultiLineTextDelimiter;

    /**
     * Are the delimiters the same as in XML?
     */
    protected boolean _multiLineDelimiterIsXML;

    public String getBOTName() {
        return "String";
    }

    /**
     * Returns a fixed pattern number of 2.
     */
    public int instancePattern() {
        return (CONTEXT_SPECIFIC);
    }

    public void setProperties(ConfigObject owner,Map properties,TBeanConfiguration configuration) {
        _fieldWidth = FixedWidthAssistant.getLengthProperty(properties);
        // The delimiter comes from the group defining the owner, not from the properties map.
        setMultiLineDelimiter(owner);
    }

    /**
     * Creates String object from String.
     * 
     * @param value
     *            string representation of object
     * @return an object corresponding to the string representation.
     * @throws BotConstructionException
     *             Value could not be created from String representation.
     */
    public Object objectFromString(String value) throws BotConstructionException {
        return value;
    }

    /**
     * Creates String object (translation char returns) from String (already parsed from XML '\n's).
     * 
     * @param value
     *            string representation of object
     * @return an object corresponding to the string representation.
     * @throws BotConstructionException
     *             Value could not be created from String representation.
     */
    public Object objectFromXmlString(String value) throws BotConstructionException {
        // No conversion is needed when the group already uses "\n".
        if (_multiLineDelimiterIsXML) {
            return value;
        }
        // Example: with delimiter "\r\n", XML text "a\nb" becomes "a\r\nb".
        return StringUtils.replace(value,XML_DELIMITER,_mdgMultiLineTextDelimiter);
    }

    public void validate(SimpleNode node) throws ConverterConstraintException {
        FixedWidthAssistant.validateMaxLength("String",node,_fieldWidth);
    }

    public String stringFromObject(Object o) {
        return (o.toString());
    }
    /**
     * Reverse of objectFromXmlString, mapping the group's delimiter back to "\n".
     */
    public String xmlStringFromObject(Object o) {
        if (_multiLineDelimiterIsXML) {
            return o.toString();
        }
        return StringUtils.replace((String)o,_mdgMultiLineTextDelimiter,XML_DELIMITER);
    }

    public Collection<ConstrainingFacet> getConstrainingFacetsForProperty(FormatSpecifications fs, Property p) {
        return manufactureConstrainingFacetsForProperty(p);
    }

    /**
     * Whitespace is preserved so line breaks and padding survive XML round trips.
     */
    public WhitespaceNormalization getXmlWhitespaceNormalization() {
        return WhitespaceNormalization.PRESERVE;
    }

    /**
     * Initialises delimiters from the defining MessageDefinitionGroup
     * @param owner requesting environment; which would normally be a ComponentDefinition
     */
    protected void setMultiLineDelimiter(ConfigObject owner) {
        // Without a DAD node or group both delimiter fields keep their previous values.
        DadNode dn = ComponentDefinition.getDadNode(owner);
        if (dn != null) {
            MessageDefinitionGroup mdg = dn.getDefiningGroup();
            if (mdg != null) {
                _mdgMultiLineTextDelimiter  = mdg.getMultiLineTextDelimiter();
                // Only an exact "\n" delimiter counts as the XML delimiter.
                _multiLineDelimiterIsXML = (_mdgMultiLineTextDelimiter != null) && XML_DELIMITER.equals(_mdgMultiLineTextDelimiter);
            }
        }
    }
}
