/*
 * Declares a message-related service that supports input rule sets only.
 */
package com.zenvavio.transformer.tbeans.serviceperformers;

public class MessageEnrichmentService extends MessageBasedService
{
   public DefinitionType getDefinitionType()
   {
      return DefinitionType.MESSAGE_RELATED;
   }

   public RuleSetSupport getRuleSetSupport()
   {
      return RuleSetSupport.INPUT;
   }
}
