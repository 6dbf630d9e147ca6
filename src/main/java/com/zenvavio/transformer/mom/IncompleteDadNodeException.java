/*
 * Reports a NamedComponentType used directly; the public static makeMessage builds the text,
 * choosing the restriction or incomplete-definition reason by getRequiresRestriction.
 */
package com.zenvavio.transformer.mom;

import com.zenvavio.transformer.dad.DadNode;
import com.zenvavio.transformer.dad.DadNodeUtils;
import com.zenvavio.transformer.dad.NamedComponentType;

public class IncompleteDadNodeException extends ConfigurationRelatedRuntimeException
{
  public IncompleteDadNodeException(DadNode dn)
    {
      super(makeMessage(dn));
    }
  //
  public static String makeMessage(DadNode dn)
    {
      // After unwrapping, the node must be a NamedComponentType or the cast throws
      // ClassCastException.
      NamedComponentType nct = (NamedComponentType)DadNodeUtils.unwrapWrappers(dn);
      return "NamedComponentType " + nct.getName() + " cannot be used directly - " +
             (nct.getRequiresRestriction() ? " it requires restriction" : " it has incomplete definition information");
    }
}
