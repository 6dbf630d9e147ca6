package com.zenvavio.transformer.mom;

import com.zenvavio.transformer.dad.DadNodeUtils;

/**
 * Thrown if a copy operation is attempted between two MomNodes that should not be the 
 * source and destination.
 */
public class IllegalCopyException extends ConfigurationRelatedRuntimeException
{
  public IllegalCopyException(MomNode from, MomNode to)
    {
      // The message names both nodes by their definition, with type.
      super(makeMessage(from, to));
    }

  private static String makeMessage(MomNode from, MomNode to)
    {
      return "Cannot copy from " +
             DadNodeUtils.getNameWithType(from.getDadNode()) +
             " to " +
             DadNodeUtils.getNameWithType(to.getDadNode());
    }
}
