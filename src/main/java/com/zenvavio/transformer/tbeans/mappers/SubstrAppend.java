/*
 * Takes a substring of an input text, using a 1-based start and a length, and appends it to the
 * output's current value through StrAppend.doAppend with an optional separator.
 * validateConfiguration checks Start and Length at design time only when they are given as
 * literals. mapString parses the values it receives at run time.
 */
package com.zenvavio.transformer.tbeans.mappers;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.ActionRuntime;
import com.zenvavio.transformer.dad.FunctionCall;
import com.zenvavio.transformer.dad.NodeSpec;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.mom.ActionException;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.SkipAction;
import com.zenvavio.util.StringUtils;

import java.util.Map;

public class SubstrAppend extends StrAppend {

    private static final String NAME_START = "Start";
    private static final String NAME_LENGTH = "Length";

    @Override
    public void validateConfiguration(ConfigObject owner, TBeanConfiguration configuration) {

        super.validateConfiguration(owner, configuration);

        NodeSpec nsStart = (NodeSpec) configuration.getPropertyValue(NAME_START);
        if (nsStart != null && nsStart.getLiteral() != null) {
            String start = nsStart.getLiteral().toString();
            // A literal must parse as an integer; Start counts from 1, so zero or less is
            // rejected.
            if (Integer.parseInt(start) <= 0) {
                configuration.setPropertyUnusable(NAME_START, "must be positive");
            }
        }

        NodeSpec nsLength = (NodeSpec) configuration.getPropertyValue(NAME_LENGTH);
        if (nsLength != null && nsLength.getLiteral() != null) {
            String length = nsLength.getLiteral().toString();
            if (Integer.parseInt(length) < 0) {
                configuration.setPropertyUnusable(NAME_LENGTH, "must be non-negative");
            }
        }
    }

    @Override
    public String mapString(FunctionCall owner, Map properties, ActionRuntime runtime, Object input) throws MomNodeException, ActionException, SkipAction {

        // The input array holds, in order, the text, start, length and separator, all as strings.
        Object[] objArray = (Object[]) input;
        String inputStr = (String) objArray[0];
        String startStr = (String) objArray[1];
        String lengthStr = (String) objArray[2];
        String sepStr = (String) objArray[3];

        int start = 0;
        if (startStr != null) {
            // Converts the 1-based start to a 0-based index; a missing start means the beginning
            // of the text.
            start = Integer.parseInt(startStr) - 1;
        }

        int end = -1;
        if (lengthStr != null) {
            // end is an exclusive index. For example, Start 2 and Length 3 give start 1 and end 4;
            // a missing length leaves end at -1, meaning take the rest of the text.
            end = start + Integer.parseInt(lengthStr);
        }

        NodeSpec mns = owner.dgetSingleOutputMNS();
        String currentValue = runtime.getStringFromNodeSpec(mns);
        String inputSubString;

        if (inputStr == null || inputStr == "** absent node **") {

            inputSubString = null;
        } else if ("".equals(inputStr)) {

            // Empty input gives an empty substring directly, without calling lenientSubstring.
            inputSubString = "";
        } else if (end == -1) {

            inputSubString = StringUtils.lenientSubstring(inputStr, start);
        } else {

            inputSubString = StringUtils.lenientSubstring(inputStr, start, end);
        }

        // A null or empty substring leaves the current value unchanged, and no separator is added.
        return StrAppend.doAppend(currentValue, inputSubString, sepStr);
    }
}
