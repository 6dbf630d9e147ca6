/*
 * Value generator that always yields Boolean.FALSE and declares Boolean as its result type.
 */
package com.zenvavio.transformer.tbeans.valuegenerators;

import com.zenvavio.transformer.tbeans.ValueGenerator;

public class FALSE extends ValueGenerator {
	public FALSE() {
	}

	public Class getObjectClass() {
		return Boolean.class;
	}

	public Object generateValue() {
		return Boolean.FALSE;
	}
}
