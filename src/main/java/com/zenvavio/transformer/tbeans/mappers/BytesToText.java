/*
 * Decodes a byte array into a String, using an encoding name supplied as a second input, and
 * either throws or substitutes text when bytes cannot be decoded. getDynamicPropertyDefinitions
 * offers a Replacement property only when the UnsupportedCharacters option is absent or REPLACE.
 * setProperties reads both settings into fields, and mapObject decodes with them.
 */
package com.zenvavio.transformer.tbeans.mappers;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.ActionRuntime;
import com.zenvavio.transformer.dad.FunctionCall;
import com.zenvavio.transformer.dad.Property;
import com.zenvavio.transformer.dad.PropertyDefinition;
import com.zenvavio.transformer.dad.PropertyDefinitionSet;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.mom.ActionException;
import com.zenvavio.transformer.mom.ConfigurationRelatedActionException;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.SkipAction;
import com.zenvavio.transformer.tbeans.ObjectMapperFunction;
import com.zenvavio.transformer.tbeans.propertytypes.OptionPropertyValue;
import com.zenvavio.transformer.util.CharsetHelper;

import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;
import java.util.Map;

/**
 * Check if the encoding is a valid encoding and is supported on this virtual machine. A default charset will be used
 * if no encoding is specified. Encoding information is stored as the second input to this TBean.
 */
public class BytesToText extends ObjectMapperFunction {

	/**
	 * True only when UnsupportedCharacters is THROW_EXCEPTION; it is passed inverted as the
	 * replace flag to decodeBytes.
	 */
	private boolean _throwException;

	/**
	 * Substituted for undecodable input unless a Replacement property is configured.
	 */
	private String _replacementChar = "?";

	public BytesToText() {
		super();
	}

	@Override
	public void setProperties(ConfigObject owner, Map properties, TBeanConfiguration configuration) {
		// Read from the configuration, not from the properties map.
		OptionPropertyValue val = (OptionPropertyValue) configuration.getPropertyValue("UnsupportedCharacters");
		if (val != null) {
			_throwException = "THROW_EXCEPTION".equals(val.getValue());
		}
		String replacement = (String) configuration.getPropertyValue("Replacement");
		if (replacement != null) {
			_replacementChar = replacement;
		}

	}

	@Override
	public PropertyDefinitionSet getDynamicPropertyDefinitions(ConfigObject owner, TBeanConfiguration config) {
		OptionPropertyValue unsupported = (OptionPropertyValue) config.getPropertyValue("UnsupportedCharacters");
		PropertyDefinitionSet newDefinitionSet = config.makeClonedDefinitionSet();
		// Any explicit choice other than REPLACE hides the Replacement property. An absent option
		// or REPLACE adds it with a default of "?".
		if (unsupported != null && !"REPLACE".equals(unsupported.getValue())) {
			newDefinitionSet.removePropertyDefinitionByName("Replacement", null);
		} else {
			PropertyDefinition pd = PropertyDefinition.createDefaultPropertyDefinition("Replacement", "string",
					"?");
			pd.addMetaProperty(Property.createStringValue("Label", "Unsupported Character Replacement"), null);
			newDefinitionSet.addOrReplacePropertyDefinition(pd, null);
		}
		return newDefinitionSet;
	}

	@Override
	public Object mapObject(FunctionCall owner, Map properties, ActionRuntime runtime, Object inputObject)
			throws MomNodeException, ActionException, SkipAction {
		if (inputObject == null) {
			return null;
		}
		// The input arrives as an array holding the bytes at index 0 and the encoding name at
		// index 1.
		Object[] inputs = (Object[]) inputObject;
		byte[] input = (byte[]) inputs[0];
		String encoding = (String) inputs[1];
		if (encoding == null) {
			// Without an encoding the platform default charset is used, and the replacement and
			// throw settings do not apply.
			return new String(input);
		} else {
			// An unknown or malformed encoding name, or a decoding failure, is rethrown as a
			// configuration-related action exception carrying the original message.
			try {
				Charset cs = Charset.forName(encoding);
				return CharsetHelper.decodeBytes(cs, input, !_throwException, _replacementChar);
			} catch (UnsupportedCharsetException e) {
				throw new ConfigurationRelatedActionException(e.getMessage());
			} catch (IllegalCharsetNameException e) {
				throw new ConfigurationRelatedActionException(e.getMessage());
			} catch (CharacterCodingException e) {
				throw new ConfigurationRelatedActionException(e.getMessage());
			}
		}

	}

	@Override
	public void validateConfiguration(ConfigObject owner, TBeanConfiguration configuration) {
		super.validateConfiguration(owner, configuration);
		OptionPropertyValue unsupported = (OptionPropertyValue) configuration.getPropertyValue("UnsupportedCharacters");
		// The Encoding property is checked only when the option is absent or REPLACE; with
		// THROW_EXCEPTION an unsupported name surfaces only at runtime, through Charset.forName.
		if (unsupported == null || "REPLACE".equals(unsupported.getValue())) {
			Object o = configuration.getPropertyValue("Encoding");
			if (!TextToBytes.isEncodingSupported(o)) {
				configuration.setPropertyUnusable("Encoding", "Unsupported Encoding");
			}
		}
	}
}
