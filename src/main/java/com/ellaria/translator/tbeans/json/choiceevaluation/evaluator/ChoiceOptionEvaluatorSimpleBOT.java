/*
 * Scores how well a parsed JSON value fits a simple typed value, so that choice options can be
 * compared. The result is a final weight of 0 when the value fits and 1 when it does not. A null
 * result, a non-primitive result or a missing adapter scores 1. botCompatible first asks the
 * adapter whether the parsed object's class is consistent, and then applies fallbacks for specific
 * value types.
 */
package com.ellaria.translator.tbeans.json.choiceevaluation.evaluator;

import com.ellaria.translator.json.parserresult.JSONParserResult;
import com.ellaria.translator.json.parserresult.JSONParserResultNull;
import com.ellaria.translator.json.parserresult.JSONParserResultPrimitive;
import com.ellaria.translator.json.parserresult.JSONParserResultString;
import com.ellaria.translator.tbeans.json.choiceevaluation.weight.ChoiceOptionFinalWeight;
import com.ellaria.translator.tbeans.json.choiceevaluation.weight.ChoiceOptionWeight;
import com.zenvavio.transformer.mom.bots.BOTValueAdapter;
import com.zenvavio.transformer.mom.bots.BinaryBOT;
import com.zenvavio.transformer.mom.bots.DateBOT;
import com.zenvavio.transformer.mom.bots.DateTimeBOT;
import com.zenvavio.transformer.mom.bots.IntegerBOT;
import com.zenvavio.transformer.mom.bots.TimeBOT;

import java.math.BigDecimal;

public class ChoiceOptionEvaluatorSimpleBOT extends ChoiceOptionEvaluator {

	/**
	 * May be null; then every value scores 1.
	 */
	private BOTValueAdapter adapter;
	
	public ChoiceOptionEvaluatorSimpleBOT(boolean nillable, boolean optional, BOTValueAdapter adapter) {
		super(nillable, optional);
		this.adapter = adapter;
	}

	@Override
	protected ChoiceOptionWeight getCompatibilityWeightNotNull(JSONParserResult parserResult) {		
		
		if (parserResult instanceof JSONParserResultPrimitive
				&& !(parserResult instanceof JSONParserResultNull)) {
			if (adapter != null) {
				if (botCompatible((JSONParserResultPrimitive) parserResult)) {
					return new ChoiceOptionFinalWeight(0);
				}
			}
		}
		return new ChoiceOptionFinalWeight(1);
	}

	/**
	 * Example for an IntegerBOT given BigDecimal 3.0: toBigIntegerExact yields 3, so the method
	 * returns true. For 3.5 it throws ArithmeticException, which is swallowed, and the method
	 * falls through to false.
	 */
	private boolean botCompatible(JSONParserResultPrimitive jsonParserResultPrimitive) {
		if (adapter.isInputConsistent(jsonParserResultPrimitive.getObject().getClass())) {
			return true;
		}
		// Date, time and binary values arrive as JSON text, so these adapters accept any string
		// result whatever its content. Any other primitive returns false here without reaching the
		// integer rule.
		if (adapter instanceof DateTimeBOT || adapter instanceof DateBOT || adapter instanceof TimeBOT
				|| adapter instanceof BinaryBOT) {
			return jsonParserResultPrimitive instanceof JSONParserResultString;
		}
		if (adapter instanceof IntegerBOT && jsonParserResultPrimitive.getObject() instanceof BigDecimal) {
			BigDecimal dec = (BigDecimal) jsonParserResultPrimitive.getObject();
			try {
				dec.toBigIntegerExact();
				return true;
			} catch (ArithmeticException e) {
			}
		}
		return false;
	}
	
}
