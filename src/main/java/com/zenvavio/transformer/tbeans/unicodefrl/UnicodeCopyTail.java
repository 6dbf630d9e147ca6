/*
 * Maps an input array holding a string and a tail length to the last that many Unicode code points
 * of the string; a null or "** absent node **" string gives an empty result, and a null or
 * negative length keeps the string whole.
 */
package com.zenvavio.transformer.tbeans.unicodefrl;

import com.zenvavio.transformer.dad.ActionRuntime;
import com.zenvavio.transformer.dad.FunctionCall;
import com.zenvavio.transformer.tbeans.mappers.CopyTail;

import java.util.Map;

/**
 * An extension to 'normal' copy tail which counts Unicode code points rather than chars
 */
public class UnicodeCopyTail extends CopyTail
{
    public UnicodeCopyTail() {
    }

    @Override
    public String mapString(FunctionCall owner, Map properties, ActionRuntime runtime, Object input) {
        String inputStr = ((String[])input)[0];
        String lengthStr = ((String[])input)[1];
        int last = -1;
        if (lengthStr != null) {
            last = Integer.parseInt(lengthStr);
        }
        if (inputStr == null || inputStr.equals("** absent node **")) {
            return "";
        }
        else {
            int length = inputStr.codePointCount(0, inputStr.length());
            if (last < 0 || length <= last) {
                return inputStr;
            }
            else {
                // For example, 5 code points with a length of 2 skips 3 code points, so a
                // surrogate pair is never split.
                return UnicodeStringUtils.lenientSubstring(inputStr, length - last);
            }
        }
    }
}
