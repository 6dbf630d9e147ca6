/*
 * Reports a refused change of definition, naming the current and requested definitions with their
 * types, then the given reason, all assembled before the superclass constructor runs.
 */
package com.zenvavio.transformer.mom;

import com.zenvavio.transformer.dad.DadNode;
import com.zenvavio.transformer.dad.DadNodeUtils;

public class IllegalTypeChangeException extends ConfigurationRelatedRuntimeException
{
  public IllegalTypeChangeException(DadNode current, DadNode requested, String reason)
    {
      super(makeMessage(current, requested, reason));
    }

  private static String makeMessage(DadNode current, DadNode requested, String reason)
    {
      return "Cannot change definition from " +
             DadNodeUtils.getNameWithType(current) +
             " to " +
             DadNodeUtils.getNameWithType(requested) +
             " - " +
             reason;
    }
}
