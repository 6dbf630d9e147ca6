/*
 * Combines child weights by keeping the best one. A child that resolves to 0 is returned at once,
 * and the remaining children are not advanced. Any other final weight can lower the minimum, and
 * unresolved children go into a new composite.
 */
package com.ellaria.translator.tbeans.json.choiceevaluation.weight;

import java.util.ArrayList;
import java.util.List;

public class ChoiceOptionDelayedWeightCompositeOR extends ChoiceOptionDelayedWeightComposite {

	private long minimumWeight;
	
	public ChoiceOptionDelayedWeightCompositeOR(long minimumWeight,
			List<ChoiceOptionDelayedWeight> delayedWeightList) {
		super(delayedWeightList);
		this.minimumWeight = minimumWeight;
	}

	@Override
	public ChoiceOptionWeight computeNextLevelWeight() {
		List<ChoiceOptionDelayedWeight> newDelayedWeightList = new ArrayList<>();
		for(ChoiceOptionDelayedWeight delayedWeight:delayedWeightList) {
			ChoiceOptionWeight weight = delayedWeight.computeNextLevelWeight();
			if(weight instanceof ChoiceOptionFinalWeight) {
				if(((ChoiceOptionFinalWeight) weight).getWeight() == 0) {
					return weight;
				}else {
					minimumWeight = Math.min(minimumWeight, ((ChoiceOptionFinalWeight) weight).getWeight());
				}
			}else {
				newDelayedWeightList.add((ChoiceOptionDelayedWeight)weight);
			}
		}
		// Example: starting at 5 with children resolving to 3, 7 and a delayed weight gives a new
		// composite with minimum 3 and one child.
		if(newDelayedWeightList.size() == 0) {
			return new ChoiceOptionFinalWeight(minimumWeight);
		}
		return new ChoiceOptionDelayedWeightCompositeOR(minimumWeight, newDelayedWeightList);
	}

	
	
}
