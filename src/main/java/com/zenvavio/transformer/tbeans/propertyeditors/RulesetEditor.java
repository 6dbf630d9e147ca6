/*
 * Editor for validation ruleset properties. A name found in MomNodeException.SYSTEM_RULESETS stays
 * a plain String, and any other name becomes a ValidationRuleSetReference bound to the containing
 * object. addContextToValue checks only String values. With the Strict metaproperty on, every
 * String value is an error; with it off, only system names are allowed.
 */
package com.zenvavio.transformer.tbeans.propertyeditors;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.configfiles.GroupName;
import com.zenvavio.transformer.dad.Property;
import com.zenvavio.transformer.dad.PropertyDefinition;
import com.zenvavio.transformer.dad.smartreferences.ValidationRuleSetReference;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.util.NestedMap;

public class RulesetEditor implements SmartReferencePropertyEditor {
    public static final String STRICT = "Strict";
    /**
     * A nested key joined from the rule sets group and the validation rule sets group.
     */
    public static final String CFG_VALIDATION_RULES = NestedMap.joinKeys(GroupName.RULE_SETS.toString(),
            GroupName.VALIDATION_RULE_SETS.toString());

    /**
     * Holds only the Strict definition, which is non-optional with a default of false.
     */
    private static final PropertyDefinition[] METAPROPS = new PropertyDefinition[1];

    static {
        PropertyDefinition pd = PropertyDefinition.makeBooleanMetaPropertyDefinition(STRICT, false,
                "If strict is true, only list user defined Validation Rulesets");
        pd.setOptional(false, null);
        METAPROPS[0] = pd;
    }

    @Override
    public boolean isInstance(Object obj) {
        // Accepts any String, not only system ruleset names; the name check happens in
        // addContextToValue.
        return obj instanceof ValidationRuleSetReference || obj instanceof String;
    }

    /**
     * @see PropertyEditor#getErrorMessage(Object)
     */
    @Override
    public String getErrorMessage(Object value) {
        return null;
    }

    @Override
    public void addContextToValue(Property property, PropertyDefinition pDef, ConfigObject invocation, int configurationIndex) {
        Object o = property.getValue();
        if (o instanceof String) {
            String value = (String) o;
            Property metaprop = pDef.getMetaProperty(STRICT);
            boolean strict = metaprop != null && ((Boolean) metaprop.getValue()).booleanValue();
            // makeFromString yields a String only for system names, so with Strict off such values
            // pass. With Strict on, any String value is reported, so only references are accepted.
            if (strict || !isSystemRulesetName(value)) {
                property.setContextError("'" + value + "' is not one of the allowed values");
            }
        }
    }

    @Override
    public boolean valuesAreShareable() {
        return false;
    }

    @Override
    public PropertyDefinition[] getMetaPropertyDefinitions() {
        return METAPROPS;
    }

    @Override
    public Object makeFromString(String s, ConfigObject containingProperty) {
        if (isSystemRulesetName(s)) {
            return s;
        } else {
            return new ValidationRuleSetReference(containingProperty, s);
        }
    }

    /**
     * Linear search of SYSTEM_RULESETS with equals on each listed name, so a null value never
     * matches.
     */
    private boolean isSystemRulesetName(String value) {
        for (String listValue : MomNodeException.SYSTEM_RULESETS) {
            if (listValue.equals(value)) {
                return true;
            }
        }
        return false;
    }
}
