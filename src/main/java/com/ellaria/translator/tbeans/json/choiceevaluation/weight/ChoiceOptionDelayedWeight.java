/*
 * A weight that is not known yet and is resolved step by step. computeFinalWeight keeps calling
 * computeNextLevelWeight until the result is no longer delayed, and then casts it to a final
 * weight.
 */
package com.ellaria.translator.tbeans.json.choiceevaluation.weight;

public interface ChoiceOptionDelayedWeight extends ChoiceOptionWeight{

	default ChoiceOptionFinalWeight computeFinalWeight(){
		ChoiceOptionWeight intermetidateResult = this;
		while(intermetidateResult instanceof ChoiceOptionDelayedWeight){
			intermetidateResult = ((ChoiceOptionDelayedWeight)intermetidateResult).computeNextLevelWeight();
		}
		return (ChoiceOptionFinalWeight)intermetidateResult;
	}

	ChoiceOptionWeight computeNextLevelWeight();
}
