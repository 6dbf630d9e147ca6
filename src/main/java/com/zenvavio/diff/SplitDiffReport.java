/*
 * Holds the output and expected texts that splitDiffReport separates from a merged report.
 */
package com.zenvavio.diff;

/**
 * <p>
 * SplitDiffReport class
 * </p>
 *
 * 
 */
public class SplitDiffReport
{

    private String _out;
    private String _exp;

    SplitDiffReport(String out, String exp)
    {
        _out = out;
        _exp = exp;
    }

    public String getExpected()
    {
        return _exp;
    }

    public String getOutput()
    {
        return _out;
    }

}
