/*
 * Wraps a named component definition so its name and description are read through the
 * ComponentDefinition accessors of the shared definition base.
 */
package com.ellaria.translator.api.information;

import com.zenvavio.transformer.dad.ComponentDefinition;
import com.zenvavio.transformer.dad.NamedComponentDefinition;

public class TranslatorComponentDefinition extends TranslatorDefinition<NamedComponentDefinition> {
    public TranslatorComponentDefinition(final NamedComponentDefinition componentDefinition) {
        super(componentDefinition, ComponentDefinition::getName, ComponentDefinition::getDescription);
    }
}
