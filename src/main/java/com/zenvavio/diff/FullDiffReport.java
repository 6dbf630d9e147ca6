/*
 * Holds the merged marker report from fullDiffReport together with whether that diff found any
 * differences.
 */
package com.zenvavio.diff;

/**
 * <p>
 * FullDiffReport class
 * </p>
 *
 * 
 */
public class FullDiffReport
{

    private boolean _hasDiffs = false;
    private String _report;

    FullDiffReport(boolean diffs, String report)
    {
        _hasDiffs = diffs;
        _report = report;
    }

    public boolean hasDiffs()
    {
        return _hasDiffs;
    }

    public String getReport()
    {
        return _report;
    }

}
