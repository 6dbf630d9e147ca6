/*
 * A resolved weight: 0 marks a full match, and larger values mark worse fits.
 */
package com.ellaria.translator.tbeans.json.choiceevaluation.weight;

public class ChoiceOptionFinalWeight implements ChoiceOptionWeight {

	private long weight;
	
	public ChoiceOptionFinalWeight(long weight) {
		this.weight = weight;
	}

	public long getWeight() {
		return weight;
	}
	
	
}
