package com.ellaria.translator.tbeans.json.choiceevaluation;

import com.ellaria.translator.json.parserresult.JSONParserResult;
import com.ellaria.translator.tbeans.json.choiceevaluation.evaluator.ChoiceOptionEvaluator;
import com.ellaria.translator.tbeans.json.choiceevaluation.weight.ChoiceOptionDelayedWeight;
import com.ellaria.translator.tbeans.json.choiceevaluation.weight.ChoiceOptionFinalWeight;
import com.ellaria.translator.tbeans.json.choiceevaluation.weight.ChoiceOptionWeight;
import com.zenvavio.transformer.dad.DomChildOrAttribute;

/**
 * A choice option together with its compatibility weight for an input {@link JSONParserResult}.
 * The NON_FINAL_WEIGHT means that the weight could not be known now and must be {@link #calculateNextLevelWeight}d.
 */
public class ChoiceOption {

    /**
     * The weight of the option is not yet final; it will be calculated later.
     */
    public final static long NON_FINAL_WEIGHT = -1;

    /**
     * The DomChildOrAttribute representing this choice option.
     */
    private DomChildOrAttribute sourceDomChildOrAttribute;
    /**
     * Weight of the option on the current moment.
     */
    private ChoiceOptionWeight currentWeight;

    /**
     * Without an evaluator the option counts as fully compatible, with a final weight of 0.
     */
    public ChoiceOption(DomChildOrAttribute sourceDomChildOrAttribute, ChoiceOptionEvaluator evaluator, JSONParserResult parserResult) {
        this.sourceDomChildOrAttribute = sourceDomChildOrAttribute;
        if (evaluator == null) {
            this.currentWeight = new ChoiceOptionFinalWeight(0);
        } else {
            this.currentWeight = evaluator.getCompatibilityWeight(parserResult);
        }
    }

    public DomChildOrAttribute getSourceDomChildOrAttribute() {
        return sourceDomChildOrAttribute;
    }

    /**
     * @return the final weight, or NON_FINAL_WEIGHT if it is not yet known.
     */
    public long getCurrentWeight() {
        // Delayed weights report NON_FINAL_WEIGHT (-1), which cannot clash with real weights, as
        // those are never negative.
        if (currentWeight instanceof ChoiceOptionFinalWeight)
            return ((ChoiceOptionFinalWeight)currentWeight).getWeight();
        else
            return NON_FINAL_WEIGHT;
    }

    /**
     * If possible calculates the weight for the next level and updates it with this value.
     */
    public void calculateNextLevelWeight() {
        // Advances a delayed weight by one level; the result may still be delayed. Final weights
        // stay unchanged.
        if (currentWeight instanceof ChoiceOptionDelayedWeight) {
            currentWeight = ((ChoiceOptionDelayedWeight)currentWeight).computeNextLevelWeight();
        }
    }

    public ChoiceOption calculateFinalWeight() {
        // Forces a delayed weight to a final value; returns this so calls can be chained.
        if (currentWeight instanceof ChoiceOptionDelayedWeight)
            currentWeight = ((ChoiceOptionDelayedWeight)this.currentWeight).computeFinalWeight();
        return this;
    }
}
