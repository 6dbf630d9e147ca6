package com.zenvavio.transformer.tbeans.valuegenerators;

import com.zenvavio.transformer.tbeans.ValueGenerator;

import java.util.UUID;

/**
 * <p>
 * Title: Trace
 * </p>
 * <p>
 * Description: Creates UUID
 * </p>
 */
public class UUIDGenerator extends ValueGenerator {
	public UUIDGenerator() {
	}

	/**
	 * @return the type of Object that generateValue will return
	 */
	public Class getObjectClass() {
		return String.class;
	}

	/**
	 * generate a value of the type that getObjectClass() declares
	 */
	public Object generateValue() {
		// A random UUID returned in its standard hyphenated text form.
		UUID uuid = UUID.randomUUID();

		return uuid.toString();
	}
	
	
}
