/*
 * Decodes Base64 text into an object, with the decoder's character tolerance chosen by the
 * Tolerance option.
 */
package com.zenvavio.transformer.tbeans.mappers;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.mom.BotConstructionException;
import com.zenvavio.transformer.tbeans.TextToObjectMapper;
import com.zenvavio.transformer.tbeans.converters.AbstractBase64Converter;
import com.zenvavio.transformer.tbeans.propertytypes.OptionPropertyValue;
import com.zenvavio.util.Base64Encoder;

import java.util.Map;

public class Base64Decode extends TextToObjectMapper {

	private Base64Encoder.CharacterTolerance _tolerance;

	@Override
	public void setProperties(ConfigObject owner, Map properties, TBeanConfiguration configuration) {

		// Reset on every call, so an absent option, or a value other than Any or Whitespace,
		// leaves the tolerance at NONE.
		_tolerance = Base64Encoder.CharacterTolerance.NONE;
		OptionPropertyValue tmp = (OptionPropertyValue) properties.get("Tolerance");
		if (tmp != null) {
			String value = tmp.value;
			if ("Any".equals(value)) {
				_tolerance = Base64Encoder.CharacterTolerance.ANY;
			} else if ("Whitespace".equals(value)) {
				_tolerance = Base64Encoder.CharacterTolerance.WHITESPACE_ONLY;
			}
		}
	}

	@Override
	public Object makeObjectFromString(String input) throws BotConstructionException {
		// Uses the tolerance chosen in setProperties, which must run before any mapping call.
		return AbstractBase64Converter.decodeBase64(input, _tolerance);
	}

}
