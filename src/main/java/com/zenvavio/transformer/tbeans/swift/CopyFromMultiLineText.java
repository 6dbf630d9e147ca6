package com.zenvavio.transformer.tbeans.swift;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.ActionRuntime;
import com.zenvavio.transformer.dad.DadNode;
import com.zenvavio.transformer.dad.FunctionCall;
import com.zenvavio.transformer.dad.MessageDefinitionGroup;
import com.zenvavio.transformer.dad.NodeSpec;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.mom.ActionException;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.SkipAction;
import com.zenvavio.transformer.tbeans.StringMapperFunction;
import com.zenvavio.transformer.tbeans.propertytypes.OptionPropertyValue;

import java.util.Map;

/**
 * The <code>CopyFromMultiLineText</code> removes line breaks to allow
 * SWIFT format input to be parsed more easily.
 */
public class CopyFromMultiLineText extends StringMapperFunction {
    private String _inputDelimiter;
    private int _inputDelimiterLength;
    private String _continuation;
    private int _continuationLength;
    private String _combineText;
    private int _combineLength;

    private final static String INPUT_NAME = "Input";
    private final static String OUTPUT_NAME = "Output";
    private final static String COMBINE_TEXT = "CombiningText";
    private final static String CONTINUATION = "Continuation";
    private final static String JOIN_SPACE = "Space";
    private final static String JOIN_LINE_BREAK = "Line Break";

    private final static String DEFAULT_LINE_BREAK = "\n";

    public CopyFromMultiLineText() {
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
        // Any complex content on the output definition marks the output as unusable.
        if (outDad.dgetComplexContent(DadNode.RUNTIME_TREE) != null) {
            configuration.setPropertyUnusable(OUTPUT_NAME,
                    "Value must be simple type");
        }
        // Continuation property must be of type String
        Object o = configuration.getPropertyValue(CONTINUATION);
        if ((o != null) && (!(o instanceof String))) {
            configuration.setPropertyUnusable(CONTINUATION,
                    "Value must be of type String");
        }
    }

    /**
     * Sets and initialises the configuration properties for the tbean.
     *
     * @param properties    A map for the properties.
     * @param configuration The <code>TBeanConfiguration</code> containing the properties.
     * @param owner         The <code>ConfigObject</code> containing this tbean instance.
     */
    @Override
    public void setProperties(ConfigObject owner, Map properties,
                              TBeanConfiguration configuration) {
        NodeSpec inputMNS = (NodeSpec) properties.get(INPUT_NAME);
        DadNode dad = inputMNS.dgetDadNode();
        MessageDefinitionGroup mdg = dad.getDefiningGroup();
        if (mdg == null) {
            _inputDelimiter = DEFAULT_LINE_BREAK;
        } else {
            _inputDelimiter = mdg.getMultiLineTextDelimiter();
        }
        // The length is cached because unwrapLines deletes this many characters at every match.
        _inputDelimiterLength = _inputDelimiter.length();

        Object o = properties.get(CONTINUATION);
        // A missing continuation becomes an empty string, which turns continuation stripping off,
        // since its length is zero.
        _continuation = (o == null) ? "" : (String) o;
        _continuationLength = _continuation.length();

        o = properties.get(COMBINE_TEXT);
        if (o instanceof String) {
            _combineText = (String) o;
            _combineLength = _combineText.length();
        } else if (o instanceof OptionPropertyValue) {
            OptionPropertyValue tmp = (OptionPropertyValue) o;
            String mode = tmp.value;
            if (mode.equals(JOIN_LINE_BREAK)) {
                // "Line Break" rejoins the lines with the input delimiter itself; any unrecognised
                // option or missing property joins them with nothing.
                _combineText = _inputDelimiter;
                _combineLength = _inputDelimiter.length();
            } else if (mode.equals(JOIN_SPACE)) {
                _combineText = " ";
                _combineLength = 1;
            } else {
                _combineText = "";
                _combineLength = 0;
            }
        } else {
            _combineText = "";
            _combineLength = 0;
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
     * @return The string for the output.
     */
    @Override
    public String mapString(FunctionCall owner, Map properties,
                            ActionRuntime runtime, Object input)
            throws MomNodeException, SkipAction, ActionException {
        String inputStr = (String) input;
        if ((inputStr != null) && (inputStr.length() > 0)) {
            StringBuilder output = new StringBuilder(inputStr);
            unwrapLines(output);
            return output.toString();
        } else {
            // Null and empty input both give an empty string.
            return "";
        }
    }

    /**
     * Removes every input delimiter, then strips a continuation marker that follows straight after
     * it, then inserts the combining text in its place.
     */
    private void unwrapLines(StringBuilder buffer) {
        // The search resumes at idx, which points past any inserted combining text, so a delimiter
        // inside the combining text is never matched again.
        for (int idx = buffer.indexOf(_inputDelimiter, 0);
             idx != -1; idx = buffer.indexOf(_inputDelimiter, idx)) {
            // Remove the delimiter characters.
            buffer.delete(idx, idx + _inputDelimiterLength);

            if ((_continuationLength > 0)
                    && (buffer.length() >= idx + _continuationLength)) {
                String tmp = buffer.substring(idx, idx + _continuationLength);
                if (tmp.equals(_continuation)) {
                    buffer.delete(idx, idx + _continuationLength);
                }
            }
            if (_combineLength > 0) {
                buffer.insert(idx, _combineText);
                // Example: with delimiter "\n", continuation "//" and combine " ", "AB\n//CD"
                // becomes "AB CD" and the search resumes at index 3.
                idx += _combineLength;
            }
        }
        return;
    }

}
