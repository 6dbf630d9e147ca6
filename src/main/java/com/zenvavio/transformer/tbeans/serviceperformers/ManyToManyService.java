/*
 * Performs services whose target is a mapping. There is no fixed DadNode; the service reports
 * MANY_TO_MANY and supports both rule set kinds. Input and output parameter checks share one
 * routine. It marks a String parameter unusable when any of the mapping's definitions for that
 * direction uses the Binary BOT. It does the same when the format is RAW and a definition's group
 * does not support String content.
 */
package com.zenvavio.transformer.tbeans.serviceperformers;

import com.ellaria.translator.tbeans.InputFormat;
import com.ellaria.translator.tbeans.OutputFormat;
import com.zenvavio.transformer.dad.DadNode;
import com.zenvavio.transformer.dad.InputOutputDefinition;
import com.zenvavio.transformer.dad.MappingDefinition;
import com.zenvavio.transformer.dad.Property;
import com.zenvavio.transformer.dad.ServiceOperationMappingTarget;
import com.zenvavio.transformer.dad.ServiceOperationTargetChoice;
import com.zenvavio.transformer.dad.smartreferences.BusinessObjectTypeReference;
import com.zenvavio.transformer.dad.smartreferences.MappingDefinitionReference;
import com.zenvavio.transformer.mom.MessageContentFactory;

/** Performer of services whose target is a many to many mapping.
 */
public class ManyToManyService
   extends MessageBasketService      
{
      
   public DadNode getFixedDadNodeFromOperation()
   {
      return null;
   }
   
   protected void validateOutputTypeForService(ParameterType type, Property p) {
      validateParameterTypeForService(false, type, p);
   }
      
   protected void validateInputTypeForService(ParameterType type, Property p) {
      validateParameterTypeForService(true, type, p);
   }
   
   /**
    * Leaves p unchanged when p is null, when no mapping target or reference is set, or when the
    * reference does not resolve to a mapping.
    */
   private void validateParameterTypeForService(boolean input, ParameterType type, Property p) 
   {
      if (p == null)
         return;
      ServiceOperationTargetChoice choice = _operationDefinition.getServiceOperationTargetChoice();
      ServiceOperationMappingTarget mapt = choice.getServiceOperationMappingTarget();
      if (mapt != null)
      {
         MappingDefinitionReference ref = mapt.getMappingReference();
         if (ref != null)
         {
            // Some mapping inputs or outputs rule out a String parameter
            boolean requiresBinary = false;
            String validationMsg = null;
            MappingDefinition map = (MappingDefinition)ref.getObject();
            if (map != null)
            {
               // The bound is taken once from the input or output definition count. The labelled
               // break stops at the first definition that forces binary, so only that reason
               // reaches the message. For example, a Binary BOT on input 0 gives "Cannot use
               // String as Binary Bot is used".
               forloop: for (int j = 0, iodSize = input ? map.getInputDefinitionCount() : map.getOutputDefinitionCount(); j < iodSize; j++)
               {
                  InputOutputDefinition iod;
                  if (input)
                     iod = map.getInputDefinition(j);
                  else
                     iod = map.getOutputDefinition(j);
                  // If one of the BOTs is binary then a String cannot be used
                  BusinessObjectTypeReference bot = iod.getBotReference();
                  if (bot != null && bot.strequals("Binary"))
                  {
                     validationMsg = " as Binary Bot is used";
                     requiresBinary = true;
                     break forloop;
                  }
                  DadNode dn = iod.getDadNode();
                  // The RAW test depends only on the direction, so it gives the same answer on
                  // each pass of the loop.
                  boolean raw;
                  if (input)
                     raw = (getInputFormat() == InputFormat.RAW);
                  else
                     raw = (getOutputFormat() == OutputFormat.RAW);
                  // A definition without a DadNode skips the group test and cannot force binary
                  // this way.
                  if (dn != null && raw
                      && !MessageContentFactory.supportStringContent(dn.getDefiningGroup()))
                  {
                     validationMsg = " unless the group supports String content";
                     requiresBinary = true;
                     break forloop;
                  }
               }
               // Only STRING parameters are rejected; other types pass even when binary content is
               // required.
               if (requiresBinary && type == ParameterType.STRING)
                  p.setUnusable("Cannot use String" + validationMsg);
            }
         }
      }
   }

   public DefinitionType getDefinitionType() {
      return DefinitionType.MANY_TO_MANY;
   }

   public RuleSetSupport getRuleSetSupport() {
      return RuleSetSupport.BOTH;
   }


}
