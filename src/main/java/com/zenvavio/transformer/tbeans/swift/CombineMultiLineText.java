/*
 * Joins the string values of a repeating source node's children into one multi-line string and
 * writes it into a simple destination node. setProperties first fixes three settings: the
 * separator from the output's defining message group, whether empty lines are dropped, and which
 * leading characters are blanked. updateDestination then collects the children in order and passes
 * them to CopyMultiLineText.formatSplitLinesForOutput, so the joining and replacement rules are
 * shared with the wrapping path there.
 */
package com.zenvavio.transformer.tbeans.swift;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.ActionRuntime;
import com.zenvavio.transformer.dad.DadNode;
import com.zenvavio.transformer.dad.MessageDefinitionGroup;
import com.zenvavio.transformer.dad.NodeSpec;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.mom.ActionException;
import com.zenvavio.transformer.mom.IChildNodeSet;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.ParseException;
import com.zenvavio.transformer.mom.SimpleNode;
import com.zenvavio.transformer.mom.SkipAction;
import com.zenvavio.transformer.mom.StructureException;
import com.zenvavio.transformer.tbeans.AER_Aware_ActionFunction;
import com.zenvavio.transformer.tbeans.propertyeditors.ListPropertyValue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CombineMultiLineText extends AER_Aware_ActionFunction {
    private final static String INPUT_NAME = "Input";
    private final static String OUTPUT_NAME = "Output";
    private final static String IGNORE_EMPTY_LINES = "IgnoreEmptyLines";

    private final static String DEFAULT_LINE_BREAK = "\r\n";

    private final static String CHARS_TO_REPLACE = "CharsToReplace";
    private final static String N_A = "N/A";

    /**
     * Separator written between joined lines; it falls back to "\r\n" when the output node has no
     * defining group.
     */
    private String _seperator;
    /**
     * Leading characters that are replaced by a space on later lines. Null means no replacement at
     * all, which differs from the default list of ":" and "-".
     */
    private List<String> _charsToReplaceList;
    private boolean _ignoreEmptyLines;

    @Override
    protected boolean doWorkAffectsDestination() {
        return true;
    }

    @Override
    protected Object getValidObject(
            NodeSpec mns, ActionRuntime runtime)
            throws ActionException, StructureException, ParseException,
            SkipAction {
        // Returns the source node itself rather than a converted value, because updateDestination
        // casts it to IChildNodeSet to read every repeat.
        return mns.rgetSource(runtime);
    }

    @Override
    protected Object doWork(Object input, Object destination,
                            ActionRuntime runtime)
            throws MomNodeException, SkipAction, ActionException {
        // No value is produced here; the joined text is built and stored in updateDestination.
        return null;
    }

    @Override
    public void setProperties(ConfigObject owner, Map properties,
                              TBeanConfiguration configuration) {
        super.setProperties(owner, properties, configuration);
        NodeSpec outputMNS = (NodeSpec) properties.get(OUTPUT_NAME);
        DadNode dad = outputMNS.dgetDadNode();
        MessageDefinitionGroup mdg = dad.getDefiningGroup();

        if (mdg != null) {
            _seperator = mdg.getMultiLineTextDelimiter();
        } else {
            _seperator = DEFAULT_LINE_BREAK;

        }

        // Empty lines are dropped unless the property says otherwise. A String value counts as
        // true only when it reads "true" ignoring case, so "yes" turns dropping off.
        _ignoreEmptyLines = true;
        Object o = properties.get(IGNORE_EMPTY_LINES);
        if (o != null) {
            if (o instanceof Boolean) {
                _ignoreEmptyLines = ((Boolean) o).booleanValue();
            } else if (o instanceof String) {
                _ignoreEmptyLines = Boolean.valueOf((String) o).booleanValue();
            }
        }

        ListPropertyValue list = (ListPropertyValue) configuration.getPropertyValue(CHARS_TO_REPLACE);
        if (list != null) {
            List<String> propertyList = list.getListOfStrings();
            // An empty list, or one whose first entry is "N/A", switches replacement off by
            // setting null. An absent property keeps the defaults below instead.
            if ((propertyList.isEmpty()) || propertyList.get(0).equals(N_A)) {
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

    @Override
    protected void updateDestination(Object input, Object destination, Object output, ActionRuntime runtime) throws MomNodeException {
        // Fails fast on null input, since the cast and getRepeatCount below need a child set.
        if (input == null) {
            throw new IllegalArgumentException("The 'input' argument is null, meaning that would throw later a NullPointerException");
        }
        IChildNodeSet cns = (IChildNodeSet) input;
        // Children are read by index from 0 up to the repeat count, so the line order follows the
        // repeat order. Each child must be a SimpleNode.
        int limit = cns.getRepeatCount();

        List<String> inputList = new ArrayList<>();
        for (int x = 0; x < limit; x++) {
            SimpleNode sn = (SimpleNode) cns.getChild(x);
            String s = sn.getStringValue();
            inputList.add(s);
        }

        // Example: children "AB", "" and ":CD", with empty lines ignored and separator "\r\n",
        // give "AB\r\n CD".
        String outputString = CopyMultiLineText.formatSplitLinesForOutput(inputList, _ignoreEmptyLines, _seperator, _charsToReplaceList);
        ((SimpleNode) destination).setStringValue(outputString, getExceptionMask());
    }
}
