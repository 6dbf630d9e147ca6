package com.ellaria.translator.tbeans.json.choiceevaluation.evaluator;

import com.ellaria.translator.json.parserresult.JSONParserResult;
import com.ellaria.translator.json.parserresult.JSONParserResultNull;
import com.ellaria.translator.tbeans.json.choiceevaluation.weight.ChoiceOptionFinalWeight;
import com.ellaria.translator.tbeans.json.choiceevaluation.weight.ChoiceOptionWeight;

/**
 * The compatibility evaluator for the {@link JSONParser}.
 * Allows to calculate the compatibility weight for the input {@link JSONParserResult}.
 */
public abstract class ChoiceOptionEvaluator {

    protected boolean nillable;
    protected boolean optional;

    public ChoiceOptionEvaluator(boolean nillable, boolean optional) {
        this.nillable = nillable;
        this.optional = optional;
    }

    /**
     * get compatibility weight for the location that represents the input {@link JSONParserResult}.
     * 0 for compatible , 1 for non compatible.
     * @param parserResult the parser result to be processed.
     * @return the compatibility weight.
     */
    public ChoiceOptionWeight getCompatibilityWeight(JSONParserResult parserResult) {
        // A JSON null is checked first and is judged by nillable; a Java null means the field is
        // absent and is judged by optional.
        if (parserResult instanceof JSONParserResultNull) {
            return nillable ? new ChoiceOptionFinalWeight(0) : new ChoiceOptionFinalWeight(1) ;
        } else if (parserResult == null) {
            // the element is absent from the input
            return optional ? new ChoiceOptionFinalWeight(0) : new ChoiceOptionFinalWeight(1) ;
        } else {
            // Subclasses never receive null or a JSON null through this path.
            return getCompatibilityWeightNotNull(parserResult);
        }
    }

    /**
     * get compatibility weight for the location that represents the input {@link JSONParserResult}.
     * 0 for compatible , 1 for non compatible.
     * @param parserResult the parser result to be processed.
     * @return the compatibility weight.
     */
    protected abstract ChoiceOptionWeight getCompatibilityWeightNotNull(JSONParserResult parserResult);

}
