package com.zenvavio.diff;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.incava.diff.Diff;
import org.incava.diff.Difference;

/**
 * <p>
 * IncavaDiff wraps the Incava Java Diff algorithm.
 * </p>
 *
 * 
 */
class IncavaDiff
{

   /**
    * Report lines end with LF, unlike the CRLF used in DiffUtils reports.
    */
   private static final String NEWLINE = "\n";
   private static final String SEPARATOR = "---";

   private String[] _from;

   private String[] _to;

   private Diff _diff;

   private String _fromLabel;

   private String _toLabel;

   /**
    * A null comparator is passed straight to the Incava Diff.
    */
   IncavaDiff(String fromLabel, String[] fromLines, String toLabel, String[] toLines, Comparator comparator)
   {
      _fromLabel = fromLabel;
      _from = fromLines;

      _toLabel = toLabel;
      _to = toLines;

      _diff = new Diff(_from, _to, comparator);
   }

   IncavaDiff(String fromLabel, String[] fromLines, String toLabel, String[] toLines)
   {
      this(fromLabel, fromLines, toLabel, toLines, null);
   }

   /**
    * returns a List of differences between the given files
    * @return a List of differences between the given files
    */
   @SuppressWarnings("unchecked")
   public List<IDifference> diff()
   {
      List<IDifference> result = new ArrayList<IDifference>();
      // Runs the Incava diff on every call; results are not cached.
      List diffs = _diff.execute();

      // A null result from execute is treated as no differences.
      if (diffs != null)
      {
    	  for (Object o : diffs)
    	  {
    		  Difference diff = (Difference) o;
    		  result.add(new IncavaDifference(_fromLabel, _from, _toLabel, _to, diff));
    	  }

      }

      return result;
   }

   /**
    * returns a string of differences. Use this method to obtain a string report of differences and use <code>diff()</code> to obtain a list of differences.
    * @return a string of differences or <code>null</code> if no differences were identified
    */
   public String getDiffs()
   {
      StringBuilder result = new StringBuilder();

      List<IDifference> diffs = diff();

      for (IDifference diff : diffs)
      {
         result.append(diff.toString());
         result.append(NEWLINE);

         // The left block and its label are written only when lines were deleted.
         if (diff.getLeftLineEnd() != Difference.NONE)
         {
            if (_fromLabel != null)
            {
               result.append(_fromLabel);
               result.append(NEWLINE);
            }

            for (String s : diff.getLeftDifferenceLinesWithLineNumbers())
            {
               result.append(s);
               result.append(NEWLINE);
            }

            // The separator appears only when both sides have lines, that is for a change.
            if (diff.getRightLineEnd() != Difference.NONE)
            {
               result.append(SEPARATOR).append(NEWLINE);
            }
         }

         if (diff.getRightLineEnd() != Difference.NONE)
         {
            if (_toLabel != null)
            {
               result.append(_toLabel);
               result.append(NEWLINE);
            }
            for (String s : diff.getRightDifferenceLinesWithLineNumbers())
            {
               result.append(s);
               result.append(NEWLINE);
            }
         }

      }

      // Null, not an empty string, signals that there were no differences.
      return result.length() > 0 ? result.toString() : null;
   }

}
