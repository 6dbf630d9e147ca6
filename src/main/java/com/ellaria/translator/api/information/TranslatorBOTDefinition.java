package com.ellaria.translator.api.information;

import com.ellaria.translator.api.util.SimpleMessageType;
import com.zenvavio.transformer.dad.BusinessObjectType;

public class TranslatorBOTDefinition extends TranslatorDefinition<BusinessObjectType> {
    public TranslatorBOTDefinition(final BusinessObjectType type) {
        // A business object type has no description here, so getDescription always returns null.
        super(type, BusinessObjectType::getName, type1 -> null);
    }

    @Override
    public String getPathInProject() {
        // Business object types are not read from a project file, so there is no path to report.
        return null;
    }

    /**
     * Returns the SimpleMessageType based on the name.
     *
     * @return The type of the BOT, as SimpleMessageType.
     */
    public SimpleMessageType getType() {
        // The BOT name is the lookup key for SimpleMessageType.
        return SimpleMessageType.get(getName());
    }
}
