/*
 * Models the five COBOL sign placements for numeric items and converts between three forms of
 * them: three booleans, the SIGN property definitions offered on a node, and the option value
 * stored in a node's property map. The definitions built here list or pin constant names.
 * fromPropertiesMap parses the stored option back by name, so the two stay in step as long as the
 * option text equals a constant name.
 */
package com.zenvavio.transformer.tbeans.cobol;

import com.zenvavio.transformer.dad.Property;
import com.zenvavio.transformer.dad.PropertyDefinition;
import com.zenvavio.transformer.tbeans.cobol.legstar.model.XsdDataItem;
import com.zenvavio.transformer.tbeans.propertytypes.OptionPropertyValue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public enum CobolSign {
    UNSIGNED,
    LEADING,
    LEADING_SEPARATE,
    TRAILING,
    TRAILING_SEPARATE;

    public boolean isSigned(){
        return this != UNSIGNED;
    }

    public boolean isSignSeparate(){
        return this == LEADING_SEPARATE || this == TRAILING_SEPARATE;
    }

    public boolean isSignLeading(){
        return this == LEADING ||  this == LEADING_SEPARATE;
    }

    /**
     * Inverse of the three predicates. When isSigned is false the other two flags are ignored, so
     * (false, true, true) still gives UNSIGNED, while (true, false, true) gives LEADING.
     */
    public static CobolSign fromBooleans(boolean isSigned, boolean isSignSeparate, boolean isSignLeading){
        return isSigned ?
                isSignSeparate ?
                        isSignLeading ? LEADING_SEPARATE : TRAILING_SEPARATE
                        : isSignLeading ? LEADING
                        : TRAILING
                : UNSIGNED;
    }

    /**
     * Options are the four signed constants in declaration order; UNSIGNED is excluded because
     * only signed items get a selectable sign.
     */
    public static PropertyDefinition makeUserSelectableSignDefinition(){
        PropertyDefinition pd = PropertyDefinition.createDefinition(CobolUtils.NAME_SIGN, "option");
        List<String> l = new ArrayList<>();
        for (CobolSign type : values()) {
            if (type != UNSIGNED)
                l.add(type.toString());
        }
        pd.addMetaProperty(Property.createOptionsList(l), null);
        return pd;
    }

    public static PropertyDefinition makeFixedSignDefinition(CobolSign signType){
        PropertyDefinition fixedPropertyDefinition = PropertyDefinition.createFixedPropertyDefinition(CobolUtils.NAME_SIGN, "option", signType.toString());
        fixedPropertyDefinition.setShowEvenWhenFixed(true, null);
        return fixedPropertyDefinition;
    }

    /**
     * Use this method for dynamically created nodes based on XsdDataItems.
     * @param xdi The XsdDataItem
     * @return the created PropertyDefinition.
     */
    public static PropertyDefinition makeDynamicPropertyDefinition(XsdDataItem xdi){
        // Only signed zoned decimals let the user choose a placement. Signed binary, packed and
        // float items are pinned to LEADING, and any other COBOL type returns null, so callers
        // must cope with no definition.
        switch (xdi.getCobolType()) {
            case ZONED_DECIMAL_ITEM:
                return xdi.isSigned()? CobolSign.makeUserSelectableSignDefinition() : CobolSign.makeFixedSignDefinition(CobolSign.UNSIGNED);
            case BINARY_ITEM:
            case NATIVE_BINARY_ITEM:
            case PACKED_DECIMAL_ITEM:
            case SINGLE_FLOAT_ITEM:
            case DOUBLE_FLOAT_ITEM:
                return xdi.isSigned() ? CobolSign.makeFixedSignDefinition(CobolSign.LEADING) : CobolSign.makeFixedSignDefinition(CobolSign.UNSIGNED);
        }
        return null;
    }

    public static CobolSign fromPropertiesMap(Map propertiesMap){
        final OptionPropertyValue signOPV = (OptionPropertyValue) propertiesMap.get(CobolUtils.NAME_SIGN);
        // A missing SIGN entry and text matching no constant both yield null, which
        // makeLegstarDataItem treats as leaving the item's sign flags untouched.
        if (signOPV == null) return null;
        try {
            return CobolSign.valueOf(signOPV.toString());
        } catch (IllegalArgumentException ignored) {
        }
        return null;
    }
}
