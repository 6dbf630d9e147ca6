/*
 * Input data failure that keeps a message node's exception report and returns it as the long
 * explanation.
 */
package com.zenvavio.transformer.tbeans.testers;

public class InvalidMomNodeException extends InvalidInputDataException implements ForeseenFailureWithLongExplanation {

   private final String _exceptionReport;

   public InvalidMomNodeException(String message, String exceptionReport) {
      super(message);
      _exceptionReport = exceptionReport;
   }

   public String getExceptionReport() {
      return _exceptionReport;
   }

   @Override
   public String getLongExplanation() {
      return getExceptionReport();
   }
}
