/*
 * Scores a JSON value against a complex type with a sequence or choice compositor by trying each
 * child's evaluator and keeping the best result. On first use it collects evaluators from the
 * child parsers. A JSON null or an absent value is passed on to the children unless the node
 * itself is nillable or optional, because a child may still accept it. A zero from any child ends
 * the search early. Otherwise the smallest final weight is kept, and any delayed child weights are
 * joined under an OR with that minimum as the base.
 */
package com.ellaria.translator.tbeans.json.choiceevaluation.evaluator;

import com.ellaria.translator.json.parserresult.JSONParserResult;
import com.ellaria.translator.json.parserresult.JSONParserResultNull;
import com.ellaria.translator.tbeans.json.JSONParser;
import com.ellaria.translator.tbeans.json.choiceevaluation.weight.ChoiceOptionDelayedWeight;
import com.ellaria.translator.tbeans.json.choiceevaluation.weight.ChoiceOptionDelayedWeightCompositeOR;
import com.ellaria.translator.tbeans.json.choiceevaluation.weight.ChoiceOptionFinalWeight;
import com.ellaria.translator.tbeans.json.choiceevaluation.weight.ChoiceOptionWeight;
import com.zenvavio.transformer.dad.DomChildOrAttribute;
import com.zenvavio.transformer.dad.JsonDomChildren;

import java.util.ArrayList;
import java.util.Collection;

/**
 * The compatibility evaluator for the {@link JSONParser} representing the complex field with the sequence or choice compositor.
 */
public class ChoiceOptionEvaluatorComplexChoice extends ChoiceOptionEvaluator {

    /**
     * Set last inside the synchronized initialize; being volatile, reading true means the
     * evaluators list is complete.
     */
    volatile boolean initialized = false;
    JsonDomChildren domChildren;
    JSONParser jsonParser;
    private Collection<ChoiceOptionEvaluator> evaluators = new ArrayList<>();

    public ChoiceOptionEvaluatorComplexChoice(boolean nillable, boolean optional, JSONParser jsonParser, JsonDomChildren domChildren) {
        super(nillable, optional);
        this.domChildren = domChildren;
        this.jsonParser = jsonParser;
    }

    private synchronized void initialize() {
        if (!initialized) {
            domChildren.getAllDomChildrenAndAttributes().values()
                    .stream()
                    .filter(o -> o instanceof DomChildOrAttribute)
                    .map(DomChildOrAttribute.class::cast)
                    .forEach(domChildOrAttribute -> {
                        try {
                            // A child that throws IllegalStateException while its evaluator is
                            // looked up is skipped and adds no option.
                            JSONParser jp = jsonParser.getParser(domChildOrAttribute.dadNode);
                            ChoiceOptionEvaluator coe = jp.getChoiceOptionEvaluator();
                            if (coe != null)
                                this.evaluators.add(jp.getChoiceOptionEvaluator());
                        } catch (IllegalStateException e) {
                            // children that cannot be evaluated are skipped
                        }
                    });
            initialized = true;
        }
    }

    @Override
    public ChoiceOptionWeight getCompatibilityWeight(JSONParserResult parserResult) {
        if (parserResult instanceof JSONParserResultNull) {
            // Unlike the base class, a null or absent value that this node cannot take still goes
            // to the children, since one of them may accept it.
            return nillable ? new ChoiceOptionFinalWeight(0) : getCompatibilityWeightNotNull(parserResult);
        } else if (parserResult == null) {
            // the element is absent from the input
            return optional ? new ChoiceOptionFinalWeight(0) : getCompatibilityWeightNotNull(parserResult);
        } else {
            return getCompatibilityWeightNotNull(parserResult);
        }
    }

    @Override
    protected ChoiceOptionWeight getCompatibilityWeightNotNull(JSONParserResult parserResult) {
        if (!this.initialized)
            this.initialize();

        ArrayList<ChoiceOptionDelayedWeight> delayedWeight = new ArrayList<>();
        // With no child evaluators, only an absent value fits (weight 0); JSON null or any other
        // value scores 1.
        if (this.evaluators.isEmpty()) {
            if (parserResult == null) {
                return new ChoiceOptionFinalWeight(0);
            } else {
                return new ChoiceOptionFinalWeight(1);
            }
        }

        // Starts at 99999 so the first final weight replaces it; if every child is delayed, it
        // stays 99999 as the OR's base.
        long minimumWeight = 99999;
        for (ChoiceOptionEvaluator coe : this.evaluators) {
            ChoiceOptionWeight weight = coe.getCompatibilityWeight(parserResult);
            if (weight instanceof ChoiceOptionFinalWeight) {
                if (((ChoiceOptionFinalWeight)weight).getWeight() == 0) {
                    // Any final 0 means a child fits exactly, so it is returned without evaluating
                    // the remaining children.
                    return weight;
                } else {
                    minimumWeight = Math.min(minimumWeight, ((ChoiceOptionFinalWeight)weight).getWeight());
                }
            } else if (weight instanceof ChoiceOptionDelayedWeight) {
                delayedWeight.add((ChoiceOptionDelayedWeight) weight);
            }
        }
        // Final weights 3 and 1 alone give a final 1; final 2, final 1 and one delayed weight D
        // give OR(1, [D]).
        if (delayedWeight.size() == 0)
            return new ChoiceOptionFinalWeight(minimumWeight);
        else
            return new ChoiceOptionDelayedWeightCompositeOR(minimumWeight, delayedWeight);
    }
}
