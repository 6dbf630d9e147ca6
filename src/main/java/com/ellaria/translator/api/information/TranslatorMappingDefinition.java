/*
 * Wraps a mapping definition, with its name from the action set and its description from the
 * action steps, and exposes its mapping key plus its input and output specifications as wrapper
 * lists.
 */
package com.ellaria.translator.api.information;

import com.zenvavio.transformer.dad.ActionSteps;
import com.zenvavio.transformer.dad.MappingDefinition;
import com.zenvavio.transformer.dad.NamedActionSet;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

public class TranslatorMappingDefinition extends TranslatorDefinition<MappingDefinition> {

    public TranslatorMappingDefinition(final MappingDefinition mappingDefinition) {
        super(mappingDefinition, NamedActionSet::getName, ActionSteps::getDescription);
    }

    public String getKey() {
        return internalDefinition.getMappingKey();
    }

    public List<TranslatorIOSpecification> getInputSpecifications() {
        final int count = internalDefinition.getInputDefinitionCount();
        // Inputs are wrapped by index from 0 to count - 1, keeping the definition's order; a count
        // of zero gives an empty list.
        return IntStream
                .range(0, count)
                .mapToObj(internalDefinition::getInputDefinition)
                .map(TranslatorIOSpecification::new)
                .collect(Collectors.toList());
    }

    public List<TranslatorIOSpecification> getOutputSpecifications() {
        final int count = internalDefinition.getOutputDefinitionCount();
        // Outputs follow the same indexed pattern as inputs, with a fresh list on each call.
        return IntStream
                .range(0, count)
                .mapToObj(internalDefinition::getOutputDefinition)
                .map(TranslatorIOSpecification::new)
                .collect(Collectors.toList());
    }
}
