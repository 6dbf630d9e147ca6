/*
 * Represents a whiteSpace facet whose value names a WhitespaceNormalization and whose fixed flag
 * is kept as text. It is either built directly from a value, or created empty and filled attribute
 * by attribute through setStringValue during config decoding. Both paths end in checkValidity,
 * which stores a message for an unknown value or for a fixed flag other than empty, true or false.
 * canRestrict compares strictness against a base facet, and encodeAsXML writes both attributes
 * back out.
 */
package com.zenvavio.transformer.w3c.xmlschema.facets;

import com.zenvavio.transformer.configfiles.ConfigDecodable;
import com.zenvavio.transformer.configfiles.ConfigDecodableDecoder;
import com.zenvavio.transformer.configfiles.ConfigFileStructureException;
import com.zenvavio.transformer.util.XMLSerializer;
import com.zenvavio.validation.ValidatedValue;
import com.zenvavio.w3c.xmlschema.ConstrainingFacet;
import com.zenvavio.w3c.xmlschema.SchemaValidityFailure;
import com.zenvavio.w3c.xmlschema.WhitespaceNormalization;

import org.xml.sax.helpers.AttributesImpl;

public class WhitespaceFacetImpl implements ConstrainingFacet, ConfigDecodable, ValidatedValue {
    private static final String _name = "whiteSpace";

    // facet attributes
    private String _constraint;
    /**
     * Parsed form of _constraint; when getEnumValue gives null, checkValidity reports the value as
     * illegal.
     */
    private WhitespaceNormalization _constraintEnum;
    /**
     * Raw text, so an illegal flag can be echoed in the error; only "true" makes facetIsFixed
     * return true.
     */
    private String _isFixed;

    private String _errorString = null;

    // constants for the values of whitespace
    public static final String WHITESPACE_PRESERVE_STRING = "preserve";
    public static final String WHITESPACE_REPLACE_STRING = "replace";
    public static final String WHITESPACE_COLLAPSE_STRING = "collapse";

    private static final String QNAME_VALUE = "value";
    private static final String QNAME_FIXED = "fixed";

    private static final String OPTION_TRUE = "true";
    private static final String OPTION_FALSE = "false";

    private static final String STRING_TYPE = "string";

    /**
     * All attributes stay null until setStringValue supplies them.
     */
    public WhitespaceFacetImpl() {
        super();
    }

    public WhitespaceFacetImpl(String value) {
        this(value, OPTION_FALSE);
    }

    /**
     * The value is set before the check so that checkValidity sees both attributes.
     */
    private WhitespaceFacetImpl(String value, String isFixed) {
        super();
        setFacetValue(value);
        _isFixed = isFixed;
        checkValidity();
    }

    public String toString() {
        return _constraint;
    }

    /**
     * Only the value text is compared; the fixed flag is ignored, and two null values count as
     * equal.
     */
    public boolean equals(Object o) {
        if (o instanceof WhitespaceFacetImpl) {
            WhitespaceFacetImpl whitespaceFacet = (WhitespaceFacetImpl) o;
            if (_constraint == null) {
                return whitespaceFacet._constraint == null;
            }
            return _constraint.equals(whitespaceFacet._constraint);
        }
        return false;
    }

    public int hashCode() {
        return (_constraint == null) ? 0 : _constraint.hashCode();
    }

    public String getFacetName() {
        return _name;
    }

    /**
     * Keeps the text and its parsed enum in step; nothing else writes _constraintEnum.
     */
    private void setFacetValue(String value) {
        _constraint = value;
        _constraintEnum = WhitespaceNormalization.getEnumValue(value);
    }

    /**
     * The value is checked first, so when both attributes are bad only the value error is kept. A
     * null or empty fixed flag passes. Example: value collapse with fixed yes gives Illegal
     * 'fixed' attribute: yes.
     */
    private void checkValidity() {
        if (_constraintEnum == null) {
            _errorString = "Illegal 'value' attribute: " + _constraint;
        } else if (_isFixed != null && _isFixed.length() > 0
            && !OPTION_FALSE.equals(_isFixed) && !OPTION_TRUE.equals(_isFixed)) {
            _errorString = "Illegal 'fixed' attribute: " + _isFixed;
        } else {
            _errorString = null;
        }
    }

    //////////////////////////////////////////////////
    // ConstrainingFacet interface methods.
    public Object getFacetValue() {
        return _constraint;
    }

    public WhitespaceNormalization getWhiteSpaceAction() {
        return _constraintEnum;
    }

    public boolean facetIsFixed() {
        return OPTION_TRUE.equals(_isFixed);
    }

    public boolean facetAppliesToLexicalValues() {
        // whitespace facets constrain lexical values.
        return true;
    }

    public SchemaValidityFailure validateValue(Object value) {
        throw new UnsupportedOperationException();
    }

    /**
     * Always returns null: this facet never rejects a value, and its effect is read through
     * getWhiteSpaceAction.
     */
    public SchemaValidityFailure validateLexicalValue(String lexicalValue) {
        return null;
    }

    public boolean canRestrict(ConstrainingFacet baseFacet) {
        // a restriction may not be less strict than its base:
        // collapse only allows collapse, replace disallows preserve.
        if (baseFacet instanceof WhitespaceFacetImpl) {
            WhitespaceFacetImpl base = (WhitespaceFacetImpl) baseFacet;
            // Example: with a replace base, a collapse facet gives true and a preserve facet gives
            // false; a preserve base accepts any value, and a base that is not a
            // WhitespaceFacetImpl gives false.
            switch (base._constraintEnum) {
                case COLLAPSE:
                    return (_constraintEnum == WhitespaceNormalization.COLLAPSE);

                case REPLACE:
                    return (_constraintEnum != WhitespaceNormalization.PRESERVE);
                default:
                    return true;
            }
        }
        return false;
    }
    //////////////////////////////////////////////////

    //////////////////////////////////////////////////
    // ConfigDecodable interface methods
    public ConfigDecodable getHandler(String fullyQualifiedName) throws Exception {
        // This facet has no child elements; it takes only string attributes through
        // setStringValue.
        throw new UnsupportedOperationException();
    }

    public void beginConstruction(ConfigDecodableDecoder decoder,
        ConfigDecodable parent) throws ConfigFileStructureException {
    }

    public void endConstruction(ConfigDecodableDecoder decoder,
        ConfigDecodable parent) throws ConfigFileStructureException {
    }

    public void setObjectValue(String fullyQualifiedName, Object value) throws Exception {
        throw new UnsupportedOperationException();
    }

    /**
     * Config decoding calls checkValidity after each attribute is set, so the error message
     * reflects the latest values.
     */
    public void setStringValue(String fullyQualifiedName, String value)
        throws Exception {
        // An unknown attribute name throws before checkValidity runs, so the stored error is left
        // as it was.
        if (QNAME_VALUE.equals(fullyQualifiedName)) {
            setFacetValue(value);
        } else if (QNAME_FIXED.equals(fullyQualifiedName)) {
            _isFixed = value;
        } else {
            throw new IllegalArgumentException();
        }
        checkValidity();
    }

    public void encodeAsXML(String containerTag, XMLSerializer s) throws Exception {
        // Writes an empty element named by containerTag that carries the same two attributes
        // setStringValue reads.
        AttributesImpl atts = new AttributesImpl();
        atts.addAttribute(null, null, QNAME_VALUE, STRING_TYPE, _constraint);
        atts.addAttribute(null, null, QNAME_FIXED, STRING_TYPE, _isFixed);
        s.startElement(null, null, containerTag, atts);
        s.endElement(null, null, containerTag);
    }
    //////////////////////////////////////////////////

    //////////////////////////////////////////////////
    // ValidatedValue interface methods
    public boolean isValid() {
        return getValidationMessage() == null;
    }

    public String getValidationMessage() {
        return _errorString;
    }
/////////////////////////////////////////////////////
}
