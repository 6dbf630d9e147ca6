/*
 * Builds readable and writable message content for one configured character set. A byte-based form
 * is used when a binary region is enabled and the charset is single-byte, and a string-based form
 * otherwise. setProperties copies the configuration into fields that the make methods and the
 * replacement-decision getters read later, so it must run before any content is made.
 * validateConfiguration marks properties that cannot work together as unusable.
 * getDynamicPropertyDefinitions hides a replacement property when its unsupported-character option
 * is set to something other than REPLACE.
 */
package com.zenvavio.transformer.tbeans.messagecontentfactories;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.PropertyDefinition;
import com.zenvavio.transformer.dad.PropertyDefinitionSet;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.mom.ByteRMC_1;
import com.zenvavio.transformer.mom.ByteWMC_1;
import com.zenvavio.transformer.mom.InappropriateRMCException;
import com.zenvavio.transformer.mom.ReadableMessageContent;
import com.zenvavio.transformer.mom.StringRMC;
import com.zenvavio.transformer.mom.StringWMC;
import com.zenvavio.transformer.mom.WritableMessageContent;
import com.zenvavio.transformer.plugin.CharsetReplacementDecisionMaker;
import com.zenvavio.transformer.tbeans.ByteEncodingUtils;
import com.zenvavio.transformer.tbeans.MessageContentFactoryTBean;
import com.zenvavio.transformer.tbeans.propertytypes.OptionPropertyValue;
import com.zenvavio.transformer.util.CharsetHelper;

import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;
import java.util.Map;

public class SpecificCharacterSet extends MessageContentFactoryTBean implements CharsetReplacementDecisionMaker
{
  private static final String HAS_BINARY_REGION_PROPERTY = "HasBinaryRegion";
  public static final String UNSUPPORTED_INPUT_PROPERTY = "UnsupportedInputCharacters";
  public static final String UNSUPPORTED_OUTPUT_PROPERTY = "UnsupportedOutputCharacters";
  public static final String INPUT_REPLACEMENT_PROPERTY = "InputReplacement";
  public static final String OUTPUT_REPLACEMENT_PROPERTY = "OutputReplacement";
  public static final String REPLACE = "REPLACE";
  public static final String THROW_EXCEPTION = "THROW_EXCEPTION";

  /**
   * Stays false unless HasBinaryRegion is set to true; it drives both the choice of content type
   * and whether string content is accepted.
   */
  private boolean _hasBinaryRegion;
  /**
   * Comes from the CharsetName property and is null when that name is missing or unknown. The make
   * methods do not read it; each one resolves its own charset from the per-call properties map.
   */
  private Charset _charset;
  /**
   * True only when the option equals THROW_EXCEPTION, so any other value, or no value, means
   * unsupported characters are replaced.
   */
  private boolean _throwExceptionOnInput;
  private boolean _throwExceptionOnOutput;
  /**
   * Keeps the "?" default when InputReplacement is absent from the configuration.
   */
  private String _inputReplacementChar = "?";
  private String _outputReplacementChar = "?";

  public void setProperties(ConfigObject owner, Map properties, TBeanConfiguration configuration)
  {
    // A null value leaves the field as it was, so an absent property keeps the default or any
    // earlier setting.
    Boolean b = (Boolean) configuration.getPropertyValue(HAS_BINARY_REGION_PROPERTY);
    if (b != null)
    {
      _hasBinaryRegion = b;
    }

    _charset = getCharset(configuration);

    OptionPropertyValue val = (OptionPropertyValue) configuration.getPropertyValue(UNSUPPORTED_INPUT_PROPERTY);
    if (val != null)
    {
      // Example: an option of REPLACE gives false here, so replaceInput returns true.
      _throwExceptionOnInput = THROW_EXCEPTION.equals(val.getValue());
    }
    val = (OptionPropertyValue) configuration.getPropertyValue(UNSUPPORTED_OUTPUT_PROPERTY);
    if (val != null)
    {
      _throwExceptionOnOutput = THROW_EXCEPTION.equals(val.getValue());
    }
    String replacement = (String) configuration.getPropertyValue(INPUT_REPLACEMENT_PROPERTY);
    if (replacement != null)
    {
      _inputReplacementChar = replacement;
    }
    replacement = (String) configuration.getPropertyValue(OUTPUT_REPLACEMENT_PROPERTY);
    if (replacement != null)
    {
      _outputReplacementChar = replacement;
    }
  }

  public void validateConfiguration(ConfigObject owner, TBeanConfiguration configuration)
  {
    // The checks below run only when the charset name resolves, because an unknown name makes
    // getCharset return null.
    ByteEncodingUtils.validateCharset(configuration);
    Boolean b = (Boolean) configuration.getPropertyValue(HAS_BINARY_REGION_PROPERTY);
    Charset charset = getCharset(configuration);
    // A binary region needs single-byte positions, so setting it with a multibyte charset marks
    // the property unusable.
    if (b != null && b && charset != null && !CharsetHelper.isSingleByteEncoding(charset))
    {
      configuration.setPropertyUnusable(HAS_BINARY_REGION_PROPERTY, "Cannot have a binary region with a multibyte charset");
    }
    String replacement = (String) configuration.getPropertyValue(INPUT_REPLACEMENT_PROPERTY);
    // A replacement the charset cannot encode would fail when it is substituted, so it is flagged
    // here.
    if (replacement != null && charset != null && !CharsetHelper.canEncode(charset, replacement))
    {
      configuration.setPropertyUnusable(INPUT_REPLACEMENT_PROPERTY, "Cannot encode Replacement in charset");
    }
    replacement = (String) configuration.getPropertyValue(OUTPUT_REPLACEMENT_PROPERTY);
    if (replacement != null && charset != null && !CharsetHelper.canEncode(charset, replacement))
    {
      configuration.setPropertyUnusable(OUTPUT_REPLACEMENT_PROPERTY, "Cannot encode Replacement in charset");
    }
  }

  /**
   * Returns the inverse of the throw flag, which is the replace-or-throw answer given through
   * CharsetReplacementDecisionMaker.
   */
  public boolean replaceInput()
  {
    return !_throwExceptionOnInput;
  }

  public boolean replaceOutput()
  {
    return !_throwExceptionOnOutput;
  }

  public String getInputReplacement()
  {
    return _inputReplacementChar;
  }

  public String getOutputReplacement()
  {
    return _outputReplacementChar;
  }

  /**
   * Marks each replacement property not applicable only when its option is set and is not REPLACE.
   * An unset option keeps the property applicable. Example: input set to THROW_EXCEPTION with
   * output unset hides InputReplacement but keeps OutputReplacement.
   */
  public PropertyDefinitionSet getDynamicPropertyDefinitions(ConfigObject owner, TBeanConfiguration config)
  {
    OptionPropertyValue input = (OptionPropertyValue) config.getPropertyValue(UNSUPPORTED_INPUT_PROPERTY);
    OptionPropertyValue output = (OptionPropertyValue) config.getPropertyValue(UNSUPPORTED_OUTPUT_PROPERTY);
    PropertyDefinitionSet newDefinitionSet = config.makeClonedDefinitionSet();
    PropertyDefinition pd = newDefinitionSet.getPropertyDefinition(INPUT_REPLACEMENT_PROPERTY);
    if ((input != null) && !REPLACE.equals(input.getValue()))
    {
      pd.setNotApplicable(true,null);
    }
    else
    {
      pd.setNotApplicable(false,null);
    }
    pd = newDefinitionSet.getPropertyDefinition(OUTPUT_REPLACEMENT_PROPERTY);
    if ((output != null) && !REPLACE.equals(output.getValue()))
    {
      pd.setNotApplicable(true,null);
    }
    else
    {
      pd.setNotApplicable(false,null);
    }
    return newDefinitionSet;
  }

  public Charset getCharset()
  {
    return _charset;
  }
  /**
   * Takes the charset from the properties map. A binary region with a multibyte charset falls back
   * to StringWMC. Both kinds get the output throw flag and the output replacement. A null charset
   * throws IllegalArgumentException.
   */
  public WritableMessageContent makeDefaultWMC(ConfigObject owner, Map properties)
  {
    Charset charset = ByteEncodingUtils.getCharset(properties);
    if (charset != null)
    {
      if (_hasBinaryRegion && CharsetHelper.isSingleByteEncoding(charset))
      {
        ByteWMC_1 wmc = new ByteWMC_1(charset);
        wmc.setThrowException(_throwExceptionOnOutput);
        wmc.setReplacementChar(_outputReplacementChar);
        return wmc;
      }
      else
      {
        StringWMC wmc =  new StringWMC(charset);
        wmc.setThrowException(_throwExceptionOnOutput);
        wmc.setReplacementChar(_outputReplacementChar);
        return wmc;
      }
    }
    else
    {
      throw new IllegalArgumentException("Cannot create a WritableMessageContent without a Charset");
    }
  }

  /**
   * The binary-region path wraps the raw bytes as they are. Otherwise the bytes are decoded at
   * once, and the replace argument is the inverse of the input throw flag, so throwing mode can
   * raise CharacterCodingException here.
   */
  public ReadableMessageContent makeDefaultRMC(byte[] content, ConfigObject owner, Map properties) throws CharacterCodingException
  {
    Charset charset = ByteEncodingUtils.getCharset(properties);
    if (charset != null)
    {
      if (_hasBinaryRegion && CharsetHelper.isSingleByteEncoding(charset))
      {
        return new ByteRMC_1(content, charset);
      }
      else
      {
        return new StringRMC(CharsetHelper.decodeBytes(charset, content, !_throwExceptionOnInput, _inputReplacementChar));
      }
    }
    else
    {
      throw new IllegalArgumentException("Cannot create a ReadableMessageContent without a Charset");
    }
  }


  /**
   * A string cannot hold the binary region, so it is refused with InappropriateRMCException.
   * supportsStringContent reports the same condition to callers in advance.
   */
  public ReadableMessageContent makeDefaultRMC(String content, ConfigObject owner, Map properties)
  {
    if (_hasBinaryRegion)
    {
      throw new InappropriateRMCException();
    }
    return new StringRMC(content);
  }

  public boolean supportsStringContent()
  {
    return !_hasBinaryRegion;
  }

  /**
   * Returns null instead of throwing for a missing, unsupported or malformed name, so every caller
   * null-checks the result.
   */
  private static Charset getCharset(TBeanConfiguration configuration)
  {
    try
    {
      String charsetName = (String) configuration.getPropertyValue("CharsetName");
      if (charsetName == null)
      {
        return null;
      }
      return Charset.forName(charsetName);
    }
    catch (UnsupportedCharsetException | IllegalCharsetNameException e)
    {

    }
    return null;
  }
}
