/*
 * Base for single-message services whose operation targets a message rather than a mapping.
 * Validation requires a message target. When that target names a ComponentOrType, it must hold a
 * component, type or message reference. getFixedDadNodeFromOperation resolves the node from those
 * references in that order, and the same node is the output node. The input group and the output
 * group are both the target's group. A String parameter is refused in RAW format when that group
 * lacks String content support.
 */
package com.zenvavio.transformer.tbeans.serviceperformers;

import com.ellaria.translator.tbeans.InputFormat;
import com.ellaria.translator.tbeans.OutputFormat;
import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.configfiles.RuntimeContext;
import com.zenvavio.transformer.dad.ComponentOrTypeReference;
import com.zenvavio.transformer.dad.DadNode;
import com.zenvavio.transformer.dad.ExposedServiceOperation;
import com.zenvavio.transformer.dad.MessageDefinitionGroup;
import com.zenvavio.transformer.dad.Property;
import com.zenvavio.transformer.dad.ServiceOperationMessageTarget;
import com.zenvavio.transformer.dad.ServiceOperationTargetChoice;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.dad.smartreferences.MessageDefinitionGroupReference;
import com.zenvavio.transformer.dad.smartreferences.MessageDefinitionReference;
import com.zenvavio.transformer.dad.smartreferences.NamedComponentReference;
import com.zenvavio.transformer.dad.smartreferences.NamedComponentTypeReference;
import com.zenvavio.transformer.mom.ActionException;
import com.zenvavio.transformer.mom.MessageContentFactory;
import com.zenvavio.transformer.mom.MomNode;
import com.zenvavio.transformer.mom.UnrecognizedMessageException;

/** Abstracted service that can be related to some definition of a message, 
 * as opposed to a mapping. This might be a message component, a message type,
 * or a top level message description.
 */
public abstract class MessageBasedService
   extends SingleMessageService
{

   /** Overridden to validate that a message target is given and its ComponentOrType is recognised.
    */
   public void validateConfiguration(ConfigObject owner, TBeanConfiguration configuration)
   {
      // The superclass checks run first. The cast needs the owner to be an
      // ExposedServiceOperation, or it throws ClassCastException.
      super.validateConfiguration(owner, configuration);
      ExposedServiceOperation op = (ExposedServiceOperation)owner;
      ServiceOperationTargetChoice choice = op.getServiceOperationTargetChoice();
      // With no target choice, nothing more is checked and the configuration stays usable.
      if (choice != null)
      {
         // For a target that is a message, check that the object reference exists
         ServiceOperationMessageTarget msgTarget = choice.getServiceOperationMessageTarget();
         if (msgTarget == null)
         {
            configuration.setReferenceUnusable("Message target must be specified");
            return;
         }
         // A null ComponentOrType means the whole group is exposed, the same case
         // exposesEntireGroup reports as true.
         ComponentOrTypeReference cot = msgTarget.getComponentOrType();
         if (cot == null)
            // No checking of this, the whole Object is specified
            return;
         // Any one non-null reference is enough. Only when all three are null is the reference
         // marked unusable.
         NamedComponentReference ncr = cot.getComponentReference();
         if (ncr != null)
            return;
            
         NamedComponentTypeReference nctr = cot.getTypeReference();
         if (nctr != null)
            return;
            
         MessageDefinitionReference mdr = cot.getMessageReference();
         if (mdr != null)
            return;
            
         configuration.setReferenceUnusable("Unrecognised ComponentOrTypeReference");
      }
   }
   
   protected void validateOutputTypeForService(ParameterType type, Property p)
   {
      // All four conditions must hold. For example, a STRING output in a non-RAW format passes
      // even if the group lacks String support.
      if (p != null
          && type == ParameterType.STRING
          && getOutputFormat() == OutputFormat.RAW
          && !MessageContentFactory.supportStringContent(getOutputMDGForOperation()))
         p.setUnusable("Cannot use String unless the group supports String content");
   }

   protected void validateInputTypeForService(ParameterType type, Property p)
   {
      if (p != null
          && type == ParameterType.STRING
          && getInputFormat() == InputFormat.RAW
          && !MessageContentFactory.supportStringContent(getInputMDGForOperation()))
         p.setUnusable("Cannot use String unless the group supports String content");
   }

   /**
    * Component reference wins over type reference, which wins over message reference. The
    * referenced object is cast to DadNode, and null is returned when any link in the chain is
    * missing.
    */
   public DadNode getFixedDadNodeFromOperation()
   {
      ServiceOperationTargetChoice choice = _operationDefinition.getServiceOperationTargetChoice();
      if (choice != null)
      {
         ServiceOperationMessageTarget msgt = choice.getServiceOperationMessageTarget();
         if (msgt != null)
         {
            ComponentOrTypeReference cot = msgt.getComponentOrType();
            if (cot != null)
            {
               // We've got the ComponentOrType, return the DadNode
               NamedComponentReference ncr = cot.getComponentReference();
               if (ncr != null)
                  return (DadNode)ncr.getObject();
               NamedComponentTypeReference nctr = cot.getTypeReference();
               if (nctr != null)
                  return (DadNode)nctr.getObject();
               MessageDefinitionReference mdr = cot.getMessageReference();
               if (mdr != null)
                  return (DadNode)mdr.getObject();
            }
         }
      }
      return null;
   }
         
   public DadNode getOutputDadNode()
   {
      return getFixedDadNodeFromOperation();
   }

   public MomNode getOutputNode(MomNode input, RuntimeContext context)
       throws ActionException, UnrecognizedMessageException
   {
      // The input node itself is returned as the output.
      return input;
   }

   /**
    * True only when a message target exists with no ComponentOrType; false when there is no target
    * choice or no message target.
    */
   public boolean exposesEntireGroup()
   {
      ServiceOperationTargetChoice choice = _operationDefinition.getServiceOperationTargetChoice();
      if (choice != null)
      {
         ServiceOperationMessageTarget msgt = choice.getServiceOperationMessageTarget();
         if (msgt != null)
         {
            ComponentOrTypeReference cot = msgt.getComponentOrType();
            return cot == null;
         }
      }
      return false;
   }
   /**
    * The target choice must not be null here. With no message target the result is null; otherwise
    * the group reference is dereferenced directly.
    */
   public MessageDefinitionGroup getInputMDGForOperation()
   {
      MessageDefinitionGroup mdg = null;
      ServiceOperationTargetChoice choice = _operationDefinition.getServiceOperationTargetChoice();
      ServiceOperationMessageTarget msgTarg = choice.getServiceOperationMessageTarget();
      if (msgTarg != null)
      {
         MessageDefinitionGroupReference gr = msgTarg.getGroupReference();
         mdg = (MessageDefinitionGroup)gr.getObject();
      }
      return mdg;
   }

   public MessageDefinitionGroup getOutputMDGForOperation()
   {
      // Output and input share one group, so both String checks test the same group.
      return getInputMDGForOperation();
   }

}
