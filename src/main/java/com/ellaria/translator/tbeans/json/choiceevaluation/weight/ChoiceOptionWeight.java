/*
 * Common type for resolved and delayed weights; it declares no methods.
 */
package com.ellaria.translator.tbeans.json.choiceevaluation.weight;

public interface ChoiceOptionWeight {
	
}
