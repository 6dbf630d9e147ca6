package com.zenvavio.transformer.tbeans.converters;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.FormatSpecifications;
import com.zenvavio.transformer.dad.Property;
import com.zenvavio.transformer.dad.PropertyDefinitionSet;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.mom.BotConstructionException;
import com.zenvavio.transformer.mom.ConverterConstraintException;
import com.zenvavio.transformer.mom.SimpleNode;
import com.zenvavio.transformer.tbeans.propertytypes.OptionPropertyValue;
import com.zenvavio.transformer.w3c.xmlschema.components.FacetUtils;
import com.zenvavio.transformer.w3c.xmlschema.facets.IntFacetImpl;
import com.zenvavio.util.StringUtils;
import com.zenvavio.w3c.xmlschema.ConstrainingFacet;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * A flexible decimal converter.
 */
public class GenericDecimalConverter extends AbstractDecimalConverter {

    protected static final String ILLEGAL_DECIMAL_CHARS = "Illegal characters in Decimal";

    public static final String NAME_DECIMAL_POINT = "DecimalSeparator";

    public static final String NAME_DECIMAL_PLACES = "DecimalPlaces";

    public static final String NAME_FIXED_DECIMAL = "FixedDecimal";

    public static final String NAME_INTEGER_ONLY = "IntegerOnly";

    public static final String NAME_FRACTION_ONLY = "FractionOnly";

    protected static final String STANDARD_DECIMAL_POINT = ".";

    public static final int UNDEFINED_DECIMAL_PLACES = -1;

    protected Normalizer _norm;

    private int _fieldWidth;

    /**
     * Representation of the decimal point in this Converter's data format
     */
    protected String _decimalPointRepresentation = "";

    /**
     * Does this Converter's data format have the standard decimal point (&quot;.&quot;)
     */
    private boolean _hasStandardDecimalPoint;

    /**
     * Maximum number of decimal places.<br>
     * A value of -1 is used to indicate an undefined value.
     */
    protected int _decimalPlaces = UNDEFINED_DECIMAL_PLACES;

    /**
     * Is decimal point location fixed?
     */
    private boolean _isFixedDecimal = false;

    /**
     * Checks decimal places of a value, either as a fixed count or as a maximum.
     */
    private DecimalPlaceChecker _decimalPlaceChecker;

    /**
     * This is used to decide whether an exported number requires at least one decimal place. Set only if the NAME_INTEGER_ONLY property is present.
     */
    private boolean _atLeastOneDecimalPlace = false;

    /**
     * This is used to decide whether an exported number requires at least one digit before the decimal point. Set only if the NAME_FRACTION_ONLY property is present.
     */
    private boolean _atLeastOneInteger = false;

    /**
     * Indicates whether to always output a decimal point. Set only if the NAME_INTEGER_ONLY property is present.
     */
    private boolean _decimalPointAlwaysPresent = false;

    /**
     * Used to implement converter-specific facet restrictions
     */
    private List _facetList;

    /**
     * Validates that if a DecimalSeparator is set then it's legal and won't trash the configuration
     * @param configuration configuration object
     * @param thousandSep separator - if any; null otherwise
     */
    private void validateDecimalString(TBeanConfiguration configuration, String thousandSep) {
        //Note that Normalizer has already done it's thousand separator checks
        final Object o = configuration.getPropertyValue(NAME_DECIMAL_POINT);
        // A missing DecimalSeparator gives null and is reported once; the length and identity
        // checks are skipped then.
        final String decimal = StringUtils.interpEscapes((String)o);
        String err;
        if (decimal == null) {
            err = "DecimalSeparator must be specified";
            configuration.setReferenceUnusable(err);
            return;
        }
        // Escapes are interpreted first, so an escape sequence that stands for one character
        // counts as length 1.
        if (decimal.length() != 1) {
            err = "DecimalSeparator must evaluate to a single character";
            configuration.setReferenceUnusable(err);
            configuration.setPropertyUnusable(NAME_DECIMAL_POINT,err);
        }
        // Both properties are marked unusable because either one could be the one to change.
        if (decimal.equals(thousandSep)) {
            err = "ThousandsSeparator and DecimalSeparator are identical";
            configuration.setReferenceUnusable(err);
            configuration.setPropertyUnusable("ThousandsSeparator",err);
            configuration.setPropertyUnusable(NAME_DECIMAL_POINT,err);
        }
    }

    /**
     * Validate the DecimalPlaces value
     * @param configuration configuration object
     * @param force if true then checks whether the DecimalPlaces value is missing
     */
    protected void validateDecimalPlaces(TBeanConfiguration configuration, boolean force) {
        // Zero or negative DecimalPlaces is an error; a non-integer or missing value is an error
        // only when force is true.
        String err = null;
        final Object o = configuration.getPropertyValue(NAME_DECIMAL_PLACES);
        if (o instanceof Integer) {
            final int val = (Integer)o;
            if (val < 1) {
                err = "DecimalPlaces value must be positive";
            }
        } else {
            if (force) {
                err = "DecimalPlaces value must be specified";
            }
        }
        if (err != null) {
            configuration.setReferenceUnusable(err);
            configuration.setPropertyUnusable(NAME_DECIMAL_PLACES,err);
        }
    }

    @Override
    public PropertyDefinitionSet getDynamicPropertyDefinitions(ConfigObject owner,TBeanConfiguration config) {
        final PropertyDefinitionSet pds = config.makeClonedDefinitionSet();
        Normalizer.updateDynamicPropertyDefinitions(config,pds);
        return (pds);
    }

    public void validateConfiguration(ConfigObject owner, TBeanConfiguration configuration) {
        final String thousands = Normalizer.validateConfiguration(owner,configuration);
        validateDecimalString(configuration, thousands);
        validateDecimalPlaces(configuration,false);
    }

    /**
     * Sets decimal place and fixed decimal values.<br>
     * If the DecimalPlaces property has an integer value and the FixedDecimal property has a boolean value, the specified values are used; otherwise the default values are used.<br>
     * Decimal place constraint logic.
     * @param properties properties from Import Format
     */
    protected void setDecimalPlaces(Map properties) {
        // FixedDecimal is read only when DecimalPlaces is an integer, so FixedDecimal without
        // DecimalPlaces leaves the point floating.
        Object o = properties.get(NAME_DECIMAL_PLACES);
        if ((o != null) && (o instanceof Integer)) {
            _decimalPlaces = (Integer) o;
            o = properties.get(NAME_FIXED_DECIMAL);
            if ((o != null) && (o instanceof Boolean)) {
                _isFixedDecimal = (Boolean)o;
            }
        }
        // A checker is always installed, even when DecimalPlaces is undefined; validate skips it
        // while places are not positive.
        if (_isFixedDecimal) {
            _decimalPlaceChecker = new FixedDecimalChecker();
        } else {
            _decimalPlaceChecker = new MaximumDecimalChecker();
        }
    }

    /**
     * Keeps the current fixed-decimal setting and only rebuilds the checker for the new count.
     */
    protected void setDecimalPlaces(int places) {
        _decimalPlaces = places;
        if (_isFixedDecimal) {
            _decimalPlaceChecker = new FixedDecimalChecker();
        } else {
            _decimalPlaceChecker = new MaximumDecimalChecker();
        }
    }

    public void setProperties(ConfigObject owner, Map properties, TBeanConfiguration configuration) {
        // The Normalizer must exist before any parse or format call, as both use its sign and
        // separator rules.
        _norm = new Normalizer(properties);
        // set the decimal point for the data format, and whether it is the standard decimal point.  The decimal point is not allowed to be the thousand separator.
        // Note that Normalizer has already performed its own checks.
        _decimalPointRepresentation = StringUtils.interpEscapes((String) properties.get(NAME_DECIMAL_POINT));
        // When the separator is ".", parsing needs no replacement and a stray "." is not rejected.
        _hasStandardDecimalPoint = STANDARD_DECIMAL_POINT.equals(_decimalPointRepresentation);
        setDecimalPlaces(properties);
        OptionPropertyValue tmp = (OptionPropertyValue)properties.get(NAME_INTEGER_ONLY);
        if (tmp == null) {
            _atLeastOneDecimalPlace = false;
            _decimalPointAlwaysPresent = false;
        } else {
            // IntegerOnly is an option string: longer than two characters forces one decimal
            // place, and one containing "." forces the point.
            _atLeastOneDecimalPlace = tmp.value.length() > 2;
            _decimalPointAlwaysPresent = tmp.value.indexOf('.') > -1;
        }
        tmp = (OptionPropertyValue)properties.get(NAME_FRACTION_ONLY);
        // force digits in integer for exported numbers
        _atLeastOneInteger = (tmp != null) && (tmp.value.length() > 2);
        // Field width and facets are captured here for use by validate.
        _fieldWidth = FixedWidthAssistant.getLengthProperty(properties);
        _facetList = FacetUtils.getFacetListFromConfigObject(owner);
    }

    public void validate(SimpleNode node) throws ConverterConstraintException {
        final BigDecimal val = (BigDecimal) node.getObjectValue();
        // Sign is checked first so an unsigned format rejects negatives before place or width
        // checks.
        if (_norm.negativeUnsignedValue(val.signum())) {
            throw new ConverterConstraintException("Property Sign","Negative value for Unsigned Decimal");
        }
        // Places of -1 (undefined) or 0 skip the decimal place check entirely.
        if (_decimalPlaces > 0) {
            _decimalPlaceChecker.checkDecimalPlaces(node,val);
        }
        FixedWidthAssistant.validateMaxLength("Decimal",node,_fieldWidth);
        FacetUtils.validateAgainstFacets(node,_facetList);
    }

    /**
     * @param tmp decimal number with this Converter's decimal point
     * @return index of decimal point in <code>tmp</code>, or -1
     */
    protected int normalizeDecimalPoint(StringBuilder tmp)
            throws BotConstructionException {
        final int decIdx;
        // An empty representation means no separator is searched for, so the index stays -1.
        if (_decimalPointRepresentation.length() > 0) {
            decIdx = tmp.indexOf(_decimalPointRepresentation);
        } else {
            decIdx = -1;
        }
        // With a custom point such as ",", a literal "." is illegal unless "." is the thousands
        // separator; "1.5" with point "," fails.
        if (! _hasStandardDecimalPoint) {
            // convert to the standard decimal point
            if (_norm._thousandSeparator != '.') {
                if (tmp.indexOf(STANDARD_DECIMAL_POINT) != -1) {
                    throw new BotConstructionException(ILLEGAL_DECIMAL_CHARS);
                }
            }
            if (decIdx != -1) {
                // Replacing the custom point with "." keeps the string valid for BigDecimal, e.g.
                // "1,5" becomes "1.5".
                tmp.replace(decIdx,decIdx + _decimalPointRepresentation.length(),STANDARD_DECIMAL_POINT);
            }
        }
        return (decIdx);
    }

    /**
     * Creates Decimal object from String.
     * @param value string representation of object
     * @return an object corresponding to the string representation.
     * @throws BotConstructionException Value could not be created from String representation.
     */
    public Object objectFromString(String value) throws BotConstructionException {
        final StringBuilder tmp = new StringBuilder(value);
        // Sign is normalised before the point is located, so the returned index refers to the
        // sign-stripped text.
        _norm.normalizeSign(tmp,ILLEGAL_DECIMAL_CHARS);

        final int decIdx = normalizeDecimalPoint(tmp);

        if (_norm._thousandSeparator != '\0') {
            // Separators are removed only left of the point, e.g. "1 234,5" becomes "1234.5";
            // without a point the whole string is scanned.
            _norm.removeSeparators(tmp,decIdx == -1? tmp.length() : decIdx);
        }
        final BigDecimal result;
        try {
            result = new BigDecimal(tmp.toString());
        } catch (NumberFormatException ignored) {
            throw new BotConstructionException(ILLEGAL_DECIMAL_CHARS);
        }
        return result;
    }

    public String stringFromObject(Object o) {
        // Only a fixed-decimal format pads to DecimalPlaces; otherwise trailing zeros are trimmed.
        return stringFromDecimal((BigDecimal) o,_isFixedDecimal?_decimalPlaces:UNDEFINED_DECIMAL_PLACES);
    }

    public String stringFromDecimal(BigDecimal val,int requestedDecimalPlaces) {
        final boolean isNegative = val.signum() == -1;
        final int scale = val.scale();
        final int targetDecimalPlaces;
        if (requestedDecimalPlaces == UNDEFINED_DECIMAL_PLACES) {
            // ignore trailing zeros
            targetDecimalPlaces = _atLeastOneDecimalPlace ? 1 : 0;
        } else {
            targetDecimalPlaces = requestedDecimalPlaces;
        }
        // Formatting works on the unsigned digits; the sign is added back last by the Normalizer.
        final StringBuilder sb = new StringBuilder(val.toPlainString());
        if (isNegative) {
            sb.deleteCharAt(0);
        }
        // A value with no fraction, such as 12, gains a point when places are requested or the
        // point is forced: "12.".
        if ((scale <= 0) && ((requestedDecimalPlaces > 0) || _decimalPointAlwaysPresent)) {
            sb.append('.');
        }

        // Padding example: 1.5 with 3 places gives "1.500".
        if ((targetDecimalPlaces > 0) && (targetDecimalPlaces > scale)) {
            int trailZeros = targetDecimalPlaces - Math.max(scale, 0);
            for (; trailZeros > 0; trailZeros--) {
                sb.append('0');
            }
        } else if (scale > targetDecimalPlaces) {
            // Trimming example: 1.500 with target 0 gives "1.5"; 2.00 with target 0 gives "2" once
            // the bare point is dropped.
            int i = sb.length();
            int fractionDigs = scale;
            // find last non-zero char
            for (; (fractionDigs > targetDecimalPlaces) && (sb.charAt(i - 1) == '0'); i--, fractionDigs--) {
            }
            // True only if every fraction digit was removed, leaving the point last.
            if ((i == sb.length() - scale) && !_decimalPointAlwaysPresent) {
                // remove trailing decimal point
                i--;
            }
            sb.setLength(i);
        }

        // Unless FractionOnly forces an integer digit, 0.5 is written ".5"; zero itself keeps its
        // "0".
        if (!_atLeastOneInteger && (val.signum() != 0) && (sb.indexOf("0.") == 0)) {
            sb.deleteCharAt(0); // remove leading zero
        }
        final int decIdx = sb.indexOf(STANDARD_DECIMAL_POINT);
        if (decIdx != -1) {
            // The point is swapped for the format's representation before separators are added,
            // with decIdx limiting grouping to the integer part.
            sb.replace(decIdx,decIdx + STANDARD_DECIMAL_POINT.length(),_decimalPointRepresentation);
        }
        if (_norm._thousandSeparator != '\0') {
            // Separators are added only where the format defines a thousands separator.
            _norm.restoreSeparators(sb,decIdx == -1? sb.length() : decIdx,isNegative);
        }
        _norm.restoreSign(sb,isNegative);
        return sb.toString();
    }

    public int getDecimalPlaces() {
        return _decimalPlaces;
    }

    public boolean negativeUnsignedValue(int sign) {
        return _norm.negativeUnsignedValue(sign);
    }

    public Collection<ConstrainingFacet> getConstrainingFacetsForProperty(FormatSpecifications fs, Property p) {
        if (p == null) {
            return null;
        }
        // DecimalPlaces maps to an XML Schema fractionDigits facet; a null value gives no facet.
        if (p.getName().getLocalName().equals(NAME_DECIMAL_PLACES)) {
            Integer places = (Integer)p.getValue();
            if (places != null) {
                final IntFacetImpl f = new IntFacetImpl(places.intValue());
                f.setFacetName("fractionDigits");
                return Collections.singletonList((ConstrainingFacet)f);
            } else {
                return null;
            }
        } else {
            return FacetUtils.getConstrainingFacetsForProperty(p);
        }
    }

    private static interface DecimalPlaceChecker {
        void checkDecimalPlaces(SimpleNode node, BigDecimal val) throws ConverterConstraintException;
    }

    private class FixedDecimalChecker implements DecimalPlaceChecker {
        public void checkDecimalPlaces(SimpleNode node, BigDecimal val) throws ConverterConstraintException {
            // The raw string is checked rather than the BigDecimal, so the count covers digits as
            // written, including trailing zeros.
            final StringBuilder buf = new StringBuilder(node.getStringValue());

            try {
                _norm.normalizeSign(buf,"Unexpected error normalizing sign");
            } catch (BotConstructionException e) {
                throw new ConverterConstraintException(e);
            }
            final int idx = buf.indexOf(_decimalPointRepresentation);
            // A fixed-decimal value must always contain the point, even if its fraction is zero.
            if (idx < 0) {
                throw new ConverterConstraintException("Decimal Point","Missing decimal-point in fixed decimal");

            }
            // Counts everything after the point, e.g. "12,340" with point "," gives 3.
            final int checkDecimals = buf.length() - idx - 1;
            if (checkDecimals != _decimalPlaces) {
                throw new ConverterConstraintException(NAME_DECIMAL_PLACES, "Fixed decimal requires " + _decimalPlaces +" decimal places - found " + checkDecimals);
            }
        }
    }

    private class MaximumDecimalChecker implements DecimalPlaceChecker {
        public void checkDecimalPlaces(SimpleNode node, BigDecimal val) throws ConverterConstraintException {
            // Trailing zeros do not count against the maximum: 1.2300 passes a limit of 2 because
            // it strips to 1.23.
            if (val.scale() <= _decimalPlaces) {
                return;
            }
            // strip away trailing zeros and see!!
            BigDecimal tmp = val.stripTrailingZeros();
            if (tmp.scale() > _decimalPlaces) {
                throw new ConverterConstraintException(NAME_DECIMAL_PLACES, "Too many decimal places used (limit = " + _decimalPlaces +") - found " + tmp.scale());
            }
        }

    }
}
