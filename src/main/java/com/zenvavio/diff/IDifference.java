package com.zenvavio.diff;

import java.util.List;

/**
 * <p>
 * IDifference interface
 * </p>
 *
 * 
 */
public interface IDifference
{
   /**
    * NONE means neither side has an end line; MODIFICATION means both sides have one.
    */
   public enum Type {NONE, ADDITION, DELETION, MODIFICATION};

   /**
    * 
    * @return a <code>Type</code>
    */
   public Type getDifferenceType();

   /**
    * 
    * @return an edit script label
    */
   public String getLeftLabel();

   /**
    * 
    * @return an edit script label
    */
   public String getRightLabel();

   /**
    * 
    * @return start line in the left document
    */
   public int getLeftLineStart();

   /**
    * 
    * @return end line in the left document
    */
   public int getLeftLineEnd();

   /**
    * 
    * @return start line in the right document
    */
   public int getRightLineStart();

   /**
    * 
    * @return end line in the right document
    */
   public int getRightLineEnd();

   /**
    * returns a list of differences for the left edit script. Allows users to compare and analyse differences as desired.
    * @return a list of differences or an empty list if no differences were identified
    */
   public List<String> getLeftDifferenceLines();

   /**
    * returns a list of differences for the right edit script. Allows users to compare and analyse differences as desired.
    * @return a list of differences or an empty list if no differences were identified
    */
   public List<String> getRightDifferenceLines();

   /**
    * returns a list of differences for the left edit script (with line numbers). Differences are prefixed with the line number.
    * Allows users to compare and analyse differences as desired.
    *
    * @return a list of differences or an empty list if no differences were identified
    */
   public List<String> getLeftDifferenceLinesWithLineNumbers();

   /**
    * returns a list of differences for the right edit script (with line numbers). Differences are prefixed with the line number.
    * Allows users to compare and analyse differences as desired.
    * @return a list of differences or an empty list if no differences were identified
    */
   public List<String> getRightDifferenceLinesWithLineNumbers();

}
