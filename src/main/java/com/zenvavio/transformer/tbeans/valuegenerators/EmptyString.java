/*
 * Value generator that always yields the empty string and declares String as its result type.
 */
package com.zenvavio.transformer.tbeans.valuegenerators;

import com.zenvavio.transformer.tbeans.ValueGenerator;

public class EmptyString extends ValueGenerator {
	public EmptyString() {
	}

	public Class getObjectClass() {
		return String.class;
	}

	public Object generateValue() {
		return "";
	}
}
