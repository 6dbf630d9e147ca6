/*
 * Adapts one incava Difference into an IDifference: the constructor copies the deleted range as
 * the left side and the added range as the right, and the stored line lists let the getters return
 * the text of each range. getDifferenceType classifies the hunk by which end indices equal
 * Difference.NONE, and toString turns the ranges into an edit-script header such as 3,4c3,5.
 */
package com.zenvavio.diff;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.incava.diff.Difference;

/**
 * <p>
 * IncavaDifference class
 * </p>
 *
 * 
 */
class IncavaDifference implements IDifference
{
   /**
    * Zero-based inclusive line indices into the stored lists; an end of Difference.NONE means that
    * side has no lines.
    */
   private int _rightStartLine;
   private int _rightEndLine;
   private int _leftStartLine;
   private int _leftEndLine;
   private String _leftLabel;
   private String _rightLabel;
   private List<String> _leftLines;
   private List<String> _rightLines;

   IncavaDifference(String fromLabel, String[] fromLines, String toLabel, String[] toLines, Difference diff)
   {
      // Arrays.asList gives list views over the arrays, so the differences read the same line
      // arrays the diff used.
      this(fromLabel, fromLines == null ? null : Arrays.asList(fromLines), toLabel, toLines == null ? null : Arrays.asList(toLines), diff);
   }

   IncavaDifference(String fromLabel, List<String> fromLines, String toLabel, List<String> toLines, Difference diff)
   {
      // Range indices are filled first; labels and lines are set afterwards because the delegated
      // constructor sets only the ranges.
      this(diff);
      _leftLabel = fromLabel;
      _rightLabel = toLabel;
      _leftLines = fromLines;
      _rightLines = toLines;
   }

   IncavaDifference(Difference diff)
   {
      // A null Difference leaves all four indices at 0.
      if (diff != null)
      {
         _rightStartLine = diff.getAddedStart();
         _rightEndLine = diff.getAddedEnd();
         _leftStartLine = diff.getDeletedStart();
         _leftEndLine = diff.getDeletedEnd();
      }
   }

   /* (non-Javadoc)
    * @see IDifference#getLeftLabel()
    */
   @Override
public String getLeftLabel()
   {
      return _leftLabel;
   }

   /* (non-Javadoc)
    * @see IDifference#getRightLabel()
    */
   @Override
public String getRightLabel()
   {
      return _rightLabel;
   }

   /* (non-Javadoc)
    * @see IDifference#getLeftDifferenceLines()
    */
   @Override
public List<String> getLeftDifferenceLines()
   {
      return getDifferenceLines(_leftStartLine, _leftEndLine, _leftLines);
   }

   /* (non-Javadoc)
    * @see IDifference#getRightDifferenceLines()
    */
   @Override
public List<String> getRightDifferenceLines()
   {
      return getDifferenceLines(_rightStartLine, _rightEndLine, _rightLines);
   }

   /* (non-Javadoc)
    * @see IDifference#getLeftDifferenceLinesWithLineNumbers()
    */
   @Override
public List<String> getLeftDifferenceLinesWithLineNumbers()
   {
      return getDifferenceLinesWithLineNumbers(_leftStartLine, _leftEndLine, _leftLines);
   }

   /* (non-Javadoc)
    * @see IDifference#getRightDifferenceLinesWithLineNumbers()
    */
   @Override
public List<String> getRightDifferenceLinesWithLineNumbers()
   {
      return getDifferenceLinesWithLineNumbers(_rightStartLine, _rightEndLine, _rightLines);
   }

   /* (non-Javadoc)
    * @see IDifference#getDifferenceType()
    */
   @Override
public Type getDifferenceType()
   {
      Type result;
      // Both sides present means lines were replaced; only a left range is a deletion, only a
      // right range an addition.
      if (_leftEndLine != Difference.NONE && _rightEndLine != Difference.NONE)
      {
         result = Type.MODIFICATION;
      }
      else if (_leftEndLine != Difference.NONE)
      {
         result = Type.DELETION;
      }
      else if (_rightEndLine != Difference.NONE)
      {
         result = Type.ADDITION;
      }
      else
      {
         result = Type.NONE;
      }
      return result;
   }

   /* (non-Javadoc)
    * @see IDifference#getLeftLineStart()
    */
   @Override
public int getLeftLineStart()
   {
      return _leftStartLine;
   }

   /* (non-Javadoc)
    * @see IDifference#getLeftLineEnd()
    */
   @Override
public int getLeftLineEnd()
   {
      return _leftEndLine;
   }

   /* (non-Javadoc)
    * @see IDifference#getRightLineStart()
    */
   @Override
public int getRightLineStart()
   {
      return _rightStartLine;
   }

   /* (non-Javadoc)
    * @see IDifference#getRightLineEnd()
    */
   @Override
public int getRightLineEnd()
   {
      return _rightEndLine;
   }

   /**
    * returns an <code>Edit Script</code>string report for the difference
    * @return a string representation of the difference in <code>Edit Script</code> format
    */
   @Override
public String toString()
   {
      StringBuilder sb = new StringBuilder();
      String from = diffToString(_leftStartLine, _leftEndLine);
      String to = diffToString(_rightStartLine, _rightEndLine);
      sb.append(from);
      // Example: left 2..3 and right 2..4 give 3,4c3,5. For an addition the left side keeps its
      // raw start, so left start 5 and right 5..5 give 5a6.
      switch (getDifferenceType())
      {
         case MODIFICATION:
            sb.append("c");
            break;
         case ADDITION:
            sb.append("a");
            break;
         case DELETION:
            sb.append("d");
            break;
         default:
            // Type.NONE has no letter, so its name is written between the two ranges.
            sb.append(getDifferenceType());
            break;
      }
      sb.append(to);

      return sb.toString();
   }

   private List<String> getDifferenceLines(int start, int end, List<String> lines)
   {
      List<String> result = new ArrayList<String>();
      if (lines != null)
      {
         // No lines are returned when the list is missing or the start index is not above
         // Difference.NONE; otherwise start..end inclusive.
         if ((start > Difference.NONE))
         {
            for (int i = start; i <= end; i++)
            {
               result.add(lines.get(i));
            }
         }
      }
      return result;
   }

   private List<String> getDifferenceLinesWithLineNumbers(int start, int end, List<String> lines)
   {
      List<String> result = new ArrayList<String>();
      if (lines != null)
      {
         if ((start > Difference.NONE))
         {
            for (int i = start; i <= end; i++)
            {
                // Each line is prefixed with its zero-based index and a space, e.g. index 2 gives
                // "2 text", unlike the one-based numbers in toString.
                StringBuilder sb = new StringBuilder(String.valueOf(i));
                sb.append(" ").append(lines.get(i));
               result.add(sb.toString());
            }
         }
      }
      return result;
   }

   private String diffToString(int start, int end)
   {
      StringBuilder sb = new StringBuilder();
      // A side with no lines prints its raw start without shifting; a real range is shifted to
      // one-based, and only a range of two or more lines adds the ",end" part.
      sb.append(end == Difference.NONE ? start : (1 + start));
      if (end != Difference.NONE && start != end)
      {
         sb.append(",").append(1 + end);
      }
      return sb.toString();
   }

}
