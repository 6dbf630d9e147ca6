package com.zenvavio.transformer.tbeans.swift;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.ActionRuntime;
import com.zenvavio.transformer.dad.DadNode;
import com.zenvavio.transformer.dad.FormatSpecifications;
import com.zenvavio.transformer.dad.FunctionCall;
import com.zenvavio.transformer.dad.MessageDefinitionGroup;
import com.zenvavio.transformer.dad.NodeSpec;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.mom.ActionException;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.SkipAction;
import com.zenvavio.transformer.tbeans.FormatMatch;
import com.zenvavio.transformer.tbeans.StringMapperFunction;
import com.zenvavio.transformer.tbeans.propertytypes.OptionPropertyValue;

import java.util.Map;

/**
 * Copies a string into a multi-line text field. Lines longer than the wrap width
 * of the output's Format are broken, either at the field width or at a word boundary
 * depending on the 'LineWrap' property, using the line delimiter of the defining
 * message group. Each line after the first is prefixed with the optional
 * 'Continuation' string.
 */
public class CopyToMultiLineText extends StringMapperFunction {
	
	
	/**
	 * Width from the output Format's wrap width; set in setProperties before any mapping.
	 */
	private int _maxLineWidth = 0;
	private int _lineWrapMode;
	private String _outputLineDelimiter;
	private int _delimiterLength;
	private String _continuation;
	private int _continuationLength;
	
	
	
	
	public CopyToMultiLineText() {
		super();
	}
	
	
	
	
	



	@Override
	public void validateConfiguration(ConfigObject owner, TBeanConfiguration configuration) {

		NodeSpec ns;

		ns = (NodeSpec) configuration.getPropertyValue(INPUT_NAME); //test it is simple

		if (!ns.dIsSimple())
			configuration.setPropertyUnusable(INPUT_NAME, "Value must be simple type");


		ns = (NodeSpec) configuration.getPropertyValue(OUTPUT_NAME); //test it is simple
		DadNode outDad = ns.dgetDadNode();
		if (outDad.dgetComplexContent(DadNode.RUNTIME_TREE) != null)
			configuration.setPropertyUnusable(OUTPUT_NAME, "Value must be simple type");

		OptionPropertyValue tmp = (OptionPropertyValue) configuration.getPropertyValue(LINEWRAP_NAME);
		String lineWrap = tmp.value;
		if (!lineWrap.equals(NAME_WRAP_WIDTH) && !lineWrap.equals(NAME_WRAP_WORD))
			configuration.setPropertyUnusable(LINEWRAP_NAME, "Illegal wrapping mode: " + lineWrap);

		CopyMultiLineText.validateOutputDefinition(configuration, outDad);

		Object o = configuration.getPropertyValue(CONTINUATION);
		if (o != null && !(o instanceof String))
			configuration.setPropertyUnusable(CONTINUATION, "Value must be of type String");
	}






	@Override
	public void setProperties(ConfigObject owner, Map properties, TBeanConfiguration configuration) {
		NodeSpec outputMNS = (NodeSpec) properties.get(OUTPUT_NAME);
		DadNode dad = outputMNS.dgetDadNode();
		FormatSpecifications fs = dad.dgetFormatSpecifications();
		Map prop = fs.dgetPropertiesMap();



		FormatMatch f = (FormatMatch) prop.get("Format");
		_maxLineWidth = f.getWrapWidth();


		OptionPropertyValue tmp = (OptionPropertyValue) properties.get(LINEWRAP_NAME);
		String mode = tmp.value;



		if (mode.equals(NAME_WRAP_WIDTH))
			_lineWrapMode = WRAP_WIDTH;
		else if (mode.equals(NAME_WRAP_WORD))
			_lineWrapMode = WRAP_WORD;



		MessageDefinitionGroup mdg = dad.getDefiningGroup();
		if (mdg == null)
			_outputLineDelimiter = DEFAULT_LINE_BREAK;
		else
			_outputLineDelimiter = mdg.getMultiLineTextDelimiter();
		// Cached so the wrap loop can step over a delimiter without recomputing its length.
		_delimiterLength = _outputLineDelimiter.length();


		Object o = properties.get(CONTINUATION);
		// A missing Continuation becomes an empty string, which disables prefixing in wrapLines.
		_continuation = o == null ? "" : (String) o;
		_continuationLength = _continuation.length();

	}








	/**
	 * Returns the input wrapped into lines; null or empty input gives an empty string.
	 */
	@Override
	public String mapString(FunctionCall owner, Map properties, ActionRuntime runtime, Object input)
			throws MomNodeException, SkipAction, ActionException {
		String inputStr = (String) input;
		// Empty input returns early, so wrapLines never runs on an empty buffer.
		if (inputStr == null || inputStr.length() <= 0)
			return "";


		StringBuilder output = new StringBuilder(inputStr);

		wrapLines(output);

		return output.toString();
	}




	/**
	 * Inserts line delimiters and continuation strings into the buffer in place.
	 */
	private void wrapLines(StringBuilder buffer) {
		int lineStart = 0;

		while (lineStart < buffer.length()) {
			// The continuation is inserted into the buffer itself, so it counts toward the next
			// line's width.
			if (lineStart > 0 && _continuationLength > 0)
				buffer.insert(lineStart, _continuation);

			int lineEnd = buffer.length();
			// Existing delimiters in the input end a line early, so they are kept rather than
			// rewrapped.
			int delimiterPos = buffer.indexOf(_outputLineDelimiter, lineStart);
			if (delimiterPos != -1)
				lineEnd = delimiterPos;


			int lineLength = lineEnd - lineStart;
			if (lineLength > _maxLineWidth) {
				//too long, wrap here
				lineEnd = lineStart + _maxLineWidth;
				if (_lineWrapMode == WRAP_WORD) {
					// lineEnd is inside the buffer here because the line is longer than the width.
					char ch = buffer.charAt(lineEnd); //at field width
					boolean looking = true;
					int nextLineStart;
					int textStart = lineStart > 0 ? lineStart + _continuationLength : lineStart;


					// Breaking on whitespace: the whitespace run is skipped so the next line
					// starts at a word.
					if (Character.isWhitespace(ch)) {
						nextLineStart = lineEnd + 1;
						//move forward to first non-ws
						looking = true;
						while (looking && nextLineStart < buffer.length()) {
							ch = buffer.charAt(nextLineStart);
							if (Character.isWhitespace(ch))
								nextLineStart++;
							else
								looking = false;
						}


					}

					else {
						//a word was split
						nextLineStart = lineEnd - 1;
						//move backward to first whitespace
						looking = true;
						// Search stops at the text after the continuation; if no whitespace is found
						// nextLineStart stays at textStart.
						while (looking && nextLineStart > textStart) {
							ch = buffer.charAt(nextLineStart);
							if (Character.isWhitespace(ch)) {
								looking = false;
								nextLineStart++; //first char after the whitespace
							}
							else
								nextLineStart--;
						}
					}

					//now seek back
					for (lineEnd = nextLineStart - 1; lineEnd >= textStart; lineEnd--) {
						ch = buffer.charAt(lineEnd);
						if (!Character.isWhitespace(ch)) {
							lineEnd++; //change to first char beyond end
							break;
						}
					}


					// No whitespace in the line at all: a single word longer than the width is
					// split at the width.
					if (lineEnd < textStart) {
						//must break the field
						lineEnd = lineStart + _maxLineWidth;
						nextLineStart = lineEnd;
					}



					//lineEnd will be first whitespace before nextLineStart
					//Now delete those characters
					buffer.delete(lineEnd, nextLineStart);



				}

				//Now insert the new break
				buffer.insert(lineEnd, _outputLineDelimiter);
				// Next line begins right after the inserted delimiter, e.g. width 5 on "abcdefgh"
				// gives "abcde\nfgh".
				lineStart = lineEnd + _delimiterLength;
			}
			else if (lineLength > 0) {
				if (delimiterPos != -1)
					lineStart = lineEnd + _delimiterLength;
				else
					lineStart = lineEnd;
			}

			else {
				// empty line, step over its delimiter
				if (delimiterPos != -1)
					lineStart += _delimiterLength;
			}
		}

	}





	private static final String INPUT_NAME = "Input";
	private static final String OUTPUT_NAME = "Output";
	private static final String LINEWRAP_NAME = "LineWrap";
	private static final String CONTINUATION = "Continuation";

	private static final String NAME_WRAP_WIDTH = "At Field Width";

	private static final String NAME_WRAP_WORD = "At Word Boundary";


	private static final int WRAP_WIDTH = 1;

	private static final int WRAP_WORD = 2;

	

	private static final String DEFAULT_LINE_BREAK = "\n";

}
