/*
 * Unchecked foreseen failure that carries a short message and, separately, a long explanation.
 */
package com.zenvavio.transformer.tbeans.testers;

import com.zenvavio.transformer.caller.ForeseenRuntimeException;

public class ForeseenRuntimeExceptionWithLongExplanation extends ForeseenRuntimeException implements ForeseenFailureWithLongExplanation {

   /**
    * Returned as given by getLongExplanation, and may be null.
    */
   private String _longExplanation;

   public ForeseenRuntimeExceptionWithLongExplanation(String shortMessage, String longExplanation) {
      super(shortMessage);
      _longExplanation = longExplanation;
   }

   @Override
   public String getLongExplanation() {
      return _longExplanation;
   }
}
