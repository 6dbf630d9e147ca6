/*
 * Postpones checking one parsed JSON result against one evaluator. computeNextLevelWeight runs the
 * evaluator's getCompatibilityWeight, whose result may itself be delayed again, so resolution can
 * take several levels.
 */
package com.ellaria.translator.tbeans.json.choiceevaluation.weight;

import com.ellaria.translator.json.parserresult.JSONParserResult;
import com.ellaria.translator.tbeans.json.choiceevaluation.evaluator.ChoiceOptionEvaluator;

public class ChoiceOptionDelayedWeightSimple implements ChoiceOptionDelayedWeight {
	private ChoiceOptionEvaluator futureEvaluator;
	private JSONParserResult parserResult;

	public ChoiceOptionDelayedWeightSimple(ChoiceOptionEvaluator futureEvaluator, JSONParserResult parserResult) {
		this.futureEvaluator = futureEvaluator;
		this.parserResult = parserResult;
	}

	@Override
	public ChoiceOptionWeight computeNextLevelWeight() {
		return futureEvaluator.getCompatibilityWeight(parserResult);
	}

}
