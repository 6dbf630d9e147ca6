/*
 * Turns pattern strings into PatternFacetImpl values. addContextToValue then sets each facet's
 * match mode from the sibling "MatchMode" option property of the invocation. The mode is "Java"
 * when that property is absent or the invocation is not a PropertyValueSet. Because the facet is
 * changed in place, values are not shared.
 */
package com.zenvavio.transformer.tbeans.propertyeditors;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.Property;
import com.zenvavio.transformer.dad.PropertyDefinition;
import com.zenvavio.transformer.dad.PropertyValueSet;
import com.zenvavio.transformer.tbeans.propertytypes.OptionPropertyValue;
import com.zenvavio.transformer.w3c.xmlschema.facets.PatternFacetImpl;

public class PatternFacetEditor extends AbstractSimplePropertyEditor {
    private static final String MATCH_MODE = "MatchMode";

    @Override
    public Object makeFromString(String valueString) throws Exception {
        return new PatternFacetImpl(valueString);
    }

    @Override
    public boolean isInstance(Object obj) {
        return obj instanceof PatternFacetImpl;
    }

    @Override
    public String getErrorMessage(Object value) {
        // Always throws UnsupportedOperationException, so this editor cannot be asked for an error
        // message.
        throw new UnsupportedOperationException();
    }

    @Override
    public void addContextToValue(Property property, PropertyDefinition pDef, ConfigObject invocation, int configurationIndex) {
        PatternFacetImpl pfi = (PatternFacetImpl) property.getValue();
        // The match mode comes from another property of the same invocation. When a set has no
        // MatchMode entry, the fallback is "Java", the same value used for invocations that are
        // not property sets.
        if (invocation instanceof PropertyValueSet) {
            PropertyValueSet pvs = (PropertyValueSet) invocation;
            OptionPropertyValue o = (OptionPropertyValue) pvs.dgetPropertiesMap().get(MATCH_MODE);
            pfi.setMatchMode(o == null ? "Java" : o.value);
        } else {
            pfi.setMatchMode("Java");
        }
    }

    /**
     * @see com.zenvavio.transformer.tbeans.propertyeditors.PropertyEditor#valuesAreShareable()
     */
    @Override
    public boolean valuesAreShareable() {
        // Returns false because addContextToValue changes the facet's match mode, so each
        // property needs its own instance.
        return false;
    }
}
