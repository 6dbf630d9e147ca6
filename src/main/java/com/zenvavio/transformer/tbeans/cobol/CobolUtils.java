/*
 * Static helpers that turn a COBOL node's PIC, USAGE, SIGN and JUSTIFIED properties into a LegStar
 * XsdDataItem, and then into fixed property definitions: decimal places, sign position, numeric
 * range facets and the encoded zero used for absent values. makeLegstarDataItem feeds makeBinding,
 * whose binding supplies the bytes for the absent-value helpers, while the XsdDataItem drives the
 * numeric and facet definitions. Validators mark a TBeanConfiguration reference unusable when the
 * owning node's children, compositor or occurrence do not fit. Definitions are added with
 * addOrReplacePropertyDefinition, so calling a helper again replaces entries of the same name
 * rather than duplicating them.
 */
package com.zenvavio.transformer.tbeans.cobol;

import com.legstar.coxb.convert.CobolConversionException;
import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.ComplexContentInterface;
import com.zenvavio.transformer.dad.ComponentDefinition;
import com.zenvavio.transformer.dad.DadNode;
import com.zenvavio.transformer.dad.FormatSpecifications;
import com.zenvavio.transformer.dad.ParserInfo;
import com.zenvavio.transformer.dad.Property;
import com.zenvavio.transformer.dad.PropertyDefinition;
import com.zenvavio.transformer.dad.PropertyDefinitionSet;
import com.zenvavio.transformer.dad.PropertyValueSet;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.dad.simpletypes.Compositor;
import com.zenvavio.transformer.mom.MessageContentFactory;
import com.zenvavio.transformer.mom.WritableMessageContent;
import com.zenvavio.transformer.mom.WriteMessageContentException;
import com.zenvavio.transformer.tbeans.Parser;
import com.zenvavio.transformer.tbeans.cobol.bindings.BindingFactory;
import com.zenvavio.transformer.tbeans.cobol.bindings.MainframeBytesToJavaObjectBinding;
import com.zenvavio.transformer.tbeans.cobol.legstar.model.Cob2XsdModel;
import com.zenvavio.transformer.tbeans.cobol.legstar.model.CobolDataItem;
import com.zenvavio.transformer.tbeans.cobol.legstar.model.CobolType;
import com.zenvavio.transformer.tbeans.cobol.legstar.model.CobolUsage;
import com.zenvavio.transformer.tbeans.cobol.legstar.model.DefaultCob2XsdModel;
import com.zenvavio.transformer.tbeans.cobol.legstar.model.XsdDataItem;
import com.zenvavio.transformer.tbeans.cobol.parsers.ElementaryItem;
import com.zenvavio.transformer.tbeans.cobol.parsers.KnowsMaxWidth;
import com.zenvavio.transformer.tbeans.converters.AbstractBase16Converter;
import com.zenvavio.transformer.tbeans.converters.Normalizer;
import com.zenvavio.transformer.tbeans.propertytypes.EnumPropertyValue;
import com.zenvavio.util.StringUtils;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public class CobolUtils {
    /**
     * Every member is static; throwing here stops even reflective instantiation.
     */
    private CobolUtils() {
        throw new IllegalStateException("non-instantiable");
    }

    /**
     * Keys of a node's property map; NAME_SIGN is also the key that CobolSign defines and reads
     * back.
     */
    public static final String NAME_PIC = "PIC";
    public static final String NAME_USAGE = "USAGE";
    public static final String NAME_SIGN = "SIGN";
    public static final String FLOATING_POINT_SIGN_VALUE="SIGNED";
    public static final String NAME_JUST = "JUSTIFIED";

    /**
     * Returns whatever BindingFactory yields for the derived item;
     * addAbsentNumericByteValueProperty treats a null binding as an error.
     */
    public static MainframeBytesToJavaObjectBinding makeBinding(PropertyValueSet pvs){
        XsdDataItem xItem = CobolUtils.makeLegstarDataItem(pvs);
        return BindingFactory.createBinding(xItem);
    }

    /**
     * Creates an instance of a XsdDataItem using the pic, usage etc from the infer PropertyValueSet
     * @param pvs An infer PropertyValueSet
     * @return a XsdDataItem describing the property value set
     */
    public static XsdDataItem makeLegstarDataItem(PropertyValueSet pvs){
        CobolDataItem item = new CobolDataItem("UNKNOWN");
        Map properties = pvs.dgetPropertiesMap();
        item.setPicture((String) properties.get(NAME_PIC));
        EnumPropertyValue epv = (EnumPropertyValue) properties.get(NAME_USAGE);
        // Usage stays unset when the USAGE entry is absent or holds no enum value. The enum value
        // must be a UsageKeyword, whose getUsage maps the COBOL keyword to LegStar's usage
        // constant.
        if (epv != null && epv.getEnumValue() != null){
            UsageKeyword keyword = (UsageKeyword) epv.getEnumValue();
            item.setUsage(keyword.getUsage());
        }
        final CobolSign sign = CobolSign.fromPropertiesMap(properties);
        // With no readable SIGN option, the item's sign flags keep their defaults.
        if (sign != null){
            item.setSign(sign.isSigned());
            item.setSignSeparate(sign.isSignSeparate());
            item.setSignLeading(sign.isSignLeading());
        }
        item.setJustifiedRight(ElementaryItem.specifiesCobolJustifiedRight(properties));
        try {
            // Conversion uses the shared COB_2_XSD_MODEL. A CobolConversionException is rethrown
            // as an unchecked IllegalStateException, so callers need no throws clause.
            XsdDataItem xsdDi = new XsdDataItem(item,COB_2_XSD_MODEL,null);
            return xsdDi;
        } catch (CobolConversionException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Whether PIC is applicable.
     * @param item XSD Data Item
     * @return true if COBOL Picture is applicable to this instance
     */
    public static boolean isPicApplicable(XsdDataItem item) {
        // Floating point usages (COMP-1, COMP-2) carry no PICTURE clause; every other usage,
        // including a null one, reports true.
        if (item.getUsage() == CobolUsage.Usage.SINGLEFLOAT || item.getUsage() == CobolUsage.Usage.DOUBLEFLOAT)
            return false;
        return true;
    }


    /** Whether this type is associated with either JUSTIFIED or JUSTIFIED RIGHT */
    public static boolean supportsCobolJustification (CobolType type) {
        switch (type) {
            case NATIONAL_ITEM:
            case ALPHANUMERIC_ITEM:
            case ALPHABETIC_ITEM:
                return true;
        }
        return false;
    }

    /**
     * Is justification implied
     * @param type the COBOL type
     * @return true if justification (right) is implied (Note false if COBOL Justified Right is specified)
     * @throws IllegalArgumentException if type can be associated with JUSTIFIED.
     */
    public static boolean impliesTransformerRightJustification (CobolType type) {
        // Callers may pass only types without a JUSTIFIED clause. For those types, everything
        // except alphanumeric-edited is right-justified by default; for example, a zoned decimal
        // gives true.
        if (CobolUtils.supportsCobolJustification(type)){
            throw new IllegalArgumentException(type + " has an explicit COBOL 'JUSTIFIED' clause");
        }
        switch (type) {
            case ALPHANUMERIC_EDITED_ITEM:
                return false;
            default:
                return true;
        }
    }

    public static void addNumericPropertyDefinitions(final PropertyDefinitionSet pds, final XsdDataItem xdi, String botName){
        // ZONED_DECIMAL_ITEM has no break. It adds the fixed ZeroPad definition and then falls
        // through to the shared sign and facet definitions. Other numeric types skip ZeroPad, and
        // non-numeric types add nothing.
        switch (xdi.getCobolType()) {
            case ZONED_DECIMAL_ITEM:
                PropertyDefinition pd = PropertyDefinition.createFixedPropertyDefinition("ZeroPad","boolean","true");
                pds.addOrReplacePropertyDefinition(pd,null);
            case BINARY_ITEM:
            case NATIVE_BINARY_ITEM:
            case PACKED_DECIMAL_ITEM:
            case SINGLE_FLOAT_ITEM:
            case DOUBLE_FLOAT_ITEM:
                addZonedNumericPropertyDefinitions(pds, xdi);
                addNumericFacetPropertyDefinitions(pds, xdi, botName);
                break;
        }
    }

    /**
     * Shared conversion model for every XsdDataItem built in makeLegstarDataItem. As a static
     * final field it is initialized when the class loads, before any static method can run.
     */
    private static final Cob2XsdModel COB_2_XSD_MODEL = new DefaultCob2XsdModel();


    /**
     * Derives the range bounds as decimal strings. A missing usage is treated as NATIONAL, so it
     * takes the PIC-digits default branch.
     */
    public static void addNumericFacetPropertyDefinitions(PropertyDefinitionSet pds, XsdDataItem xdi, String botName){
        String minValue,
                maxValue;
        final boolean isSigned = xdi.isSigned();
        final CobolUsage.Usage usage = Optional.ofNullable(xdi.getUsage()).orElse(CobolUsage.Usage.NATIONAL);
        switch (usage) {
            case NATIVEBINARY :
                final int totalDigits = xdi.getTotalDigits();
                maxValue = "0";
                minValue = "0";
                // Native binary bounds follow the storage size chosen by digit count: 1-4 digits
                // is a halfword, 5-9 a fullword and 10-18 a doubleword. Bounds are exclusive, so
                // signed 1-4 digits gives (-32769, 32768), which allows -32768..32767. Zero digits
                // or more than 18 digits leave both bounds at "0".
                if (totalDigits >= 1 && totalDigits <=4){
                    maxValue = isSigned ? "32768" : "65536";
                    minValue = isSigned ? "-32769" : "0";
                }
                else if (totalDigits >= 5 && totalDigits <=9){
                    maxValue = isSigned ? "2147483648" : "4294967296";
                    minValue = isSigned ? "-2147483649" : "0";
                }
                else if (totalDigits >= 10 && totalDigits <=18){
                    maxValue = isSigned ? "9223372036854775808" : "18446744073709551616";
                    minValue = isSigned ? "-9223372036854775809" : "0";
                }
                final int picFracDigits = xdi.getFractionDigits();
                // Fraction digits move the decimal point left within the bound strings. With 2
                // fraction digits, "32768" becomes "327.68" and "-32769" becomes "-327.69". An
                // unsigned minimum stays "0".
                if (picFracDigits > 0) {
                    int totalLengthOfMaxExclusive = maxValue.length();
                    int integerLength = totalLengthOfMaxExclusive - picFracDigits;
                    StringBuilder sb = new StringBuilder();
                    sb.append(maxValue.substring(0, integerLength)).append(".");
                    sb.append(maxValue.substring(integerLength, totalLengthOfMaxExclusive));
                    maxValue = sb.toString();

                    if (isSigned) {
                        int totalLengthOfMinExclusive = minValue.length();
                        integerLength = totalLengthOfMinExclusive - picFracDigits;
                        sb = new StringBuilder();
                        sb.append(minValue.substring(0, integerLength)).append(".");
                        sb.append(minValue.substring(integerLength, totalLengthOfMinExclusive));
                        minValue = sb.toString();
                    }
                }
                break;
            case SINGLEFLOAT:
                // Float ranges are symmetric around zero and use the Java MAX_VALUE text, e.g.
                // 3.4028235E38 for single precision.
                maxValue = Float.toString(Float.MAX_VALUE);
                minValue = "-" + maxValue;
                break;
            case DOUBLEFLOAT:
                maxValue = Double.toString(Double.MAX_VALUE);
                minValue = "-" + maxValue;
                break;
            default :
                // Decimal-digit usages also get fixed totalDigits and fractionDigits facets. The
                // bound is a 1 followed by one zero per integer digit, so 5 total and 2 fraction
                // digits gives an exclusive max of 1000 and, if signed, an exclusive min of -1000.
                PropertyDefinition pd = PropertyDefinition.createFixedPropertyDefinition("totalDigits", "intFacet", "" + xdi.getTotalDigits());
                pds.addOrReplacePropertyDefinition(pd, null);
                pd = PropertyDefinition.createFixedPropertyDefinition("fractionDigits", "intFacet", "" + xdi.getFractionDigits());
                pds.addOrReplacePropertyDefinition(pd, null);
                int digits = xdi.getTotalDigits() - xdi.getFractionDigits();
                maxValue = '1' + StringUtils.replicate("0", digits);
                minValue = isSigned ? "-" + maxValue : "0";
        }

        PropertyDefinition pd;

        // Each bound carries a BOT meta property holding the caller's botName.
        pd = PropertyDefinition.createFixedPropertyDefinition("maxExclusive", "comparableFacet", maxValue);
        pd.addMetaProperty(Property.createStringValue("BOT", botName), null);
        pds.addOrReplacePropertyDefinition(pd, null);
        if (xdi.isSigned()) { //remove the inclusive min and add an exclusive min
            // Removing the opposite lower-bound facet first leaves exactly one minimum, so a node
            // whose signedness changed does not keep a stale bound.
            pds.removePropertyDefinitionByName("minInclusive", null);
            pd = PropertyDefinition.createFixedPropertyDefinition("minExclusive", "comparableFacet", minValue);
            pd.addMetaProperty(Property.createStringValue("BOT", botName), null);
            pds.addOrReplacePropertyDefinition(pd, null);
        } else {
            // add an inclusive min and remove an exclusive min
            pds.removePropertyDefinitionByName("minExclusive", null);
            pd = PropertyDefinition.createFixedPropertyDefinition("minInclusive", "comparableFacet", minValue);
            pd.addMetaProperty(Property.createStringValue("BOT", botName), null);
            pds.addOrReplacePropertyDefinition(pd, null);
        }
    }

    /**
     * Sets fixed normalizer properties from the item. Decimal places come from the PIC fraction
     * digits and the sign position from the sign flags; isSignSeparate plays no part, so a
     * separate sign maps like an embedded one.
     */
    public static void addZonedNumericPropertyDefinitions(PropertyDefinitionSet pds, XsdDataItem xdi){
        PropertyDefinition pd;
        pd = PropertyDefinition.createFixedPropertyDefinition("DecimalPlaces", "integer","" + xdi.getFractionDigits());
        pds.addOrReplacePropertyDefinition(pd, null);

        Normalizer.SignPosition signPosition =
                xdi.isSigned() ?
                        xdi.isSignLeading() ? Normalizer.SignPosition.LEADING : Normalizer.SignPosition.TRAILING
                        :
                        Normalizer.SignPosition.UNSIGNED;

        pd = PropertyDefinition.createFixedPropertyDefinition("SignPosition", "option", signPosition.toString());
        pds.addOrReplacePropertyDefinition(pd,null);
        // Only signed items get sign strings. For an unsigned item, any NegativeSign or
        // PositiveSign definition already in the set is left in place.
        if (xdi.isSigned()) {
            pd = PropertyDefinition.createFixedPropertyDefinition("NegativeSign", "string", "-");
            pds.addOrReplacePropertyDefinition(pd, null);
            pd = PropertyDefinition.createFixedPropertyDefinition("PositiveSign", "string", "+");
            pds.addOrReplacePropertyDefinition(pd, null);
        }
    }

    /**
     * Format-side counterpart of addParseAbsentNumericByteValueProperty; both store the same
     * encoded zero, under different property names.
     */
    public static void addAbsentNumericByteValueProperty(final PropertyDefinitionSet pds, final XsdDataItem xdi, final PropertyValueSet pvs){
        addAbsentNumericByteValueProperty(pds,xdi,pvs, "FormatAbsentBytes");
    }

    /**
     * Adds the base16 encoded bytes of a zero value to use when parsing an absent numeric.
     *
     * @param pds the current property definition set
     * @param xdi an XsdDataItem describing this node
     * @param pvs a property value set describing this node
     */
    public static void addParseAbsentNumericByteValueProperty(final PropertyDefinitionSet pds, final XsdDataItem xdi, final PropertyValueSet pvs){
        addAbsentNumericByteValueProperty(pds,xdi,pvs, "ParseAbsentBytes");
    }

    public static void addAbsentNumericByteValueProperty(final PropertyDefinitionSet pds, final XsdDataItem xdi, final PropertyValueSet pvs,
                                               String propertyName){
        // The binding is rebuilt from pvs, not from xdi; xdi only chooses the Java type of the
        // zero.
        final MainframeBytesToJavaObjectBinding binding = makeBinding(pvs);
        if (binding == null)
            throw new IllegalStateException("The property value set cannot be bound to java object");
        byte[] bytes;
        // An integer PIC encodes BigInteger.ZERO and a PIC with fraction digits encodes
        // BigDecimal.ZERO, so the binding gets a value of matching scale. The resulting bytes are
        // stored as base16 text.
        if (xdi.getFractionDigits() == 0)
            bytes=binding.toBytes(BigInteger.ZERO);
        else
            bytes=binding.toBytes(BigDecimal.ZERO);
        final String s = AbstractBase16Converter.encodeBase16(bytes);
        final PropertyDefinition pd = PropertyDefinition.createFixedPropertyDefinition(propertyName,"string",s);
        pds.addOrReplacePropertyDefinition(pd,null);
    }

    public static void addAbsentNumericStringValueProperty(final PropertyDefinitionSet pds, final XsdDataItem xdi){
        // Builds a zero of the item's minimum storage length, with '+' in the sign position. Four
        // characters, signed trailing, gives "000+"; unsigned gives "0000".
        final char[] chars = new char[xdi.getMinStorageLength()];
        Arrays.fill(chars,'0');
        if (xdi.isSigned()){
            if (xdi.isSignLeading())
                chars[0]='+';
            else
                chars[chars.length-1]='+';
        }
        final String s = new String(chars);
        final PropertyDefinition pd = PropertyDefinition.createFixedPropertyDefinition("FormatAbsentString","string",s);
        pds.addOrReplacePropertyDefinition(pd,null);
    }

    public static void addAbsentValueProperty(PropertyDefinitionSet pds, char absentChar){
        PropertyDefinition pd = PropertyDefinition.createFixedPropertyDefinition("AbsentValue","string", "" + absentChar);
        pds.addOrReplacePropertyDefinition(pd,null);
    }

    /**
     * Drops leading NUL and space padding from a zoned value. "  012" returns "012" because zeros
     * are kept. An empty or all-padding string returns "0", and an unpadded string is returned as
     * the same instance.
     */
    public static String stripLeadingFromZonedDecimalString(String s) {
        int len = s.length();
        int idx;
        for (idx = 0 ; idx < len ; idx++){
            char c = s.charAt(idx);
            if (c == '\0' || c == ' ')
                continue;
            break;
        }
        if (idx == len)
            return "0";
        if (idx == 0)
            return s;
        return s.substring(idx);
    }

    /**
     * Numeric handling categories, chosen per item by getNumericCobolType.
     */
    public enum NUMERIC_COBOL_TYPE {
        ZONED,
        FACET_NUMERIC,
        GENERIC
    }

    public static NUMERIC_COBOL_TYPE getNumericCobolType(final ConfigObject owner, final XsdDataItem xdi) {
        final CobolType ct = xdi.getCobolType();
        if (ct != null) {
            // Zoned decimals count as ZONED only when the owner's message description has no
            // binary regions. Otherwise they fall through to FACET_NUMERIC like binary, packed and
            // float items. A null or non-numeric type is GENERIC.
            switch (ct) {
                case ZONED_DECIMAL_ITEM:
                    if (!MessageContentFactory.mdgHasBinaryRegions(owner))
                        return NUMERIC_COBOL_TYPE.ZONED;
                case BINARY_ITEM:
                case PACKED_DECIMAL_ITEM:
                case SINGLE_FLOAT_ITEM:
                case DOUBLE_FLOAT_ITEM:
                case NATIVE_BINARY_ITEM:
                    return NUMERIC_COBOL_TYPE.FACET_NUMERIC;
            }
        }
        return NUMERIC_COBOL_TYPE.GENERIC;
    }

    /**
     * Marks the reference unusable if a child's parser does not know its maximum width.
     *
     * @param owner         the ConfigObject being checked
     * @param configuration the configuration to add the unusable reason to
     */
    public static void validateChildrenKnowWidth(final ConfigObject owner, final TBeanConfiguration configuration) {
        // Only direct children in the runtime tree are checked, and children without format
        // specifications are skipped. The first incompatible child stops the scan, so only one
        // reason is recorded.
        DadNode me = ComponentDefinition.getDadNode(owner);
        if (me != null) {
            ComplexContentInterface cci = me.dgetComplexContent(DadNode.RUNTIME_TREE);
            if (cci != null) {
                for (int x = 0; x < cci.dgetChildCount(); x++) {
                    DadNode d = cci.dgetChild(x);
                    FormatSpecifications fs = d.dgetFormatSpecifications();
                    if (fs != null) {
                        String failName = isIncompatibleParser(fs);
                        if (failName != null) {
                            configuration.setReferenceUnusable("Parser: " + configuration.getReference().getLocalName()
                                    + " Incompatible with " + failName + " on node: " + d.getName());
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns null when the child's parser implements KnowsMaxWidth. Otherwise it returns a name
     * for the message: "No Parser" when no parser info exists, else the parser's name.
     */
    private  static String isIncompatibleParser(FormatSpecifications fs) {
        ParserInfo info = fs.dgetParserInfo();
        if (info == null)
            return "No Parser";
        Parser p = (Parser) info.dgetInstance();
        if (p instanceof KnowsMaxWidth)
            return null;
        return info.getName().toString();
    }

    /**
     * Marks the reference unusable unless the owner uses the required compositor.
     *
     * @param owner         the ConfigObject being checked
     * @param configuration the configuration to add the unusable reason to
     * @param compositorType the Compositor that must be used
     */
    public static void validateCompositor(final ConfigObject owner, final TBeanConfiguration configuration, final int compositorType) {
        DadNode dn = ComponentDefinition.getDadNode(owner);
        if (dn!=null) {
            ComplexContentInterface cci = dn.dgetComplexContent(DadNode.DEFINITION_TREE);
            // A node without complex content in the definition tree also fails, since it has no
            // compositor to compare.
            if (cci == null || cci.dgetCompositor().asInt() != compositorType) {
                String compositorString = Compositor.stringForType(compositorType);
                configuration.setReferenceUnusable("Can only be used on a " + compositorString);
            }

        }
    }

    /**
     * Marks the reference unusable if the owner is a non-root node with unbounded max occurs.
     *
     * @param owner         the ConfigObject being checked
     * @param configuration the configuration to add the unusable reason to
     */
    public static void validateNotUnbounded(final ConfigObject owner, final TBeanConfiguration configuration) {
        DadNode dn = ComponentDefinition.getDadNode(owner);
        // A root node, having no parent, may be unbounded; an owner without a DadNode is not
        // checked.
        if (dn!=null && dn.getParentDadNode() != null && dn.getMaxOccurs().isUnbounded()) {
            configuration.setReferenceUnusable("Cannot be used with MaxOccurs Unbounded");
        }
    }

    public static void padWithNulls(final WritableMessageContent wmc, final int shortfall) throws WriteMessageContentException {
        // A zero or negative shortfall writes nothing. New Java arrays are zero-filled, so
        // shortfall NUL bytes or NUL chars are appended, depending on whether the content accepts
        // bytes.
        if (shortfall >  0){
            if (wmc.supportsAppendBytes()){
                byte[] out = new byte[shortfall];
                wmc.append(out);
            }
            else {
                char[] out = new char[shortfall];
                wmc.append(out);
            }
        }
    }

    /**
     * Creates the common properties of a user-defined numeric node: sign position,
     * positive and negative signs and thousands separator.
     *
     * @param pds Property Definition Set
     * @param decimal if true then DecimalSeparator, DecimalPlaces and the exclusive max and min facets are included.
     */
    static void addNumericPropertyDefinitions(PropertyDefinitionSet pds, boolean decimal){
        // Unlike the XsdDataItem-driven helpers, these definitions are user-editable rather than
        // fixed: sign position offers all three positions, and the sign and separator strings are
        // optional.
        PropertyDefinition pd = PropertyDefinition.createDefinition("SignPosition", "option");
        List<String> l = new ArrayList<>();
        l.add(Normalizer.SignPosition.LEADING.toString());
        l.add(Normalizer.SignPosition.TRAILING.toString());
        l.add(Normalizer.SignPosition.UNSIGNED.toString());
        pd.addMetaProperty(Property.createOptionsList(l),null);
        pds.addOrReplacePropertyDefinition(pd,null);

        pd =  PropertyDefinition.createOptionalDefinition("PositiveSign",  "string", null, "Positive Sign");
        pds.addOrReplacePropertyDefinition(pd,null);

        pd =  PropertyDefinition.createOptionalDefinition("NegativeSign",  "string", null, "Negative Sign");
        pds.addOrReplacePropertyDefinition(pd,null);

        pd =  PropertyDefinition.createOptionalDefinition("ThousandsSeparator",  "string", null, "Thousands Separator");
        pds.addOrReplacePropertyDefinition(pd,null);

        if (decimal){
            // Decimal numbers also get a separator that defaults to '.', a decimal-places count
            // and optional exclusive bounds. For integers, existing definitions of these names are
            // left untouched.
            pd = PropertyDefinition.createDefinition("DecimalSeparator","string");
            Property p = Property.createLabel("Decimal Separator");
            pd.addMetaProperty(p,null);
            p = Property.createStringValue("DefaultValue","." );
            pd.addMetaProperty(p,null);
            pds.addOrReplacePropertyDefinition(pd,null);

            pd = PropertyDefinition.createDefinition("DecimalPlaces","integer");
            p = Property.createLabel("Decimal Places");
            pd.addMetaProperty(p,null);
            pds.addOrReplacePropertyDefinition(pd,null);

            pd = PropertyDefinition.createOptionalDefinition("maxExclusive", "comparableFacet", null, "Max Exclusive Value");
            pds.addOrReplacePropertyDefinition(pd,null);
            pd = PropertyDefinition.createOptionalDefinition("minExclusive", "comparableFacet", null, "Min Exclusive Value");
            pds.addOrReplacePropertyDefinition(pd,null);
        }


    }

    public static void addDecimalNumberPropertyDefinitions(final PropertyDefinitionSet pds){
            addNumericPropertyDefinitions(pds,true);
    }

    public static void addIntegerNumericPropertyDefinitions(final PropertyDefinitionSet pds){
        addNumericPropertyDefinitions(pds,false);
    }

    /**
     * FillChar is a default definition rather than a fixed one, so the single space can be changed
     * by the user.
     */
    public static void addFillCharacter(PropertyDefinitionSet pds) {
        PropertyDefinition pd = PropertyDefinition.createDefaultPropertyDefinition("FillChar","string", " ");
        pds.addOrReplacePropertyDefinition(pd,null);
    }

}
