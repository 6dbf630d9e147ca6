/*
 * Helpers for the "Rendering" enum metaproperty, which controls how a property appears in an
 * action or condition summary. getDefinition builds the optional definition bound to Behaviour.
 * makeRenderingMetaProp builds a value for it, and isSuppressed and isRenderedFirst read it back
 * from a definition.
 */
package com.zenvavio.transformer.tbeans.propertyeditors;

import com.zenvavio.transformer.dad.Property;
import com.zenvavio.transformer.dad.PropertyDefinition;
import com.zenvavio.transformer.tbeans.propertytypes.EnumPropertyValue;

/**
 * Metaproperty that determines how a property is combined into the summary of an action or condition.
 */
public class PropertyRendering {
    public static final String METAPROPERTY_NAME = "Rendering";
    public static final String METAPROPERTY_TYPE = "enum";

    private PropertyRendering() {
        // Non instantiable
    }

    public static enum Behaviour {
        NORMAL,
        SUPPRESSED,
        BEFORE_TBEAN_NAME
    }

    public static boolean isSuppressed(PropertyDefinition pdef) {
        return checkBehaviour(pdef, Behaviour.SUPPRESSED);
    }

    public static boolean isRenderedFirst(PropertyDefinition pdef) {
        return checkBehaviour(pdef, Behaviour.BEFORE_TBEAN_NAME);
    }

    /**
     * Compares by identity against the stored enum value. A definition without the metaproperty
     * returns false for every behaviour, so it acts like NORMAL.
     */
    private static boolean checkBehaviour(PropertyDefinition pdef, Enum behave) {
        Property meta = pdef.getMetaProperty(METAPROPERTY_NAME);
        return meta != null && ((EnumPropertyValue) meta.getValue()).getEnumValue() == behave;
    }

    public static PropertyDefinition getDefinition() {
        String description = "This metaproperty affects the way in which the property is combined into a summary of the action or condition";
        PropertyDefinition pd = PropertyDefinition.createOptionalDefinition(PropertyRendering.METAPROPERTY_NAME,
                PropertyRendering.METAPROPERTY_TYPE, description);
        // The EnumType metaproperty names Behaviour as the enum class for this definition's
        // values.
        Property p = Property.createJavaClassValue("EnumType", Behaviour.class);
        pd.addMetaProperty(p, null);
        return pd;
    }

    public static Property makeRenderingMetaProp(Enum rend) {
        // The value is stored as the constant's name, for example "SUPPRESSED", and tied to
        // Behaviour through setEnumClass.
        EnumPropertyValue epv = new EnumPropertyValue(rend.toString());
        epv.setEnumClass(Behaviour.class);
        return Property.createEnumValue(PropertyRendering.METAPROPERTY_NAME, epv);
    }
}
