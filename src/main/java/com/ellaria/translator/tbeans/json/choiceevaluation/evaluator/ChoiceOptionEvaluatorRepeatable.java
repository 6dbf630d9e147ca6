/*
 * Scores a JSON value against a repeating field. On first use it takes the repeating element's
 * evaluator and maxOccurs from the array parser. A non-array scores 1, and an array gets a delayed
 * weight. At the next level, an array longer than a bounded maximum scores 1, an empty array is
 * scored as an absent element, and otherwise only the first element is evaluated.
 */
package com.ellaria.translator.tbeans.json.choiceevaluation.evaluator;

import com.ellaria.translator.json.parserresult.JSONParserResult;
import com.ellaria.translator.json.parserresult.JSONParserResultList;
import com.ellaria.translator.tbeans.json.JSONParser;
import com.ellaria.translator.tbeans.json.choiceevaluation.weight.ChoiceOptionDelayedWeightSimple;
import com.ellaria.translator.tbeans.json.choiceevaluation.weight.ChoiceOptionFinalWeight;
import com.ellaria.translator.tbeans.json.choiceevaluation.weight.ChoiceOptionWeight;
import com.zenvavio.transformer.dad.simpletypes.Occurrence;

/**
 * The compatibility evaluator for the {@link JSONParser} representing the repeating field.
 */
public class ChoiceOptionEvaluatorRepeatable extends ChoiceOptionEvaluator {

    volatile boolean initialized = false;
    JSONParser arrayParser;
    private ChoiceOptionEvaluator elementEvaluator;
    private int maximum;

    public ChoiceOptionEvaluatorRepeatable(boolean nillable, boolean optional, JSONParser arrayParser) {
        super(nillable, optional);
        this.arrayParser = arrayParser;
    }

    private synchronized void initialize() {
        if (!initialized) {
            // Without a repeating element, the evaluator stays null and the maximum is 0, so any
            // non-empty array scores 1 and an empty one scores 0.
            if (arrayParser.getArrayNodeRepeatingElementDC() != null) {
                JSONParser elementParser = arrayParser.getParser(arrayParser.getArrayNodeRepeatingElementDC().dadNode);
                this.elementEvaluator =elementParser.getChoiceOptionEvaluator();
                maximum = arrayParser.getArrayNodeRepeatingElementDC().dadNode.getMaxOccurs().getValue();
            } else {
                this.elementEvaluator = null;
                maximum = 0;
            }
            initialized = true;
        }
    }

    @Override
    protected ChoiceOptionWeight getCompatibilityWeightNotNull(JSONParserResult parserResult) {
        if (!this.initialized)
            this.initialize();
        if (parserResult instanceof JSONParserResultList)
            return new ChoiceOptionDelayedWeightSimple(new ChoiceOptionEvaluatorArraySize(), parserResult);
        else
            return new ChoiceOptionFinalWeight(1);
    }
    
    private class ChoiceOptionEvaluatorArraySize extends ChoiceOptionEvaluator {
        public ChoiceOptionEvaluatorArraySize() {
            super(false, false);
        }

        @Override
        protected ChoiceOptionWeight getCompatibilityWeightNotNull(JSONParserResult parserResult) {
            // -1 and -2 mean no upper bound on the number of occurrences
            if (!(maximum == Occurrence.UNBOUNDED_VALUE || maximum == Occurrence.UNDEFINED_VALUE) && ((JSONParserResultList)parserResult).size() > maximum) {
                return new ChoiceOptionFinalWeight(1);
            } else {
                if (((JSONParserResultList)parserResult).size() == 0) {
                    // An empty array is judged like an absent element, so it fits only if the
                    // element evaluator allows absence.
                    if (elementEvaluator == null)
                        return new ChoiceOptionFinalWeight(0);
                    else
                        return elementEvaluator.getCompatibilityWeight(null);
                } else {
                    // Only the first element is checked, as a sample for the whole array.
                    return new ChoiceOptionDelayedWeightSimple(elementEvaluator, (JSONParserResult) ((JSONParserResultList) parserResult).get(0));
                }
            }
        }
    }

}
