/*
 * Copies a simple text value to a simple output field. It first normalises the value's line breaks
 * and can then re-wrap the text to the output field's line width. setProperties turns the
 * LineBreak and LineWrap options into a delimiter and a mode; only when wrapping does it also read
 * the width, the delimiter between wrapped lines, the empty-line rule and the characters to blank.
 * mapString runs convertLineBreaks, splits the result with wordWrap or splitFieldBoundary, and
 * joins the pieces with formatSplitLinesForOutput, which CombineMultiLineText also uses.
 * validateConfiguration requires simple input and output and, for any wrap mode, an output with a
 * format and a positive width.
 */
package com.zenvavio.transformer.tbeans.swift;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.ActionRuntime;
import com.zenvavio.transformer.dad.DadNode;
import com.zenvavio.transformer.dad.FormatSpecificationTraitKey;
import com.zenvavio.transformer.dad.FormatSpecifications;
import com.zenvavio.transformer.dad.FunctionCall;
import com.zenvavio.transformer.dad.MessageDefinitionGroup;
import com.zenvavio.transformer.dad.NodeSpec;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.mom.ActionException;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.SkipAction;
import com.zenvavio.transformer.tbeans.Converter;
import com.zenvavio.transformer.tbeans.FormatMatch;
import com.zenvavio.transformer.tbeans.StringMapperFunction;
import com.zenvavio.transformer.tbeans.propertyeditors.ListPropertyValue;
import com.zenvavio.transformer.tbeans.propertytypes.OptionPropertyValue;
import com.zenvavio.util.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The <code>CopyMultiLineText</code> replaces line breaks in the input
 * with the configured output delimiter, a space or nothing.
 * It can also line wrap the text that is being copied.
 */
public class CopyMultiLineText extends StringMapperFunction {

    private final static String INPUT_NAME = "Input";
    private final static String OUTPUT_NAME = "Output";
    private final static String LINEBREAK_NAME = "LineBreak";
    private final static String LINEWRAP_NAME = "LineWrap";

    private final static String NAME_BREAK_PRESERVE = "Preserve";
    private final static String NAME_BREAK_REPLACE_WITH_SPACE = "Replace with Space";

    private final static String NAME_WRAP_NONE = "None";
    private final static String NAME_WRAP_WIDTH = "At Field Width";
    private final static String NAME_WRAP_WORD = "At Word Boundary";

    /**
     * Internal codes for the LineWrap option. Any option name other than the two wrap names maps
     * to WRAP_NONE.
     */
    private final static int WRAP_NONE = 0;
    private final static int WRAP_WIDTH = 1;
    private final static int WRAP_WORD = 2;

    private final static String CHARS_TO_REPLACE = "CharsToReplace";
    private final static String COLLAPSE_EMPTY = "CollapseEmptyLines";

    private final static String DEFAULT_LINE_BREAK = "\n";
    private final static String SPACE_LINE_BREAK = " ";
    private final static String NO_LINE_BREAK = "";

    private final static String N_A = "N/A";

    /**
     * _collapseEmptyLine and _charsToReplaceList are set only when a wrap mode is chosen, since
     * only the wrapping branches of mapString read them.
     */
    private boolean _collapseEmptyLine = true;
    private List<String> _charsToReplaceList;

    /**
     * Text that replaces each line break found in the input: the output's line delimiter, a space,
     * or nothing.
     */
    private String _outputDelimiter;
    /**
     * Delimiter placed between wrapped lines. It is never a space or empty, so that wrapped lines
     * always end up on separate lines.
     */
    private String _wrapLineDelimiter;
    private int _lineWrapMode;
    /**
     * Width taken from the output converter's LINE_WIDTH trait. It stays 0 when the trait is
     * absent, a case that validateOutputDefinition flags as unusable.
     */
    private int _maxLineWidth = 0;

    public CopyMultiLineText() {
    }

    /**
     * Validates the added properties are set correctly.
     *
     * @param configuration The <code>TBeanConfiguration</code> containing the properties.
     * @param owner         The <code>ConfigObject</code> containing this tbean instance.
     */
    @Override
    public void validateConfiguration(ConfigObject owner,
                                      TBeanConfiguration configuration) {
        // Input must be simple.
        NodeSpec ns = (NodeSpec) configuration
                .getPropertyValue(INPUT_NAME);
        if (!ns.dIsSimple()) {
            configuration.setPropertyUnusable(INPUT_NAME,
                    "Value must be simple type");
        }
        // Output must be simple.
        ns = (NodeSpec) configuration.getPropertyValue(OUTPUT_NAME);
        DadNode outDad = ns.dgetDadNode();
        if (outDad.dgetComplexContent(DadNode.RUNTIME_TREE) != null) {
            configuration.setPropertyUnusable(OUTPUT_NAME,
                    "Value must be simple type");
        }
        OptionPropertyValue tmp = (OptionPropertyValue) configuration
                .getPropertyValue(LINEWRAP_NAME);
        String lineWrap = tmp.value;
        // The output format and width checks apply only when some wrapping is requested, because
        // unwrapped text needs no width.
        if (!lineWrap.equals(NAME_WRAP_NONE)) {
            validateOutputDefinition(configuration, outDad);
        }
    }

    /**
     * Sets and initialises the configuration properties for the tbean.
     *
     * @param owner         The <code>ConfigObject</code> containing this tbean instance.
     * @param properties    A map for the properties.
     * @param configuration The <code>TBeanConfiguration</code> containing the properties.
     */
    @Override
    public void setProperties(ConfigObject owner, Map properties,
                              TBeanConfiguration configuration) {
        NodeSpec outputMNS = (NodeSpec) properties.get(OUTPUT_NAME);

        OptionPropertyValue tmp = (OptionPropertyValue) properties
                .get(LINEBREAK_NAME);
        String mode = tmp.value;

        // Any LineBreak option other than Preserve or Replace with Space removes breaks entirely.
        if (mode.equals(NAME_BREAK_PRESERVE)) {
            _outputDelimiter = getDefaultOrMDGOutputDelimiter(outputMNS);
        } else if (mode.equals(NAME_BREAK_REPLACE_WITH_SPACE)) {
            _outputDelimiter = SPACE_LINE_BREAK;
        } else {
            _outputDelimiter = NO_LINE_BREAK;
        }

        tmp = (OptionPropertyValue) properties.get(LINEWRAP_NAME);
        mode = tmp.value;

        if (mode.equals(NAME_WRAP_WIDTH)) {
            _lineWrapMode = WRAP_WIDTH;
        } else if (mode.equals(NAME_WRAP_WORD)) {
            _lineWrapMode = WRAP_WORD;
        } else {
            _lineWrapMode = WRAP_NONE;
        }

        if (_lineWrapMode != WRAP_NONE) {
            DadNode dn = outputMNS.dgetDadNode();
            Converter converter = dn.dgetConverter();

            Integer lineWidth = converter
                    .getFormatSpecificationTrait(FormatSpecificationTraitKey.LINE_WIDTH);
            if (lineWidth != null) {
                _maxLineWidth = lineWidth.intValue();
            }

            // When breaks become a space or are removed, wrapped lines still need a real break
            // between them, so the output's group delimiter (or "\n") is used. With Preserve, both
            // delimiters are the same.
            if (_outputDelimiter.equals("") || _outputDelimiter.equals(" ")) {
                _wrapLineDelimiter = getDefaultOrMDGOutputDelimiter(outputMNS);
            } else {
                _wrapLineDelimiter = _outputDelimiter;
            }

            // CollapseEmptyLines is read from the configuration rather than from the properties
            // map, and it defaults to true when unset.
            Boolean b = (Boolean) configuration
                    .getPropertyValue(COLLAPSE_EMPTY);
            if (b == null) {
                _collapseEmptyLine = true;
            } else {
                _collapseEmptyLine = b.booleanValue();
            }

            ListPropertyValue list = (ListPropertyValue) configuration
                    .getPropertyValue(CHARS_TO_REPLACE);
            if (list != null) {
                List<String> propertyList = list.getListOfStrings();
                // Same rule as in CombineMultiLineText: an empty list or a first entry of "N/A"
                // disables replacement, while an absent property gives ":" and "-".
                if ((propertyList.isEmpty())
                        || propertyList.get(0).equals(N_A)) {
                    _charsToReplaceList = null;
                } else {
                    _charsToReplaceList = propertyList;
                }
            } else {
                // null list indicates to the propertiesMap to load default values
                _charsToReplaceList = new ArrayList<String>();
                _charsToReplaceList.add(":");
                _charsToReplaceList.add("-");
            }

        }
    }

    /**
     * Maps the simple value from <code>Input</code>
     * to the <code>Output</code>
     *
     * @param owner      The function call this function is operating on behalf of.
     * @param properties Property map for this action
     * @param runtime    <code>ActionRuntime</code> for this function call.
     * @param input      Value used for input.
     * @return The string used for output.
     */
    @Override
    public String mapString(FunctionCall owner, Map properties,
                            ActionRuntime runtime, Object input)
            throws MomNodeException, SkipAction, ActionException {

        String inputStr = (String) input;
        // Null or empty input maps to an empty string without reaching the wrap logic.
        if ((inputStr != null) && (inputStr.length() > 0)) {
            // first convert line breaks
            StringBuffer output = convertLineBreaks(inputStr.toCharArray());

            // then word wrap it
            if (_lineWrapMode == WRAP_WORD) {
                // Example: "HELLO WORLD FOO" with width 5 wraps to "HELLO", "WORLD" and "FOO",
                // which are then joined by _wrapLineDelimiter.
                List<String> wrappedLines = wordWrap(output.toString(), _maxLineWidth);
                return formatSplitLinesForOutput(wrappedLines, _collapseEmptyLine, _wrapLineDelimiter, _charsToReplaceList);

            } else if (_lineWrapMode == WRAP_WIDTH) {
                List<String> wrappedLines = splitFieldBoundary(output.toString(), _maxLineWidth);
                return formatSplitLinesForOutput(wrappedLines, _collapseEmptyLine, _wrapLineDelimiter, _charsToReplaceList);

            } else {
                // no line wrap
                return output.toString();
            }
        } else {
            return "";
        }
    }

    /**
     * The two checks run independently, so one configuration can have both properties marked
     * unusable. LineWrap is flagged when the output has no format specification or its "Format"
     * entry is neither a FormatMatch nor a String. Output is flagged when its converter gives no
     * LINE_WIDTH or a width of zero or less.
     */
    static void validateOutputDefinition(TBeanConfiguration configuration,
                                         DadNode outDad) {
        FormatSpecifications fs = outDad.dgetFormatSpecifications();
        if ((fs == null)
                || ((!(fs.dgetPropertiesMap().get("Format") instanceof FormatMatch)) && (!(fs
                .dgetPropertiesMap().get("Format") instanceof String)))) {
            configuration
                    .setPropertyUnusable(LINEWRAP_NAME,
                            "Value must be \"None\" unless Output is to a SWIFT-like field");
        }
        Converter converter = outDad.dgetConverter();
        Integer lineWidth = converter
                .getFormatSpecificationTrait(FormatSpecificationTraitKey.LINE_WIDTH);
        if ((lineWidth == null) || (lineWidth.intValue() <= 0)) {
            configuration
                    .setPropertyUnusable(OUTPUT_NAME,
                            "Output must be a multi-line field with a max width");
        }
    }

    // This method converts all new lines and carriage returns in
    // the input stream by the required output seperator.
    private StringBuffer convertLineBreaks(char[] input) {
        // Walks the characters with three flags. newlineSeen and returnSeen mark a single pending
        // '\n' or '\r', and breakHandled marks that a delimiter was already written for the
        // current run of break characters. A second break character completes a pair such as
        // "\r\n" and writes one delimiter. Any further break characters in the same run are
        // swallowed until ordinary text resets breakHandled.
        StringBuffer output = new StringBuffer();
        boolean newlineSeen = false;
        boolean returnSeen = false;
        boolean breakHandled = false;
        for (char ch : input) {
            switch (ch) {
                case '\n':
                    if (breakHandled) {
                        newlineSeen = false;
                    } else if (newlineSeen) {
                        output.append(_outputDelimiter);
                        newlineSeen = false;
                        breakHandled = true;
                    } else if (returnSeen) {
                        output.append(_outputDelimiter);
                        breakHandled = true;
                        returnSeen = false;
                    } else {
                        newlineSeen = true;
                    }
                    break;
                case '\r':
                    if (breakHandled) {
                        returnSeen = false;
                    } else if (returnSeen) {
                        breakHandled = true;
                        output.append(_outputDelimiter);
                        returnSeen = false;
                    } else if (newlineSeen) {
                        output.append(_outputDelimiter);
                        breakHandled = true;
                        newlineSeen = false;
                    } else {
                        returnSeen = true;
                    }
                    break;
                default:
                    // A lone pending break is written when the next ordinary character arrives.
                    // For example, "A\nB" emits the delimiter here, at 'B', while "A\r\n\r\nB"
                    // emits one delimiter at the first '\n' and none for the rest of that run.
                    if (newlineSeen || (returnSeen && !breakHandled)) {
                        output.append(_outputDelimiter);
                        returnSeen = false;
                        newlineSeen = false;
                    }
                    if (breakHandled) {
                        breakHandled = false;
                    }
                    output.append(ch);
            }
        }
        // A lone break at the very end of the input is still pending here and is never written. A
        // trailing pair such as "\r\n" has already produced its delimiter.
        return output;
    }

    /**
     * Gives the output's group delimiter when the output node has a defining group, and "\n"
     * otherwise.
     */
    private String getDefaultOrMDGOutputDelimiter(NodeSpec outputMNS) {
        DadNode dad = outputMNS.dgetDadNode();
        MessageDefinitionGroup mdg = dad.getDefiningGroup();
        if (mdg != null) {
            return mdg.getMultiLineTextDelimiter();
        } else {
            return DEFAULT_LINE_BREAK;
        }
    }

    /**
     * Cuts the text into consecutive pieces of exactly maxLineLength characters, with the last
     * piece holding the remainder: "ABCDEFG" with 3 gives "ABC", "DEF" and "G". maxLineLength must
     * be positive for currentIndex to advance.
     */
    static List<String> splitFieldBoundary(String text, int maxLineLength) {
        List<String> list = new ArrayList<String>();
        int textLength = text.length();
        int currentIndex = 0;
        int lastWrapIndex = 0;
        String splitString;
        while (currentIndex < textLength) {
            currentIndex = Math.min((currentIndex + maxLineLength), textLength);
            splitString = text.substring(lastWrapIndex, currentIndex);
            list.add(splitString);
            lastWrapIndex = currentIndex;
        }
        return list;
    }

    /**
     * Breaks text into lines of at most maxLineLength characters, preferring to end each line at a
     * space and skipping spaces that would start a line. maxLineLength must be positive for
     * startIndex to advance.
     */
    static List<String> wordWrap(String text, int maxLineLength) {
        List<String> list = new ArrayList<String>();
        int endIndex = 0;
        int startIndex = 0;
        int textLength = text.length();
        while (endIndex < textLength) {
            if (text.charAt(startIndex) == ' ') {
                startIndex++;
                endIndex++;
                continue;
            }
            if (startIndex + maxLineLength >= textLength) {
                endIndex = textLength;
            } else {
                int possibleNextSplit = Math.min(textLength - 1,
                        startIndex + maxLineLength);
                // If the character right at the width limit is a space, the line can take the full
                // width. Otherwise the line ends at the last space at or before that limit.
                int nextSpace = text.indexOf(" ", possibleNextSplit);
                if (nextSpace == possibleNextSplit) {
                    endIndex = possibleNextSplit + 1;
                } else {
                    endIndex = Math.min(startIndex + maxLineLength, text
                            .lastIndexOf(" ", possibleNextSplit));
                }
            }
            // With no usable space before the limit, the word is longer than the width and is cut
            // hard: "AB CDEFGH" with width 4 gives "AB", "CDEF" and "GH".
            if (endIndex <= startIndex) {
                endIndex = Math.min(startIndex + maxLineLength, textLength);
            }
            // trimRight drops the space that ended the line, so "HELLO " becomes "HELLO".
            String splitString = StringUtils.trimRight(text.substring(
                    startIndex, endIndex));
            list.add(splitString);
            startIndex = endIndex;
        }
        return list;
    }

    /**
     * Joins the lines with wrapLineDelimiter, which goes only between lines that are kept.
     */
    static String formatSplitLinesForOutput(List<String> output, boolean collapseEmptyLine, String wrapLineDelimiter, List<String> charsToReplaceList) {
        StringBuilder sb = new StringBuilder();

        for (String s : output) {
            // Replacement is skipped while the builder holds at most one character, so the first
            // line keeps its first character. Example: "AB", ":CD", "" and "-EF", with ":" and "-"
            // listed, collapsing on and delimiter "\n", give "AB\n CD\n EF".
            if ((sb.length() > 1) && (charsToReplaceList != null) && (!charsToReplaceList.isEmpty()) && (s.length() > 0)) {
                String firstChar = s.substring(0, 1);
                if (charsToReplaceList.contains(firstChar)) {
                    s = " " + s.substring(1);
                }
            }
            if ((collapseEmptyLine)
                    && ((StringUtils.isWhitespace(s)) || (s.length() == 0))) {
                continue;
            }
            if (sb.length() != 0) {
                sb.append(wrapLineDelimiter);
            }
            sb.append(s);
        }
        return sb.toString();
    }

}
