/*
 * Foreseen failure that can also supply a longer explanation text.
 */
package com.zenvavio.transformer.tbeans.testers;

import com.zenvavio.interfaces.ForeseenFailure;

public interface ForeseenFailureWithLongExplanation extends ForeseenFailure {
   String getLongExplanation();
}
