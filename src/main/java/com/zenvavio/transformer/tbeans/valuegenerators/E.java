package com.zenvavio.transformer.tbeans.valuegenerators;

import com.zenvavio.transformer.tbeans.ValueGenerator;

import java.math.BigDecimal;

/**
 * <p>
 * Title: Trace
 * </p>
 * <p>
 * Description:Generates the value for E
 * </p>
 */
public class E extends ValueGenerator {
	public E() {
	}

	public Class getObjectClass() {
		return BigDecimal.class;
	}

	public Object generateValue() {
		// Built from the double's string form, so the BigDecimal holds its shortest decimal
		// digits, not the exact binary expansion.
		return new BigDecimal(Double.toString(Math.E));
	}
}
