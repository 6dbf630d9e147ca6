/*
 * Value generator that always yields Boolean.TRUE and declares Boolean as its result type.
 */
package com.zenvavio.transformer.tbeans.valuegenerators;

import com.zenvavio.transformer.tbeans.ValueGenerator;

public class TRUE extends ValueGenerator {
	public TRUE() {
	}

	public Class getObjectClass() {
		return Boolean.class;
	}

	public Object generateValue() {
		return Boolean.TRUE;
	}
}
