/*
 * Extracts a substring from a three-element input array of source string, 1-based start position
 * and optional length (all strings), and passes the resulting 0-based bounds to
 * UnicodeStringUtils.lenientSubstring.
 */
package com.zenvavio.transformer.tbeans.unicodefrl;

import com.zenvavio.transformer.dad.ActionRuntime;
import com.zenvavio.transformer.dad.FunctionCall;
import com.zenvavio.transformer.tbeans.mappers.SubstrCopy;

import java.util.Map;

/**
 * <p>
 * Title: Trace
 * </p>
 * <p>
 * Description: Copy substring based on start index and length.
 * </p>
 */

public class UnicodeSubstrCopy extends SubstrCopy {

    @Override
    public String mapString(FunctionCall owner, Map properties, ActionRuntime runTime, Object input) {
        Object[] o = (Object[]) input;
        String srcString = (String) o[0];
        String startIndexStr = (String) o[1];
        String lengthStr = (String) o[2];

        int startIndex = 0;
        if (startIndexStr != null) {
            // Converts the 1-based start to a 0-based index, so "2" becomes 1; a null start means
            // index 0.
            startIndex = Integer.parseInt(startIndexStr) - 1;
        }
        int endIndex = -1;
        if (lengthStr != null) {
            int length = Integer.parseInt(lengthStr);
            // The end index is exclusive: start "2" and length "3" give startIndex 1 and endIndex
            // 4.
            endIndex = startIndex + length;
        }
        // Both numbers are parsed before this check, so a non-numeric start or length throws
        // NumberFormatException even when the source is null or the absent-node marker.
        if (srcString == null || srcString.equals("** absent node **")) {
            return "";
        }
        if (endIndex == -1) {
            // no length spec'd - copy to end of srcString
            return UnicodeStringUtils.lenientSubstring(srcString, startIndex);
        } else {
            return UnicodeStringUtils.lenientSubstring(srcString, startIndex, endIndex);
        }
    }
}
