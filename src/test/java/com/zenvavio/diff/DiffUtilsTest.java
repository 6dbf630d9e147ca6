/*
 * Checks that an empty first line survives a round trip: a full diff report is split back into
 * expected and output text, with lines joined by "\r\n".
 */
package com.zenvavio.diff;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class DiffUtilsTest
{
    @Test
    void splitDiffReportKeepsALeadingBlankLine()
    {
        String report = DiffUtils.fullDiffReport(new String[] { "", "a" }, new String[] { "", "b" }).getReport();

        SplitDiffReport split = DiffUtils.splitDiffReport(report);

        assertEquals("\r\na", split.getExpected());
        assertEquals("\r\nb", split.getOutput());
    }
}
