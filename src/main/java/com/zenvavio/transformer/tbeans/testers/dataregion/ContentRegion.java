/*
 * Leaf region that converts one mom node's content between bytes and text in place. Its encoding
 * basis comes from the parent MomNodeRegion's serializer, or is TEXT_CHARSET_IMPLIED when there is
 * none. decode and encode use the explicit charset the basis yields (the XML prolog, UTF-8 for
 * JSON, or the message content factory's charset) and otherwise the implied charset passed down by
 * the composite. On a coding error they retry with replacement when the file region or the dad
 * node region allows it. BINARY content is left untouched.
 */
package com.zenvavio.transformer.tbeans.testers.dataregion;

import com.zenvavio.transformer.dad.DadNode;
import com.zenvavio.transformer.dad.DadNodeUtils;
import com.zenvavio.transformer.mom.MessageContentFactory;
import com.zenvavio.transformer.util.CharsetHelper;
import com.zenvavio.transformer.util.XMLEncodingDetector;

import java.io.UnsupportedEncodingException;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Optional;

public class ContentRegion extends AtomicRegion
{
	public ContentRegion()
	{
	}

	@Override public RegionEncodingBasis getEncodingBasis()
	{
		// The parent is cast to MomNodeRegion, so any other parent type throws ClassCastException.
		MomNodeRegion mnr = (MomNodeRegion)getParent();
		MomNodeSerializer mns = mnr.getMomNodeSerializer();

		return mns == null ? RegionEncodingBasis.TEXT_CHARSET_IMPLIED : mns.getSerializationEncodingBasis();
	}

	@Override protected void decode(Charset charsetForImpliedDecoding) throws CharacterCodingException
	{
		if (getEncodingBasis() != RegionEncodingBasis.BINARY)
		{
			Charset charset = getExplicitCharset();
			
			if (charset == null)
				charset = charsetForImpliedDecoding;

			// A dad node region above is required, because the replacement string and the
			// replacement policy come from it.
			DadNodeRegion dnr = Optional.ofNullable(getDadNodeRegion())
										.orElseThrow(() -> new IllegalStateException("Dad node region cannot be determined"));

			try
			{
				// The first pass runs with the flag false; on a CharacterCodingException the catch
				// decides whether to retry with the flag true or rethrow.
				_data = CharsetHelper.decodeBytes(charset, (byte[])_data, false, dnr.getInputReplacement());
			}
			catch(CharacterCodingException e)
			{
				// The file region's always-replace setting wins over the dad node's policy and
				// uses U+FFFD in place of the dad node's replacement string.
				if (getFileRegion().getAlwaysReplace())									// overriding global setting
					_data = CharsetHelper.decodeBytes(charset, (byte[]) _data, true, "\uFFFD");
				else
				{
					if (dnr.replaceInput() && !DadNodeUtils.isXML(dnr.getDadNode()))	// XML is never replaced
						_data = CharsetHelper.decodeBytes(charset, (byte[]) _data, true, dnr.getInputReplacement());
					else
						throw e;
				}
			}
		}
	}

	@Override protected void encode(Charset charsetForImpliedEncoding) throws CharacterCodingException
	{
		if (getEncodingBasis() != RegionEncodingBasis.BINARY)
		{
			Charset charset = getExplicitCharset();

			if (charset == null)
				charset = charsetForImpliedEncoding;

			Charset finalCharset = charset;
			// The replacement bytes are the dad node region's output replacement string encoded in
			// the chosen charset; they are computed before the first attempt, so a missing dad
			// node region throws even when encoding would have succeeded.
			byte[] replacement = Optional.ofNullable(getDadNodeRegion())
										 .map(DadNodeRegion::getOutputReplacement)
										 .map(x ->x.getBytes(finalCharset))
										 .orElseThrow(() -> new IllegalStateException("String output replacement for the Dad Node Region cannot be determined"));

			try
			{
				_data = CharsetHelper.encodeString(charset, (String)_data, false, replacement);
			}
			catch(CharacterCodingException e)
			{
				// Retries with replacement when either the file region forces it or the dad node
				// region allows output replacement; unlike decode, XML content is not excluded
				// here.
				if (getFileRegion().getAlwaysReplace() || getDadNodeRegion().replaceOutput())
					_data = CharsetHelper.encodeString(charset, (String)_data, true, replacement);
				else
					throw e;
			}
		}
	}

	/**
	 * Package-private so CompositeRegion's charset searches can read it; null means there is no
	 * explicit charset and the caller uses the implied one.
	 */
	Charset getExplicitCharset()
	{
		switch(getEncodingBasis())
		{
			case BINARY:
				// can't be determined in this way
				return null;

			case TEXT_XML:
			{
				try
				{
					// The prolog is read from the raw bytes before decoding and from the String
					// after, and an unsupported encoding name counts as no explicit charset.
					if (_data instanceof byte[])
						return XMLEncodingDetector.getEncodingFromProlog((byte[])_data);
					else if (_data instanceof String)
						return XMLEncodingDetector.getEncodingFromProlog((String)_data);

					return null;
				}
				catch(UnsupportedEncodingException ignored)
				{
					return null;
				}
			}

			case TEXT_JSON:
				// thats all we support
				return StandardCharsets.UTF_8;

			case TEXT_CHARSET_IMPLIED:
				return null;

			case TEXT_CHARSET_MESSAGE_CONTENT_FACTORY:
				// Throws if any link from the dad node region to the factory's specified charset
				// is null, so a missing factory charset is an error rather than a fallback.
				return Optional.ofNullable(getDadNodeRegion())
							   .map(DadNodeRegion::getDadNode)
							   .map(DadNode::getDefiningGroup)
							   .map(MessageContentFactory::getSpecifiedCharset)
							   .orElseThrow(() -> new IllegalStateException("Charset cannot be determined for data node region"));
		}

		// Reached only for basis values that the cases above do not handle.
		throw new IllegalStateException("Cannot decode for this RegionEncodingBasis");
	}
}
