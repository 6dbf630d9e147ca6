/*
 * Hashes a string or byte input with a MessageDigest algorithm chosen by the Algorithm option and
 * returns the digest as a Base16 string. validateConfiguration checks that Input and Output are
 * node specs, that Input is string or byte typed, and that any CharsetName resolves. setProperties
 * copies the algorithm and charset into instance fields, which mapObject then reads, so
 * setProperties must run before any mapping.
 */
package com.zenvavio.transformer.tbeans.mappers;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.ActionRuntime;
import com.zenvavio.transformer.dad.FunctionCall;
import com.zenvavio.transformer.dad.NodeSpec;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.mom.ActionException;
import com.zenvavio.transformer.mom.ConfigurationRelatedActionException;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.SkipAction;
import com.zenvavio.transformer.tbeans.ObjectMapperFunction;
import com.zenvavio.transformer.tbeans.converters.AbstractBase16Converter;
import com.zenvavio.transformer.tbeans.propertytypes.OptionPropertyValue;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

/**
 * Mapper function which calculates a digest. The algorithm selected can be any MessageDigest algorithm supported by
 * the java runtime. The
 * result is always of type string and always Base16 encoded
 */
public class Digest extends ObjectMapperFunction {

    private static final String INPUT = "Input";
    private static final String OUTPUT = "Output";
    /**
     * Set only by setProperties and read by every mapObject call.
     */
    private String _algorithm;
    /**
     * Charset used to turn string input into bytes; null means the JVM default charset is used.
     */
    private String _encoding;
	private static final String CHARSET_PROPERTY_NAME = "CharsetName";

    public void validateConfiguration(ConfigObject owner, TBeanConfiguration configuration) {
        super.validateConfiguration(owner, configuration);
        Object o = configuration.getPropertyValue(INPUT);
        if (o == null || !(o instanceof NodeSpec)) {
            configuration.setReferenceUnusable(INPUT + " Must Be Specified");
        }
        else {
            MessageContentMapperUtils.validatePropertyIsStringOrByte(configuration, INPUT, true);
        }

        o = configuration.getPropertyValue(OUTPUT);
        if (o == null || !(o instanceof NodeSpec)) {
            configuration.setReferenceUnusable(OUTPUT + " Must Be Specified");
        }
		String charset = (String)configuration.getPropertyValue(CHARSET_PROPERTY_NAME);
		// Charset.forName throws for an illegal or unsupported name, and any such exception marks
		// the property unusable instead of aborting validation.
		if(charset!=null){
			try{
				String charsetName = (String)configuration.getPropertyValue(CHARSET_PROPERTY_NAME);
				Charset.forName(charsetName);
			}catch (Exception ignore){
				configuration.setPropertyUnusable(CHARSET_PROPERTY_NAME, "Charset not found: " + charset);
			}
		}
    }

	public void setProperties(ConfigObject owner, Map props, TBeanConfiguration configuration) {
        OptionPropertyValue opv = (OptionPropertyValue) props.get("Algorithm");
        _algorithm = opv.value;
        _encoding = (String) props.get(CHARSET_PROPERTY_NAME);
    }

    public Object mapObject(FunctionCall owner, Map props, ActionRuntime runtime, Object inputObject) throws MomNodeException, SkipAction, ActionException {
        MessageDigest m;
        try {
            // A fresh MessageDigest is made for each call, so no digest state carries over between
            // inputs.
            m = MessageDigest.getInstance(_algorithm);
        } catch (NoSuchAlgorithmException e) {
            throw new ConfigurationRelatedActionException("Unrecognised Algorithm: " + _algorithm);
        }
        byte[] input;
        // Strings are encoded first, so the same text gives different digests under different
        // charsets, while byte arrays are hashed as they are.
        if (inputObject instanceof String) {
            String s = (String) inputObject;
            if (_encoding != null) {
                try {
                    input = s.getBytes(_encoding);
                } catch (UnsupportedEncodingException e) {
                    throw new ConfigurationRelatedActionException("Unrecognised Encoding: " + _encoding);
                }
            } else {
                input = s.getBytes();
            }
        } else if (inputObject instanceof byte[]) {
            input = (byte[]) inputObject;
        } else {
            // Any other input type is reported as a configuration error.
            throw new ConfigurationRelatedActionException("String or bytes required but was " + inputObject.getClass().getName());
        }
        byte[] digest = m.digest(input);

		// Each digest byte becomes two hex characters, so a 32-byte digest, for example, yields a
		// 64-character string.
		return AbstractBase16Converter.encodeBase16(digest);
    }



}
