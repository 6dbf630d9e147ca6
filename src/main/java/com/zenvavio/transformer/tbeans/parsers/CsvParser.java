/*
 * Reads and writes separator-delimited fields with optional quoting, for nodes of a message tree.
 * setProperties (or setSeparator) fills the separator, quoting mode, fill character and
 * trailing-separator flag, and parsing relies on these being set first. parse sends simple nodes
 * to parseField, which finds the payload span and reports it through foundByParser. A complex node
 * is first given the span up to the next separator; once its children are parsed,
 * getResultOfAttempt or parseAfterChildren consumes the separator that follows. On output,
 * quoteRequired picks the quote to wrap a value in, and a separator is written after each node
 * unless a walk of the definition and instance trees shows it is the last.
 */
package com.zenvavio.transformer.tbeans.parsers;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.ComplexContentInterface;
import com.zenvavio.transformer.dad.DadNode;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.dad.simpletypes.Compositor;
import com.zenvavio.transformer.dad.simpletypes.Occurrence;
import com.zenvavio.transformer.mom.ComplexNode;
import com.zenvavio.transformer.mom.EmulatesMomNode;
import com.zenvavio.transformer.mom.MomNode;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.ParseException;
import com.zenvavio.transformer.mom.ReadableMessageContent;
import com.zenvavio.transformer.mom.SimpleNode;
import com.zenvavio.transformer.mom.WritableMessageContent;
import com.zenvavio.transformer.mom.WriteMessageContentException;
import com.zenvavio.transformer.tbeans.Parser;
import com.zenvavio.transformer.tbeans.propertytypes.OptionPropertyValue;
import com.zenvavio.util.StringUtils;

import java.nio.charset.CharacterCodingException;
import java.util.Map;

public class CsvParser extends Parser {
	/***********************
	 * Constants
	 **********************/
	private static final char SINGLE_QUOTE = '\'';
	private static final char DOUBLE_QUOTE = '"';
	private static final String QUOTE = "\"";
	private static final String QUOTE_QUOTE = "\"\"";

	private static final String SEPARATOR_NAME = "Separator";
	private static final String LAST_SEPARATOR = "OutputLastSeparator";
	private static final String FILLCHAR_NAME = "FillChar";
	private static final String QUOTE_OUTPUT = "QuoteOutput";
	private static final String QUOTE_ALWAYS = "Always";
	private static final String QUOTE_AS_REQUIRED = "As Required";
	private static final String TYPE_OF_QUOTING = "TypeOfQuoting";
	private static final String ADDITIONAL_CHARACTERS_TO_QUOTE = "AdditionalCharactersToQuote";
	private static final String NONE = "None";
	private static final String SINGLE_AND_DOUBLE = "Single And Double";
	private static final String DOUBLE_ONLY = "Double Only";

	/**
	 * The default is a comma. _separatorLength and _sepAsArray are derived from this and are
	 * refreshed only by setProperties and setSeparator, so all three must change together.
	 */
	protected String _separator = ",";
	protected int _separatorLength;
	protected char[] _sepAsArray;
	protected boolean _outputLastSeparator;
	/**
	 * Null means no padding is trimmed when parsing.
	 */
	protected Character _fillChar;
	protected boolean _alwaysQuoteOutput;
	/**
	 * Holds "None", "Single And Double" or "Double Only". None matches no quote branch, so input
	 * is never read as quoted and output is never quoted.
	 */
	private String _typeOfQuoting;
	/**
	 * Characters that force a value to be quoted on output; null means none.
	 */
	private String _additionalCharsToQuote;
	
	// Enables rejecting quote characters inside unquoted fields for "Single And Double" quoting
	private boolean _stringent = false;

	/**
	 * Both validateConfiguration and setProperties read the separator under this name, so a
	 * subclass can override it to rename the property.
	 */
	protected String separatorPropertyName() {
		return SEPARATOR_NAME;
	}

	/**
	 * Escape sequences in the value are interpreted. A non-string value marks the property
	 * unusable and returns null, the same result as an absent property.
	 */
	protected static String getStringProperty(TBeanConfiguration config, String name) {
		Object prop = config.getPropertyValue(name);

		if(prop != null) {
			if(prop instanceof String)
				return StringUtils.interpEscapes((String) prop);
			else
				config.setPropertyUnusable(name, "must be a string");
		}

		return null;
	}

	@Override
	public void validateConfiguration(ConfigObject owner, TBeanConfiguration configuration) {
		// A missing separator passes, but an empty one is rejected because parsing searches for
		// it.
		String sep = getStringProperty(configuration, separatorPropertyName());

		if(sep != null) {
			if(sep.length() < 1)
				configuration.setPropertyUnusable(separatorPropertyName(),
						"cannot be zero-length");
		}

		// The value must be exactly one character after escapes are interpreted, because
		// setProperties keeps only charAt(0).
		Object o = configuration.getPropertyValue(FILLCHAR_NAME);
		if(o instanceof String) {
			String es = StringUtils.interpEscapes((String) o);
			if(es.length() != 1) {
				configuration.setPropertyUnusable(FILLCHAR_NAME,
						"Must be a single character");

			}           
		}

		// Always together with TypeOfQuoting None is rejected on both properties, because None
		// makes quoteRequired return null and no quote could ever be written.
		o = configuration.getPropertyValue(QUOTE_OUTPUT);
		if(o instanceof OptionPropertyValue) {
			final String quoteAction = ((OptionPropertyValue) o).value;
			if(!quoteAction.equals(QUOTE_ALWAYS) && !quoteAction.equals(QUOTE_AS_REQUIRED)) {
				configuration.setPropertyUnusable(QUOTE_OUTPUT,
						"Must be one of: Always or As Required");
			} else if(quoteAction.equals(QUOTE_ALWAYS)) {
				o = configuration.getPropertyValue(TYPE_OF_QUOTING);
				if(o instanceof OptionPropertyValue) {
					final String type = ((OptionPropertyValue) o).value;
					if(NONE.equals(type)) {
						String err = "Can not have always quote output with no quoting option";
						configuration.setPropertyUnusable(QUOTE_OUTPUT, err);
						configuration.setPropertyUnusable(TYPE_OF_QUOTING, err);
					}
				}
			}
		}

	}

	@Override
	public void setProperties(ConfigObject owner, Map properties, TBeanConfiguration configuration) {
		// A missing separator falls back to the default comma.
		String propertySeparator = (String) properties.get(separatorPropertyName());
		_separator = (propertySeparator != null) ? StringUtils.interpEscapes(propertySeparator) : ",";
		if(_separator != null) {
			// These are cached for indexOf and readString during parsing.
			_separatorLength = _separator.length();
			_sepAsArray = _separator.toCharArray();
		}
		// This is reset on each call, so a map without QuoteOutput does not keep an earlier Always
		// setting.
		_alwaysQuoteOutput = false;
		OptionPropertyValue tmp = (OptionPropertyValue) properties.get(QUOTE_OUTPUT);
		if(tmp != null) {
			final String quoteAction = tmp.value;
			if(quoteAction.equals(QUOTE_ALWAYS)) {
				_alwaysQuoteOutput = true;
			}
		}
		_typeOfQuoting = SINGLE_AND_DOUBLE;
		tmp = (OptionPropertyValue) properties.get(TYPE_OF_QUOTING);
		if(tmp != null) {
			_typeOfQuoting = tmp.value;
		}
		// _additionalCharsToQuote and _fillChar are assigned only when present, so a later call
		// that omits them keeps the earlier values.
		String additionalQuotes = (String) properties.get(ADDITIONAL_CHARACTERS_TO_QUOTE);
		if(additionalQuotes != null) {
			_additionalCharsToQuote = StringUtils.interpEscapes(additionalQuotes);

		}
		String propertyFillChar = (String) properties.get(FILLCHAR_NAME);
		if(propertyFillChar != null) {
			_fillChar = StringUtils.interpEscapes(propertyFillChar).charAt(0);
		}

		Boolean trailing = (Boolean) properties.get(LAST_SEPARATOR);

		// A missing flag counts as false.
		_outputLastSeparator = trailing != null && trailing.booleanValue();

	}

	/**
	 * Keeps the three separator fields in step, and interprets escapes the same way as the
	 * property value.
	 */
	public void setSeparator(String separator) {
		_separator = StringUtils.interpEscapes(separator);
		_separatorLength = _separator.length();
		_sepAsArray = _separator.toCharArray();
	}

	/***********************
	 * Parsing methods
	 **********************/

	public short parseField(MomNode newNode, ReadableMessageContent messageContent)
			throws MomNodeException, CharacterCodingException {
		// startData moves past an opening quote, endData marks the end of the payload, and endPos
		// is where reading resumes after the separator. Returns TYPE_ABSENT if nothing was read,
		// SKIP_EMPTY_PARCEL for an empty payload, and PRESENT otherwise.
		int startData = messageContent.getPosition();
		// Trimming is cleared for a field closed by a quote, so padding inside quotes is kept.
		boolean doTrim = _fillChar != null;
		String content = null;
		int endData;
		int endPos;

		try {           
			char ch = messageContent.peekChar(startData);      
			// Under Single And Double either quote opens a field, and under Double Only only '"'
			// does. ch is kept as the closing quote to search for.
			if((SINGLE_AND_DOUBLE.equals(_typeOfQuoting) && (ch == SINGLE_QUOTE || ch == DOUBLE_QUOTE))
					|| (DOUBLE_ONLY.equals(_typeOfQuoting) && ch == DOUBLE_QUOTE)) {

				startData++;
				messageContent.setPosition(startData);
				endData = messageContent.indexOf(ch);

				if(endData == -1) {

					// Double Only reports an empty span and then throws.
					endData = startData;
					if (DOUBLE_ONLY.equals(_typeOfQuoting)) {

						endPos = messageContent.getPosition();

						newNode.foundByParser(endPos, startData, endData);

						throw new ParseException("Unmatched quote character", null);
					} else {
						// We don't support unmatched quotes for
						// "Single and Double" at the moment.
						// Treat it as an unquoted field.
						--startData;
						// The position is rewound onto the quote so the quote becomes data. For
						// example, 'abc,def with a comma separator gives the payload 'abc, and
						// reading resumes at def.
						messageContent.setPosition(startData);
						endData = messageContent.indexOf(_sepAsArray);
						if(endData == -1) {
							endData = messageContent.getLimit();
						}
						messageContent.setPosition(endData);
					}

				} else {

					// Move beyond the second occurrence of the quote
					messageContent.setPosition(endData + 1);
					doTrim = false; // No padding allowed within quotes
				}               


				// endPos first sits just past the closing quote, so errors report it. readString
				// consumes the separator when it is present, and an empty result means the payload
				// has ended.
				endPos = messageContent.getPosition();
				String sep = messageContent.readString(_separatorLength);
				if(!sep.equals(_separator)) {

					if(sep.length() == 0) {
						// We found the end of the payload
						// rather than the separator
						endPos = messageContent.getPosition();
					} else if (!DOUBLE_ONLY.equals(_typeOfQuoting)) {
						// Under Single And Double, anything after the closing quote other than the
						// separator is an error, and the position is put back to just after the
						// quote.
						newNode.foundByParser(endPos, startData, endData);
						messageContent.setPosition(endPos);
						throw new ParseException("Separator does not immediately follow quoted string", null);

					} else if (sep.charAt(0) != '"') {
						endPos = messageContent.getPosition();
						newNode.foundByParser(endPos, startData, endData);

						// Under Double Only, a closing quote not followed by '"' is a stray quote.
						throw new ParseException("An unescaped quote character was encountered", null);
					} else {
						// We read the second quote
						// of a doubled quote
						boolean foundEnd = false;
						// This scans pairs of doubled quotes. For "a""b", with a comma separator:
						// the first quote found is at index 2, and the next char '"' enters the
						// loop. The next quote is at 5, followed by ",", so the loop ends with
						// startData 1 and endData 5.
						while (!foundEnd) {

							endData = messageContent.indexOf(ch);
							if(endData == -1) {
								endPos = messageContent.getPosition();
								newNode.foundByParser(endPos, startData, endData);

								throw new ParseException("Unmatched quote character", null);
							}
							// Move beyond the next occurrence of the quote
							messageContent.setPosition(endData + 1);

							endPos = messageContent.getPosition();
							sep = messageContent.readString(_separatorLength);

							if (sep.equals(_separator)) {
								foundEnd = true;
								endPos = messageContent.getPosition();
							} else if (sep.length() == 0) {
								// We found the end of the payload
								// rather than the separator
								foundEnd = true;
								endPos = messageContent.getPosition();
							} else if(sep.charAt(0) != '"') {
								endPos = messageContent.getPosition();
								newNode.foundByParser(endPos, startData, endData);
								throw new ParseException("An unescaped quote character was encountered", null);
							}

							// If we have consumed the whole field and have not found the end-quote ...
							if (messageContent.readExhausted()) {
								break;
							}
						}   
						// The raw span still holds doubled quotes, so a collapsed copy is set
						// directly on a SimpleNode further down. For the example, a""b becomes
						// a"b.
						content = messageContent.peekString(startData, endData);
						// Convert double quote to single quote

						if(content.contains(QUOTE_QUOTE)) {
							content = StringUtils.replace(content,QUOTE_QUOTE, QUOTE);
						}
					}
				} else {
					endPos = messageContent.getPosition();

				}   

			} else {

				// An unquoted field ends at the separator, or at the limit if there is none, and
				// endPos goes past the separator.
				endData = messageContent.indexOf(_sepAsArray);
				if(endData != -1) {
					endPos = endData + _separatorLength;

				} else {
					endPos = messageContent.getLimit();
					endData = endPos;
				}
				if (DOUBLE_ONLY.equals(_typeOfQuoting)) {
					// Throw an error if we have a quote in an unquoted field
					int index = messageContent.indexOf(DOUBLE_QUOTE);
					// Only quotes found before endPos count, so a quote in a later field does not
					// reject this one.
					if((index != -1) && (index < endPos)) {
						newNode.foundByParser(endPos, startData, endData);
						throw new ParseException("Unquoted quote character was encountered", null);
					}
				}
				if(_stringent && SINGLE_AND_DOUBLE.equals(_typeOfQuoting)) {
					//Single and double, since unmatched quotes are
					//are not catered for the only quotes we have found
					// will be in the middle of an unquoted field. Throw
					//an error if there is a doulbe quote before the
					// end of the field in an unquoted field.
					int index = messageContent.indexOf(DOUBLE_QUOTE);
					if((index != -1) && (index < endPos)) {
						newNode.foundByParser(endPos, startData, endData);
						throw new ParseException("Unquoted quote character was encountered", null);
					}
					//Throw an error if there is a single quote before the
					// end of the field in an unquoted field.
					index = messageContent.indexOf(SINGLE_QUOTE);
					if((index != -1) && (index < endPos)) {
						newNode.foundByParser(endPos, startData, endData);
						throw new ParseException("Unquoted quote character was encountered", null);
					}
				}
			}     
		} catch(ReadableMessageContent.UnderflowException u) {

			// If data runs out mid-field and nothing was consumed, the field is absent. Otherwise
			// everything read so far becomes the payload.
			endPos = messageContent.getPosition();
			if (endPos <= startData) return TYPE_ABSENT;
			endData = endPos;
		}   
		if (doTrim) {
			char trimChar = _fillChar.charValue();
			// Fill characters are stripped from both ends of the payload span.
			startData = messageContent.trimFieldLeft(startData, endData, trimChar);
			endData = messageContent.trimFieldRight(startData, endData, trimChar);
		}
 
		// This final report sets the resume position and the payload span. The content override
		// below then replaces the payload of a quoted field that had doubled quotes.
		newNode.foundByParser(endPos, startData, endData);

		if (content != null && newNode instanceof SimpleNode) {
			((SimpleNode) newNode).setPayloadDirectly(content);			
		}

		// A payload with no characters, such as the middle field of a,,b, is skipped as an empty
		// parcel.
		return (startData == endData)
				? SKIP_EMPTY_PARCEL
						: PRESENT;
	}


	@Override
	public short parse(DadNode owner, Map properties, MomNode newNode, ReadableMessageContent messageContent, boolean isOnlyValidPossibility) throws MomNodeException, CharacterCodingException {

		if (newNode instanceof SimpleNode) {
			return parseField(newNode, messageContent);
		} else {
			// The complex node gets the span from the current position to the next separator
			// without consuming it. It returns ATTEMPT unless it is the only possibility, so its
			// children are parsed and the result is settled in getResultOfAttempt.
			int endData = messageContent.indexOf(_sepAsArray);
			int endPos;

			if (endData != -1) {
				endPos = endData + _separatorLength;
			} else {
				endPos = messageContent.getLimit();
				endData = endPos;
			}
			newNode.foundByParser(endPos, messageContent.getPosition(), endData);
			return (isOnlyValidPossibility)
					? PRESENT
							: ATTEMPT;
		}
	}

	@Override
	public short getResultOfAttempt(DadNode owner, Map properties, ComplexNode newNode, ReadableMessageContent messageContent, boolean isOnlyValidPossibility)
			throws MomNodeException, CharacterCodingException {
		// The separator after the children is consumed before the node decides its result.
		consumeTrailingDelimiter(messageContent);
		return newNode.parseAttemptResult(messageContent);
	}

	@Override
	public void parseAfterChildren(DadNode owner, Map properties, MomNode newNode, ReadableMessageContent messageContent, boolean isOnlyValidPossibility)
			throws MomNodeException, CharacterCodingException {

		consumeTrailingDelimiter(messageContent);
	}

	private void consumeTrailingDelimiter(ReadableMessageContent messageContent)
			throws CharacterCodingException {
		int payloadEndPos = messageContent.getPosition();
		// Only an exact separator is consumed. With separator "," and remaining input "x,y", "x"
		// is read and the position is rewound.
		String found = messageContent.readString(_separatorLength);
		if(!found.equals(_separator)) {
			messageContent.setPosition(payloadEndPos);
		}
	}
	
	/***********************
	 * Formatting methods
	 **********************/

	@Override
	public void formatAbsent(EmulatesMomNode absentee, int repetition, int maxRepeats, DadNode dadNode, Map properties, WritableMessageContent messageContent) throws WriteMessageContentException {
		// Children of an absent complex definition are written first.
		ComplexContentInterface cci = dadNode.dgetComplexContent(DadNode.RUNTIME_TREE);
		if (cci != null) {
			ComplexNode.formatChildrenOfAbsentNode(absentee, dadNode, messageContent);
		}

		// The separator is skipped only on the last repetition of the last instance child and the
		// last defined child, with no trailing flag. With maxRepeats 3, repetition 1 still writes
		// it, because 1 < 2.
		if (_outputLastSeparator || repetition < maxRepeats - 1 || !isLastMomChild(absentee) || !isLastDefinedChild(dadNode)) {
			messageContent.append(_separator);
		}
	}

	@Override
	public void formatAfterChildren(DadNode owner, Map properties, ComplexNode node, WritableMessageContent messageContent) throws WriteMessageContentException {
		// Children have already written their own separators, and this adds the one after the
		// whole group.
		postfixSeparator(node, messageContent);
	}

	@Override
	public void format(DadNode owner, Map properties, SimpleNode node, WritableMessageContent messageContent) throws WriteMessageContentException {
		formatSimpleNodeValue(node, messageContent);
		postfixSeparator(node, messageContent);
	}

	protected void formatSimpleNodeValue(SimpleNode node, WritableMessageContent messageContent)
			throws WriteMessageContentException {
		// A null value writes nothing, so only the separator marks the empty field.
		String value = node.getStringValue();

		if(value != null) {

			String quote = quoteRequired(value);
			if(quote != null) {

				if (DOUBLE_ONLY.equals(_typeOfQuoting)) {
					// Double Only escapes by doubling, so a"b is written as "a""b". Single And
					// Double does not escape and instead uses the other quote.
					value = StringUtils.replace(value, QUOTE, QUOTE_QUOTE);
				}
				messageContent.append(quote);
				messageContent.append(value);
				messageContent.append(quote);
			} else {
				messageContent.append(value);
			}
		}
	}

	public boolean outputLastSeparator() {
		return _outputLastSeparator;
	}

	private void postfixSeparator(EmulatesMomNode node, WritableMessageContent messageContent) throws WriteMessageContentException {
		// The separator is written after every node except the last, or after every node when
		// outputLastSeparator is set.
		if (_outputLastSeparator || !isLastMomChild(node)) {
			messageContent.append(_separator);
		}
	}

	private String quoteRequired(String value) {
		// The first quote character found decides: a value whose first quote is '"' gets single
		// quotes, and one whose first is '\'' gets double quotes, so it's becomes "it's".
		// Otherwise the separator, extra characters or the always flag lead to double quotes.
		if(SINGLE_AND_DOUBLE.equals(_typeOfQuoting)) {
			// If the field contains a single quote, 
			// use a double quote to surround it

			for (int idx = 0; idx < value.length(); ++idx) {
				switch(value.charAt(idx)) {
				case DOUBLE_QUOTE:
					return String.valueOf(SINGLE_QUOTE);
				case SINGLE_QUOTE:
					return String.valueOf(DOUBLE_QUOTE);
				default:
					break;
				}
			}

			if(value.contains(_separator)) {
				return String.valueOf(DOUBLE_QUOTE);
			}

			if (isExtraQuoteInString(value)) {
				return String.valueOf(DOUBLE_QUOTE);
			}

			return _alwaysQuoteOutput ? String.valueOf(DOUBLE_QUOTE) : null;
		} else if(DOUBLE_ONLY.equals(_typeOfQuoting)
				&& (value.contains(_separator)
						|| value.contains(QUOTE)
						|| _alwaysQuoteOutput
						|| isExtraQuoteInString(value))
				) {
			// Returns null for any other quoting type, and for Double Only when none of these
			// hold.
			return QUOTE;
		}

		return null;        
	}

	private boolean isExtraQuoteInString(String value) {
		if (_additionalCharsToQuote == null) {
			return false;
		}       
		for (int i = 0; i < _additionalCharsToQuote.length() ; i++){
			// True as soon as any configured character occurs in the value.
			if (value.indexOf(_additionalCharsToQuote.charAt(i)) > -1){
				return true;
			}
		}
		return false;
	}

	/***********************
	 * some utility functions for csv hierarchies
	 **********************/

	private static boolean isLastDefinedChild(DadNode dn) {
		// Climbs while the parent is a CSV group, so a child is last only if every enclosing CSV
		// group is also last; a root counts as last.
		DadNode parent = dn.getParentDadNode();
		if (parent == null) return true;

		// Test for dad siblings
		if (dadHasFollowingDefinitions(dn)) return false;

		// Test parent csvness
		return (isCsvGroup(parent)) ? isLastDefinedChild(parent) : true;
	}

	/**
	 * Instance-tree form of the check, which also requires the final repetition. With maxOccurs 3
	 * only repeat 2 is last. An unbounded child uses the repeat count the parent currently
	 * records, or 0 if the parent is not a ComplexNode.
	 */
	private static boolean isLastMomChild(EmulatesMomNode mom) {
		if (nodeIsTopOfTree(mom)) return true;

		// Test for dad siblings
		if (momHasFollowingDefinitions(mom)) return false;

		// For sequence repeats
		EmulatesMomNode parent = mom.getParent();
		int childIndex = mom.getDefinitionIndex();
		final Occurrence maxOccurs = getMaxOccurs(parent, childIndex);
		final int maxRepeats;
		if (maxOccurs.isUnbounded()) {
			maxRepeats = (parent instanceof ComplexNode) ? ((ComplexNode)parent).getCurrentRepeats(childIndex) : 0;
		} else {
			maxRepeats = maxOccurs.getValue();
		}

		if (mom.getRepeatCount() != maxRepeats - 1) return false;

		// Test parent csvness, with fall-back to dad parent
		return (isCsvGroup(parent.getDadNode())) ? isLastMomChild(parent) : true;
	}

	private static boolean dadHasFollowingDefinitions(DadNode dn) {
		DadNode parent = dn.getParentDadNode();
		// A root definition has no siblings.
		if (parent == null) return false;
		ComplexContentInterface cci = parent.dgetComplexContent(DadNode.RUNTIME_TREE);

		// The sibling position is looked up from the parent's runtime content.
		return childHasFollowingDefinitions(cci, cci.dgetIndexOfChild(dn));
	}

	private static boolean momHasFollowingDefinitions(EmulatesMomNode mom) {
		EmulatesMomNode parent = mom.getParent();
		if (parent == null) return false;
		ComplexContentInterface cci = parent.getDadNode().dgetComplexContent(DadNode.RUNTIME_TREE);

		// The instance's definition index is used, not a lookup by node.
		return childHasFollowingDefinitions(cci, mom.getDefinitionIndex());
	}

	private static boolean childHasFollowingDefinitions(ComplexContentInterface cci, int childIdx) {
		// Any compositor other than SEQUENCE counts as having followers, so the separator is kept.
		// In a sequence of 4 children only index 3 has none.
		return (cci.dgetCompositor().asInt() != Compositor.SEQUENCE)
				|| (childIdx < cci.dgetChildCount() - 1);
	}

	private static Occurrence getMaxOccurs(EmulatesMomNode parent, int childIdx) {
		ComplexContentInterface cci = parent.getDadNode().dgetComplexContent(DadNode.RUNTIME_TREE);
		// The definition child at the instance's definition index supplies the maximum.
		DadNode child = cci.dgetChild(childIdx);
		return child.getMaxOccurs();
	}

	private static boolean isCsvGroup(DadNode dn) {
		Parser parser = dn.dgetParser();

		// A node with no parser also counts as a CSV group.
		return (parser == null)
				|| (parser instanceof RepeatingGroup)
				|| (parser instanceof PositionalGroupParser);
	}

	private static boolean nodeIsTopOfTree(EmulatesMomNode mom) {
		// A null node, or one with no parent, is treated as the top of the tree.
		return mom == null || mom.getParent() == null;
	}
}
