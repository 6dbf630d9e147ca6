/*
 * Shared base for delayed weights built from several child delayed weights; the AND and OR
 * subclasses combine the children in different ways.
 */
package com.ellaria.translator.tbeans.json.choiceevaluation.weight;

import java.util.List;

public abstract class ChoiceOptionDelayedWeightComposite implements ChoiceOptionDelayedWeight {
	protected List<ChoiceOptionDelayedWeight> delayedWeightList;

	public ChoiceOptionDelayedWeightComposite(List<ChoiceOptionDelayedWeight> delayedWeightList) {
		this.delayedWeightList = delayedWeightList;
	}
	
	
}
