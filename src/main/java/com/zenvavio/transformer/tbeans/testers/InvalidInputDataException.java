/*
 * Abstract base for unchecked foreseen failures caused by bad test input data.
 */
package com.zenvavio.transformer.tbeans.testers;

import com.zenvavio.transformer.caller.ForeseenRuntimeException;

public abstract class InvalidInputDataException extends ForeseenRuntimeException {

   protected InvalidInputDataException(String message) {
      super(message);
   }
}
