/*
 * Encodes the first input string into bytes using the charset named by the second input. The
 * UnsupportedCharacters option decides whether characters the charset cannot encode are replaced
 * or raise an error; getDynamicPropertyDefinitions shows the Replacement property only in replace
 * mode, setProperties captures the mode and replacement, and validateConfiguration rejects unknown
 * literal encodings in that mode.
 */
package com.zenvavio.transformer.tbeans.mappers;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.ActionRuntime;
import com.zenvavio.transformer.dad.FunctionCall;
import com.zenvavio.transformer.dad.NodeSpec;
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
 * Convert String to Bytes using specified encoding.
 */
public class TextToBytes extends ObjectMapperFunction {
    public static final String UNSUPPORTED_CHARS = "UnsupportedCharacters";
    public static final String REPLACEMENT = "Replacement";
    public static final String ENCODING = "Encoding";

    /**
     * Returns false only for a literal charset name that Charset.forName rejects; null,
     * non-NodeSpec and node-bound values return true, leaving them to be checked at run time.
     */
    static boolean isEncodingSupported(Object o) {
        if (o != null && o instanceof NodeSpec) {
            NodeSpec charsetNs = (NodeSpec) o;
            String charset = charsetNs.getLiteral() != null ? charsetNs.getLiteral().toString() : null;
            if (charset != null) {
                try {
                    Charset.forName(charset);
                } catch (UnsupportedCharsetException ignore) {
                    return false;
                } catch (IllegalCharsetNameException ignore) {
                    return false;
                }
            }
        }
        return true;
    }

    public TextToBytes() {
        super();
    }

    /**
     * True only when the option is THROW_EXCEPTION; any other value or none means replacement.
     */
    private boolean _throwException;
    /**
     * Defaults to "?" when no Replacement property is configured.
     */
    private String _replacementChar = "?";

    public void setProperties(ConfigObject owner, Map properties, TBeanConfiguration configuration) {
        OptionPropertyValue val = (OptionPropertyValue) configuration.getPropertyValue(UNSUPPORTED_CHARS);
        if (val != null) {
            _throwException = "THROW_EXCEPTION".equals(val.getValue());
        }
        String replacement = (String) configuration.getPropertyValue(REPLACEMENT);
        if (replacement != null) {
            _replacementChar = replacement;
        }
    }

    /**
     * With the option unset or REPLACE, a Replacement string property with a user label and a
     * default of "?" is added or replaced; in any other mode it is removed.
     */
    public PropertyDefinitionSet getDynamicPropertyDefinitions(ConfigObject owner, TBeanConfiguration config) {
        OptionPropertyValue unsupported = (OptionPropertyValue) config.getPropertyValue(UNSUPPORTED_CHARS);
        PropertyDefinitionSet newDefinitionSet = config.makeClonedDefinitionSet();

        if (unsupported == null || "REPLACE".equals(unsupported.getValue())) {
            PropertyDefinition pd = PropertyDefinition.createDefaultPropertyDefinition(REPLACEMENT, "string", "?");
            pd.addMetaProperty(Property.createStringValue("Label", "Unsupported Character Replacement"), null);
            newDefinitionSet.addOrReplacePropertyDefinition(pd, null);
        } else {
            newDefinitionSet.removePropertyDefinitionByName(REPLACEMENT, null);
        }
        return newDefinitionSet;
    }

    public Object mapObject(FunctionCall owner, Map properties, ActionRuntime runtime, Object inputObject) throws MomNodeException, ActionException, SkipAction {
        // A null input array or null string gives null.
        if (inputObject == null) {
            return null;
        }
        Object[] inputs = (Object[]) inputObject;
        String input = (String) inputs[0];
        if (input == null) {
            return null;
        }
        String encoding = (String) inputs[1];
        if (encoding == null) {
            // With no encoding, String.getBytes uses the platform default charset and no
            // replacement handling applies.
            return input.getBytes();
        }
        try {
            Charset cs = Charset.forName(encoding);
            // The replacement is encoded in the target charset so substituted bytes belong to the
            // output encoding.
            byte[] rep = _replacementChar.getBytes(cs);
            // The third argument asks for replacement unless throw mode is set.
            return CharsetHelper.encodeString(cs, input, !_throwException, rep);
        } catch (UnsupportedCharsetException e) {
            // Charset and coding failures at run time are rethrown as configuration-related action
            // errors carrying the original message.
            throw new ConfigurationRelatedActionException(e.getMessage());
        } catch (IllegalCharsetNameException e) {
            throw new ConfigurationRelatedActionException(e.getMessage());
        } catch (CharacterCodingException e) {
            throw new ConfigurationRelatedActionException(e.getMessage());
        }
    }

    @Override
    public void validateConfiguration(ConfigObject owner, TBeanConfiguration configuration) {
        super.validateConfiguration(owner, configuration);

        OptionPropertyValue unsupported = (OptionPropertyValue) configuration.getPropertyValue(UNSUPPORTED_CHARS);
        // The encoding name is checked only in replace mode or when the option is unset.
        if (unsupported == null || "REPLACE".equals(unsupported.getValue())) {
            Object o = configuration.getPropertyValue(ENCODING);
            if (!isEncodingSupported(o)) {
                configuration.setPropertyUnusable(ENCODING, "Unsupported Encoding");
            }
        }

    }

}
