/*
 * Wraps a named condition definition, taking its name from the action set and its description from
 * the action steps, and exposes its condition key and its input specifications.
 */
package com.ellaria.translator.api.information;

import com.zenvavio.transformer.dad.ActionSteps;
import com.zenvavio.transformer.dad.NamedActionSet;
import com.zenvavio.transformer.dad.NamedConditionDefinition;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

public class TranslatorConditionDefinition extends TranslatorDefinition<NamedConditionDefinition> {
    public TranslatorConditionDefinition(final NamedConditionDefinition conditionDefinition) {
        super(conditionDefinition, NamedActionSet::getName, ActionSteps::getDescription);
    }

    public String getKey() {
        return internalDefinition.getConditionKey();
    }

    public List<TranslatorIOSpecification> getInputSpecifications() {
        final int count = internalDefinition.getInputDefinitionCount();
        // Builds a new list on each call, one wrapper per input index from 0 to count - 1 in
        // order; a count of zero gives an empty list.
        return IntStream
                .range(0, count)
                .mapToObj(internalDefinition::getInputDefinition)
                .map(TranslatorIOSpecification::new)
                .collect(Collectors.toList());
    }
}
