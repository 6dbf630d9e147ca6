/*
 * Combines child weights by adding them up. Each call advances every child one level and adds each
 * positive final weight to the running issue count. Children that are still unresolved go into a
 * new composite that carries the total forward.
 */
package com.ellaria.translator.tbeans.json.choiceevaluation.weight;

import java.util.ArrayList;
import java.util.List;

public class ChoiceOptionDelayedWeightCompositeAND extends ChoiceOptionDelayedWeightComposite {

	private long currentIssues;

	public ChoiceOptionDelayedWeightCompositeAND(long currentIssues,
			List<ChoiceOptionDelayedWeight> delayedWeightList) {
		super(delayedWeightList);
		this.currentIssues = currentIssues;
	}

	@Override
	public ChoiceOptionWeight computeNextLevelWeight() {
		List<ChoiceOptionDelayedWeight> newDelayedWeightList = new ArrayList<>();
		for(ChoiceOptionDelayedWeight delayedWeight:delayedWeightList) {
			ChoiceOptionWeight weight = delayedWeight.computeNextLevelWeight();
			if(weight instanceof ChoiceOptionFinalWeight) {
				if(((ChoiceOptionFinalWeight) weight).getWeight() > 0) {
					currentIssues += ((ChoiceOptionFinalWeight) weight).getWeight();
				}
			}else {
				newDelayedWeightList.add((ChoiceOptionDelayedWeight)weight);
			}
		}
		// Example: with 0 issues and children resolving to 2, 0 and a delayed weight, the result
		// is a new composite holding 2 issues and one child. An empty child list finishes at once
		// with the current count.
		if(newDelayedWeightList.size() == 0) {
			return new ChoiceOptionFinalWeight(currentIssues);
		}
		return new ChoiceOptionDelayedWeightCompositeAND(currentIssues, newDelayedWeightList);
	}
	
}
