/*
 * Abstract bean whose subclasses each supply a SimpleObjectConverterFactory through one abstract
 * getter method.
 */
package com.zenvavio.transformer.externalobjects.tbeans;

import com.zenvavio.transformer.externalobjects.plugins.SimpleObjectConverterFactory;

public abstract class SimpleObjectConverterTBean extends ExternalObjectFunction {
	
	public abstract SimpleObjectConverterFactory getSimpleObjectConverterFactory();
}
