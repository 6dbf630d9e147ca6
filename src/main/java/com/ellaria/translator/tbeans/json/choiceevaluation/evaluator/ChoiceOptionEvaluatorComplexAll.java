/*
 * Scores how well a JSON value fits a complex type with the all compositor. On first use it builds
 * one evaluator per child from that child's parser, notes the required children (minOccurs > 0),
 * and notes whether extra properties are allowed. A non-object scores 1, and an object gets a
 * delayed weight whose next level counts missing required keys, and unknown keys when extras are
 * not allowed; if no issues are found, it defers to an AND of the present known properties'
 * evaluators.
 */
package com.ellaria.translator.tbeans.json.choiceevaluation.evaluator;

import com.ellaria.translator.json.parserresult.JSONParserResult;
import com.ellaria.translator.json.parserresult.JSONParserResultMap;
import com.ellaria.translator.tbeans.json.JSONParser;
import com.ellaria.translator.tbeans.json.choiceevaluation.weight.ChoiceOptionDelayedWeight;
import com.ellaria.translator.tbeans.json.choiceevaluation.weight.ChoiceOptionDelayedWeightCompositeAND;
import com.ellaria.translator.tbeans.json.choiceevaluation.weight.ChoiceOptionDelayedWeightSimple;
import com.ellaria.translator.tbeans.json.choiceevaluation.weight.ChoiceOptionFinalWeight;
import com.ellaria.translator.tbeans.json.choiceevaluation.weight.ChoiceOptionWeight;
import com.zenvavio.transformer.dad.DomChildOrAttribute;
import com.zenvavio.transformer.dad.JsonDomChildren;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The compatibility evaluator for the {@link JSONParser} representing the complex field with the all compositor.
 * Checks the each property in the JsonObject.
 */
public class ChoiceOptionEvaluatorComplexAll extends ChoiceOptionEvaluator {

    /**
     * Keyed by child name, and it holds only children whose parser supplied an evaluator.
     */
    private final Map<String, ChoiceOptionEvaluator> allProperties = new HashMap<>();
    private final Set<String> requiredProperties = new HashSet<>();
    private AtomicBoolean additionalProperties = new AtomicBoolean(false);

    /**
     * initialize is synchronized and writes this volatile flag last, so a thread that reads true
     * also sees the filled collections.
     */
    volatile boolean initialized = false;
    JsonDomChildren domChildren;
    JSONParser jsonParser;

    public ChoiceOptionEvaluatorComplexAll(boolean nillable, boolean optional, JSONParser jsonParser, JsonDomChildren domChildren) {
        super(nillable, optional);
        this.domChildren = domChildren;
        this.jsonParser = jsonParser;
    }

    private synchronized void initialize() {
        if (!initialized) {
            domChildren.getAllDomChildrenAndAttributes().entrySet()
                    .stream()
                    .filter(es -> es.getValue() instanceof DomChildOrAttribute)
                    .forEach(es -> {
                        try {
                            // A child whose parser or evaluator lookup throws
                            // IllegalStateException is left out of both collections, so its key in
                            // the input counts as unknown.
                            JSONParser jp = jsonParser.getParser(((DomChildOrAttribute) es.getValue()).dadNode);
                            ChoiceOptionEvaluator coe = jp.getChoiceOptionEvaluator();
                            if (coe != null) {
                                this.allProperties.put(es.getKey(), jp.getChoiceOptionEvaluator());
                                if (((DomChildOrAttribute) es.getValue()).dadNode.getMinOccurs().getValue() > 0) {
                                    this.requiredProperties.add(es.getKey());
                                }
                            }
                        } catch (IllegalStateException e) {
                            // children that cannot be evaluated are skipped
                        }
                    });
            // Extra keys are tolerated only when the children define an additional-properties
            // child.
            this.additionalProperties = new AtomicBoolean(domChildren.getAdditionalPropertiesChild() != null);
            initialized = true;
        }
    }

    @Override
    protected ChoiceOptionWeight getCompatibilityWeightNotNull(JSONParserResult parserResult) {
        if (!this.initialized)
            this.initialize();

        // The map is not examined here; its properties are checked only when the delayed weight
        // moves to its next level.
        if (parserResult instanceof JSONParserResultMap)
            return new ChoiceOptionDelayedWeightSimple(new ChoiceOptionEvaluatorProperties(), parserResult);
        else
            return new ChoiceOptionFinalWeight(1);
    }

    private class ChoiceOptionEvaluatorProperties extends ChoiceOptionEvaluator {
        public ChoiceOptionEvaluatorProperties() {
            super(false, false);
        }

        @Override
        protected ChoiceOptionWeight getCompatibilityWeightNotNull(JSONParserResult parserResult) {
            JSONParserResultMap parserResultMap = (JSONParserResultMap)parserResult;

            // Each missing required key counts as one issue. With required {a, b}, extras
            // disallowed and input {a: 1, x: 2}, b is missing and x is unknown, so the final
            // weight is 2.
            long issues = requiredProperties.stream().filter(requiredProperty -> !parserResultMap.containsKey(requiredProperty)).count();
            ArrayList<ChoiceOptionDelayedWeight> delayedWeight = new ArrayList<>();

            for (Map.Entry<String, JSONParserResult> parserResultProperty : parserResultMap.entrySet()) {
                ChoiceOptionEvaluator coe = allProperties.get(parserResultProperty.getKey());
                if (coe != null) {
                    delayedWeight.add(new ChoiceOptionDelayedWeightSimple(coe, parserResultProperty.getValue()));
                } else {
                    if (!additionalProperties.get()) {
                        issues++;
                    }
                }
            }
            if (issues > 0) {
                return new ChoiceOptionFinalWeight(issues);
            } else {
                // With no issues, the weight is base 0 combined by AND with each present known
                // property's delayed evaluation.
                return new ChoiceOptionDelayedWeightCompositeAND(0, delayedWeight);
            }
        }
    }
}
