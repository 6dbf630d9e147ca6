/*
 * Validates string values through a configured format and, for multiline formats, adds checks on
 * CR LF line structure: blank lines, a leading line break, and lines that begin with ':' or '-'.
 * setProperties must run first, because it stores the format and the two flags that validate
 * reads. Trait queries delegate straight to the format, and facets for the Format property also
 * come from the format. The ':'/'-' check walks up from the node through its parents and passes or
 * fails the value according to the first parser type it recognises.
 */
package com.zenvavio.transformer.tbeans.swift;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.FormatSpecificationTraitKey;
import com.zenvavio.transformer.dad.FormatSpecifications;
import com.zenvavio.transformer.dad.Property;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.mom.ConverterConstraintException;
import com.zenvavio.transformer.mom.MomNode;
import com.zenvavio.transformer.mom.SimpleNode;
import com.zenvavio.transformer.tbeans.FormatMatch;
import com.zenvavio.transformer.tbeans.Parser;
import com.zenvavio.transformer.tbeans.converters.GenericStringConverter;
import com.zenvavio.transformer.tbeans.parsers.TaggedCsvParser;
import com.zenvavio.w3c.xmlschema.ConstrainingFacet;

import java.util.Collection;
import java.util.Map;

/**
 * An improvement on {@link GenericStringConverter} which explicitly handles the
 * FIN &lt;CRLF&gt; sequences in multiline content.
 */
public class StringConverter extends GenericStringConverter {
	private static final String PROHIBIT_BLANK_LINES = "ProhibitBlankLines";

	public static final String ALLOW_LEADING_NEWLINE = "AllowLeadingNewline";

	protected FormatMatch _format;

	private boolean _prohibitBlankLines;
	private boolean _allowLeadingNewline;

	@Override
	public void setProperties(ConfigObject owner, Map properties,
			TBeanConfiguration configuration) {
		_format = (FormatMatch) properties.get("Format");
		setMultiLineDelimiter(owner);

		// A missing or non-Boolean value falls back to false, so by default blank lines are
		// allowed and a leading newline is rejected.
		Object o = properties.get(PROHIBIT_BLANK_LINES);
		if (o instanceof Boolean) {
			_prohibitBlankLines = ((Boolean) o).booleanValue();
		} else {
			_prohibitBlankLines = false;
		}

		o = properties.get(ALLOW_LEADING_NEWLINE);
		if (o instanceof Boolean) {
			_allowLeadingNewline = ((Boolean) o).booleanValue();
		} else {
			_allowLeadingNewline = false;
		}
	}

	@Override
	public void validate(SimpleNode node) throws ConverterConstraintException {
		String tmp = _format.getValidatedValue(node);

		if (_format.isMultiLine()) {
			// Spaces are stripped only for the blank-line checks, so a line holding only spaces
			// counts as blank; e.g. "A\r\n  \r\nB" becomes "A\r\n\r\nB" and fails when blank lines
			// are prohibited.
			String tmpBlankLinesCheck = tmp.replace(" ", "");

			// A trailing CR LF is treated as a blank last line.
			if (_prohibitBlankLines
					&& (tmpBlankLinesCheck.contains("\r\n\r\n") || tmpBlankLinesCheck
							.endsWith("\r\n"))) {
				throw new SwiftConverterException(
						FormatMatchStatus.BLANK_LINES);
			}

			// This check runs even when blank lines are allowed, and it throws the same
			// BLANK_LINES status.
			if (!_allowLeadingNewline
					&& tmpBlankLinesCheck.startsWith("\r\n")) {
				throw new SwiftConverterException(
						FormatMatchStatus.BLANK_LINES);
			}

			// A line beginning with ':' or '-' is settled by the nearest ancestor with a known
			// parser type: an end-of-block-terminating field parser, a block parser or a tagged
			// CSV parser accepts it, while any other field parser or a free-form value parser
			// rejects it.
			if (tmp.contains("\r\n:") || tmp.contains("\r\n-")) {
				MomNode m = node;
				// If no ancestor has one of these parser types, the loop ends after the root and
				// the value passes.
				while (m != null) {
					Parser p = m.getDadNode().dgetParser();
					if (p instanceof FieldParser) {
						if (((FieldParser) p).isEndOfBlockTerminating()) {
							break;
						}
						throw new SwiftConverterException(
								FormatMatchStatus.UNEXPECTED_TAG);
					} else if (p instanceof BlockParser
							|| p instanceof TaggedCsvParser) {
						break;
					} else if (p instanceof FreeFormValueParser) {
						throw new SwiftConverterException(
								FormatMatchStatus.UNEXPECTED_TAG);
					}
					m = m.getParent();
				}
			}
		}
	}

	@Override
	public <T> T getFormatSpecificationTrait(FormatSpecificationTraitKey<T> key) {
		// Unlike the facet method, these two delegate without a null check, so a Format must be
		// configured before either is called.
		return _format.getFormatSpecificationTrait(key);
	}

	@Override
	public Map<FormatSpecificationTraitKey, Object> getFormatSpecificationTraits() {
		return _format.getFormatSpecificationTraits();
	}

	@Override
	public Collection<ConstrainingFacet> getConstrainingFacetsForProperty(
			FormatSpecifications fs, Property p) {
		if ((_format != null) && (p != null)
				&& p.getName().getLocalName().equals("Format")) {
			return _format.getStringFacets(fs);
		}
		return super.getConstrainingFacetsForProperty(fs, p);
	}
}
