/*
 * Returns the last Length characters of a string. validateConfiguration rejects a literal Length
 * below 1 when the bean is configured. At run time mapString receives the input string and the
 * length string together in an Object array and cuts off the tail.
 */
package com.zenvavio.transformer.tbeans.mappers;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.ActionRuntime;
import com.zenvavio.transformer.dad.FunctionCall;
import com.zenvavio.transformer.dad.NodeSpec;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.tbeans.StringMapperFunction;
import com.zenvavio.util.StringUtils;

import java.util.Map;

public class CopyTail extends StringMapperFunction {
    private static final String NAME_LENGTH="Length";
    @Override
    public void validateConfiguration(ConfigObject owner, TBeanConfiguration configuration) {
        NodeSpec nsLength=(NodeSpec)configuration.getPropertyValue(NAME_LENGTH);
        if (nsLength!=null && nsLength.getLiteral()!=null) {
            String length=nsLength.getLiteral().toString();
            // A literal of 0 or below marks the property unusable; a non-numeric literal makes
            // parseInt throw NumberFormatException instead.
            if (Integer.parseInt(length)<1) configuration.setPropertyUnusable(NAME_LENGTH,"Length must be positive");
        }
    }

    @Override
    public String mapString(FunctionCall owner, Map properties, ActionRuntime runtime, Object input) {
        Object[] objArray = (Object[])input;
        String inputStr=(String)objArray[0];
        String lengthStr=(String)objArray[1];
        // With no length given, last stays -1 and the whole input is returned.
        int last=-1;
        if (lengthStr!=null) last = Integer.parseInt(lengthStr);

        if (inputStr!=null && !inputStr.equals("** absent node **")) {
            int length=inputStr.length();
            // A length at or beyond the input size returns the input unchanged.
            if (last<0 || length<=last) return inputStr;
            // The cut starts at index length-last: for "abcdef" and a length of 2, that is index
            // 4.
            return StringUtils.lenientSubstring(inputStr,length-last);
        }
        // Null input, or the absent-node marker string, maps to an empty string.
        return "";
    }
}
