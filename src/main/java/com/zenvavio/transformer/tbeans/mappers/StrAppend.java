/*
 * Appends an input string, with an optional separator, to the current value of the function's
 * single output and returns the combined text. doAppend is public and static so that SubstrAppend
 * can reuse the same joining rules.
 */
package com.zenvavio.transformer.tbeans.mappers;

import com.zenvavio.transformer.dad.ActionRuntime;
import com.zenvavio.transformer.dad.FunctionCall;
import com.zenvavio.transformer.dad.NodeSpec;
import com.zenvavio.transformer.mom.ActionException;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.SkipAction;
import com.zenvavio.transformer.tbeans.StringMapperFunction;

import java.util.Map;

public class StrAppend extends StringMapperFunction {

    @Override
    public String mapString(FunctionCall owner, Map properties, ActionRuntime runtime, Object input) throws MomNodeException, ActionException, SkipAction {

        Object[] inputs = (Object[]) input;
        NodeSpec mns = owner.dgetSingleOutputMNS();
        // inputs[0] is the text to append and inputs[1] is the separator; the current value is
        // read from the output node itself.
        return doAppend(runtime.getStringFromNodeSpec(mns), (String) inputs[0], (String) inputs[1]);

    }

    public static String doAppend(String currentValue, String inputString, String separator) {

        int sepLength = 0;
        if (separator != null) {
            sepLength = separator.length();
        }

        // The marker text "** absent node **" is treated exactly like null on either side.
        if ("** absent node **".equals(inputString)) {
            inputString = null;
        }
        if ("** absent node **".equals(currentValue)) {
            currentValue = null;
        }

        // The separator goes only between two non-empty values. For example, "a" plus "b" with ","
        // gives "a,b", while an empty current value gives just "b" with no leading separator.
        if (currentValue == null || currentValue.isEmpty()) {

            return inputString; // might be null
        }

        if (inputString == null || inputString.isEmpty()) {

            return currentValue;
        }

        // Sized to the exact final length, so the builder never needs to grow.
        StringBuilder sb = new StringBuilder(currentValue.length() + sepLength + inputString.length());
        sb.append(currentValue);
        if (separator != null) {
            sb.append(separator);
        }
        sb.append(inputString);

        return sb.toString();
    }

}
