/*
 * String converter for USAGE NATIONAL items, which take two bytes per character. Values are padded
 * to the character width derived from the binding's byte length and then encoded with the
 * configured charset, which defaults to UTF-16LE. Decoding trims spaces and NUL characters on the
 * side opposite the justification. Its own length check replaces the parent's.
 */
package com.zenvavio.transformer.tbeans.cobol.converters;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.Property;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.mom.BotConstructionException;
import com.zenvavio.transformer.mom.ConverterConstraintException;
import com.zenvavio.transformer.mom.SimpleNode;
import com.zenvavio.transformer.tbeans.cobol.bindings.BindingFactory;
import com.zenvavio.transformer.tbeans.cobol.legstar.model.CobolType;
import com.zenvavio.transformer.tbeans.cobol.legstar.model.XsdDataItem;
import com.zenvavio.transformer.tbeans.parsers.FrlParser;
import com.zenvavio.transformer.tbeans.propertytypes.OptionPropertyValue;

import java.nio.charset.Charset;
import java.util.Map;

public class NationalConverter
	extends StringConverter
{
	private boolean	_leftJustify;
	private Charset _charset;

	protected void validateConfiguration(
		ConfigObject owner,
		TBeanConfiguration configuration,
		XsdDataItem xdi)
	{
		// Both checks can fire: a non-national type disables the whole reference, and a missing
		// binding marks USAGE unusable. This is the reverse of the parent's binding test.
		if (xdi.getCobolType() != CobolType.NATIONAL_ITEM)
			configuration.setReferenceUnusable("Can only be used with USAGE NATIONAL");

		if (BindingFactory.createBinding(xdi) == null)
			configuration.setPropertyUnusable("USAGE",
				"USAGE is not compatible with String type");
	}
	
	public void validate(SimpleNode node) throws ConverterConstraintException
	{
		// super.validate() is deliberately not called here.

		int length = getStringLengthFromBinding();
		// A zero width disables the check. With a byte length of 20 the limit is 10 characters, so
		// an 11-character value throws cvc-maxLength-valid.
		if (length > 0)
		{
			String value = node.getStringValue();
			if (value.length() > length)
			{
				throw new ConverterConstraintException(
					"cvc-maxLength-valid",
					"National length " + value.length() + " greater than maximum length " + length);
			}
		}
	}
	
	// National characters take two bytes each.
	private int getStringLengthFromBinding()
	{
		int byteLength = _bytesToObjectBinding.getByteLength();
		// Odd byte lengths round down, so 21 bytes give 10 characters, and a zero or negative
		// length gives 0.
		return (byteLength <= 0) ? 0 : byteLength / 2;
	}
	
	/**
	* {@inheritDoc}
	*/
	public void setProperties(
		ConfigObject owner,
		Map	properties,
		TBeanConfiguration configuration)
	{
		super.setProperties(owner, properties, configuration);
		
		// The JUSTIFIED property must exist. When it has no value the converter left-justifies,
		// and any value other than LEFT means right justification.
		Property p = configuration.getProperty("JUSTIFIED");
		OptionPropertyValue opv = (OptionPropertyValue) p.getValue();
		String justification = "LEFT";
		if (opv != null)
			justification = opv.getValue();
		
		_leftJustify = "LEFT".equals(justification);

		String charsetName = "UTF-16LE";
		p = configuration.getProperty("CharsetName");
		opv = (OptionPropertyValue) p.getValue();
		if (opv != null)
			charsetName = opv.getValue();
		
		// Charset.forName throws for an illegal or unsupported name.
		_charset = Charset.forName(charsetName);
	}

	/**
	 * Convert Java String to the target character set.
	 * @param o the Java String
	 * @return the character set based representation
	 */
	public byte[] bytesFromObject(Object o)
	{
		int width = getStringLengthFromBinding();
		
		// padValue is given the width in characters, not bytes; in UTF-16LE each such character
		// then encodes to two bytes.
		char[] paddedChars = FrlParser.padValue((String) o, width, ' ', _leftJustify);
		
		String paddedString = new String(paddedChars);
		return paddedString.getBytes(_charset);	}

	public Object objectFromBytes(byte[] bytes) throws BotConstructionException
	{ 
		String s = new String(bytes, _charset);

		// Left-justified text is trimmed from the right: "AB  " gives an index of 1 and the result
		// "AB". If every character is padding, the index is -1 and the result is empty.
		// Right-justified text is trimmed from the left: "  AB" gives an index of 2, and all
		// padding gives the full length and so an empty string.
		if (_leftJustify)
		{
			int i = trimFieldRight(s.toCharArray());
			return s.substring(0, i + 1);
		}
		else
		{
			int i = trimFieldLeft(s.toCharArray());
			return s.substring(i, s.length());
		}
	}
	
	private int trimFieldRight(char[] chars)
	{
		int length = chars.length;
		int i;
		
		for (i = length - 1; i >= 0; i -= 1)
			if (chars[i] != ' ' && chars[i] != 0)
				break;
		
		return i;
	}

	private int trimFieldLeft(char[] chars)
	{
		int length = chars.length;
		int i;
		
		for (i = 0; i < length; i++)
			if (chars[i] != ' ' && chars[i] != 0)
				break;
		
		return i;
	}
}
