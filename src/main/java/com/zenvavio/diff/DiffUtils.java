/*
 * Computes line differences between two texts through IncavaDiff and returns them as IDifference
 * ranges, as an edit-script string, or as a merged report where each line carries a
 * three-character marker. String overloads split on the delimiter first, and overloads without
 * labels pass null labels. splitDiffReport parses what fullDiffReport writes, so the two depend on
 * the same markers and the CRLF ending.
 */
package com.zenvavio.diff;

import com.zenvavio.util.StringUtils;

import java.util.List;

/**
 * <p>
 * DiffUtils class
 * </p>
 *
 * 
 */
public class DiffUtils
{
    /**
     * Line markers of the merged report; each is exactly three characters, which lets
     * splitDiffReport strip them with substring(3).
     */
    private static final String NONE = "   ";
    private static final String CHANGE_EXP = "|- ";
    private static final String CHANGE_OUT = "|+ ";
    private static final String EXP_ONLY = "-  ";
    private static final String OUT_ONLY = "+  ";
    private static final String EOL = "\r\n";

    private DiffUtils()
    {

    }

    public static List<IDifference> diff(String from, String to, String delimeter)
    {
        String[] fromLines = StringUtils.split(from, delimeter);
        String[] toLines = StringUtils.split(to, delimeter);
        return diff(fromLines, toLines);
    }

    public static List<IDifference> diff(String[] from, String[] to)
    {
        return diff(null, from, null, to);
    }

    public static List<IDifference> diff(String fromLabel, String[] from, String toLabel, String[] to)
    {
        IncavaDiff diff = new IncavaDiff(fromLabel, from, toLabel, to);
        return diff.diff();
    }

    public static List<IDifference> diff(String fromLabel, String from, String toLabel, String to, String delimeter)
    {
        String[] fromLines = StringUtils.split(from, delimeter);
        String[] toLines = StringUtils.split(to, delimeter);
        return diff(fromLabel, fromLines, toLabel, toLines);
    }

    public static String reportDifferences(String from, String to, String delimeter)
    {
        String[] fromLines = StringUtils.split(from, delimeter);
        String[] toLines = StringUtils.split(to, delimeter);
        return reportDifferences(fromLines, toLines);
    }

    public static String reportDifferences(String[] from, String[] to)
    {
        // Null labels make getDiffs print no label line above each side's lines.
        return reportDifferences(null, from, null, to);
    }

    /**
     * Returns null, not an empty string, when there are no differences.
     */
    public static String reportDifferences(String fromLabel, String[] from, String toLabel, String[] to)
    {
        IncavaDiff diff = new IncavaDiff(fromLabel, from, toLabel, to);
        return diff.getDiffs();
    }

    /**
     * Unchanged lines are copied from output only, behind the blank marker; changed ranges get |-
     * and |+ pairs, or single -  or +  lines.
     */
    public static FullDiffReport fullDiffReport(String[] expected, String[] output)
    {
        IncavaDiff diff = new IncavaDiff("", expected, "", output);
        List<IDifference> diffs = diff.diff();
        boolean hasDiffs = !diffs.isEmpty();

        // Index of the next output line not yet written; every line before it is already in the
        // report.
        int outPtr = 0;

        StringBuilder sb = new StringBuilder();

        for (IDifference dif : diffs)
        {
            int delStart = dif.getLeftLineStart();
            int delEnd = dif.getLeftLineEnd();
            int addStart = dif.getRightLineStart();
            int addEnd = dif.getRightLineEnd();

            // The loop below walks one shared index j from the lower start to the higher end.
            int min = Math.min(delStart, addStart);
            int max = Math.max(delEnd, addEnd);

            // Copy the unchanged output lines that come before this difference's added range.
            while (outPtr < addStart)
            {
                sb.append(NONE);
                sb.append(output[outPtr]);
                sb.append(EOL);
                outPtr++;
            }

            for (int j = min; j <= max; j++)
            {
                // j inside both ranges gives a change pair; for example, delete 2..3 and add 2..3
                // gives two |- and |+ pairs.
                if (j <= delEnd && j <= addEnd && j >= delStart && j >= addStart)
                {
                    sb.append(CHANGE_EXP);
                    sb.append(expected[j]);
                    sb.append(EOL);
                    sb.append(CHANGE_OUT);
                    sb.append(output[j]);
                    sb.append(EOL);
                }
                else if (j <= addEnd && j >= addStart)
                {
                    sb.append(OUT_ONLY);
                    sb.append(output[j]);
                    sb.append(EOL);
                }
                else if (j <= delEnd && j >= delStart)
                {
                    sb.append(EXP_ONLY);
                    sb.append(expected[j]);
                    sb.append(EOL);
                }
            }
            // An end of -1 marks no added lines, so no output line was used and the cursor stays
            // at addStart; otherwise it moves past the range, e.g. addEnd 3 gives 4.
            if (addEnd == -1)
            {
                outPtr = addStart;
            }
            else
            {
                outPtr = addEnd + 1;
            }

        }

        // Copy the output lines after the last difference; with no differences this writes all of
        // output.
        while (outPtr < output.length)
        {
            sb.append(NONE);
            sb.append(output[outPtr]);
            sb.append(EOL);
            outPtr++;
        }

        return new FullDiffReport(hasDiffs, sb.toString());
    }

    /**
     * Unmarked lines go to both texts, |- and -  lines to expected, |+ and +  lines to output;
     * lines are joined by CRLF with no trailing terminator.
     */
    public static SplitDiffReport splitDiffReport(String report)
    {
        // An empty report still yields one empty line, which matches no marker and throws.
        String[] lines = report.split(EOL);
        StringBuilder out = new StringBuilder();
        StringBuilder exp = new StringBuilder();
        int outLines = 0;
        int expLines = 0;

        for (String line : lines)
        {
            if (line.startsWith(NONE))
            {
                // The post-increment counts lines so a separator goes only before the second and
                // later lines of each text.
                if (outLines++ != 0)
                {
                    out.append(EOL);
                }
                if (expLines++ != 0)
                {
                    exp.append(EOL);
                }
                out.append(line.substring(3));
                exp.append(line.substring(3));
            }
            else if (line.startsWith(EXP_ONLY) || line.startsWith(CHANGE_EXP))
            {
                if (expLines++ != 0)
                {
                    exp.append(EOL);
                }
                exp.append(line.substring(3));
            }
            else if (line.startsWith(OUT_ONLY) || line.startsWith(CHANGE_OUT))
            {
                if (outLines++ != 0)
                {
                    out.append(EOL);
                }
                out.append(line.substring(3));
            }
            else
            {
                throw new IllegalArgumentException("Line is not from a Diff report: " + line);
            }
        }

        return new SplitDiffReport(out.toString(), exp.toString());
    }
}
