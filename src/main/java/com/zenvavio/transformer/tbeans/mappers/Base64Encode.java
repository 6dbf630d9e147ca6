/*
 * Encodes a byte array as Base64 text and can wrap long lines at a configured length.
 * validateConfiguration rejects a negative LineWrap, setProperties stores it, and mapObject passes
 * it to the encoder.
 */
package com.zenvavio.transformer.tbeans.mappers;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.ActionRuntime;
import com.zenvavio.transformer.dad.FunctionCall;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.mom.ActionException;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.SkipAction;
import com.zenvavio.transformer.tbeans.ObjectMapperFunction;
import com.zenvavio.transformer.tbeans.converters.AbstractBase64Converter;

import java.util.Map;

public class Base64Encode extends ObjectMapperFunction {

	/**
	 * Taken from LineWrap; it stays 0 when that property is absent or not an Integer.
	 */
	private int _longLineLength;

	public Base64Encode() {
		super();
	}

	@Override
	public void validateConfiguration(ConfigObject owner, TBeanConfiguration configuration) {
		Object o = configuration.getPropertyValue("LineWrap");
		// Values that are not Integers pass validation unchecked, and setProperties then uses 0.
		if (o instanceof Integer) {
			int val = ((Integer) o).intValue();
			if (val < 0) {
				configuration.setPropertyUnusable("LineWrap", "Must be non-negative");
			}
		}
	}

	@Override
	public void setProperties(ConfigObject owner, Map properties, TBeanConfiguration configuration) {
		_longLineLength = 0;
		Object o = properties.get("LineWrap");
		if (o instanceof Integer) {
			_longLineLength = ((Integer) o).intValue();
		}
	}

	@Override
	public Object mapObject(FunctionCall owner, Map properties, ActionRuntime runtime, Object inputObject)
			throws MomNodeException, ActionException, SkipAction {
		// A null input maps to a null output.
		if (inputObject == null) {
			return null;
		}
		// The input must be a byte array; any other type raises ClassCastException.
		return AbstractBase64Converter.encodeBase64((byte[]) inputObject, _longLineLength);
	}
}
