/*
 * Value generator that returns a pseudo-random BigDecimal in [0, 1) from Math.random, built from
 * the double's Double.toString form.
 */
package com.zenvavio.transformer.tbeans.valuegenerators;

import com.zenvavio.transformer.tbeans.ValueGenerator;

import java.math.BigDecimal;

/**
 * <p>
 * Title: Trace
 * </p>
 * <p>
 * Description:Generates random 0 - .9999999999...
 * </p>
 */
public class Random extends ValueGenerator {
	public Random() {
	}

	public Class getObjectClass() {
		return BigDecimal.class;
	}

	public Object generateValue() {
		return new BigDecimal(Double.toString(Math.random()));
	}
}
