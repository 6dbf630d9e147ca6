/*
 * Wraps a named component type, reading its name and description through the ComponentDefinition
 * accessors, like the component wrapper.
 */
package com.ellaria.translator.api.information;

import com.zenvavio.transformer.dad.ComponentDefinition;
import com.zenvavio.transformer.dad.NamedComponentType;

public class TranslatorTypeDefinition extends TranslatorDefinition<NamedComponentType> {
    public TranslatorTypeDefinition(final NamedComponentType definition) {
        super(definition, ComponentDefinition::getName, ComponentDefinition::getDescription);
    }
}
