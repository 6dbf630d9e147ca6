package com.zenvavio.transformer.dad;

import com.zenvavio.transformer.configfiles.ConfigDecodable;
import com.zenvavio.transformer.configfiles.ConfigDecodableDecoder;
import com.zenvavio.transformer.configfiles.ConfigFileStructureException;
import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.configfiles.DescriptorsContainer;
import com.zenvavio.transformer.configfiles.ErrorReportRecursion;
import com.zenvavio.transformer.configfiles.OrderedXMLFieldDescriptors;
import com.zenvavio.transformer.configfiles.RuntimeContext;
import com.zenvavio.transformer.configfiles.XMLFieldDescriptor;
import com.zenvavio.transformer.mom.ActionException;
import com.zenvavio.transformer.mom.ConfigurationRelatedActionException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Class definition for ConditionDefinition, which is a reusable boolean rule.
 */
public abstract class ConditionDefinition extends NamedActionSet {



   /** Constructor */
   public ConditionDefinition() { super(); }
  
   /** 
    *  Resets all attributes and subobjects of the receiver
    *  to their initial state (same as new)
    */
   public void init()
   {
     super.init();
   }
  
  
   protected void endConstructionImpl(ConfigDecodableDecoder decoder, ConfigDecodable parent) throws ConfigFileStructureException
    {
      super.endConstructionImpl(decoder, parent);
      // Runs after the superclass has finished its own fields, so the local descriptors here are
      // processed with the inherited ones already in place.
      ConfigObject.endConstruction(ConditionDefinitionDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptors(), ConditionDefinitionDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptorsOffset(), false, this);
    }
  
  
   /**
    *  Private class used to defer the building of our static list of XMLFieldDescriptors 
    *  until it is actually needed by ConfigDecodableDecoder
    */
   private static class ConditionDefinitionDescriptorsHolder
   {
      /**
       * The holder is initialised on first access, so the descriptor list is built only when
       * something first asks for these descriptors.
       */
      private static final DescriptorsContainer DESCRIPTORS_CONTAINER =
          new DescriptorsContainer(
             ConditionDefinition.class,
             NamedActionSet.getNamedActionSetDescriptors(),
             makeConditionDefinitionDescriptors(),
             null);
   }
  
  
   /**
    * ConditionDefinition adds no XML fields of its own, so this list is always empty and all
    * descriptors come from NamedActionSet.
    */
   private static Collection<XMLFieldDescriptor> makeConditionDefinitionDescriptors()
   {
      List<XMLFieldDescriptor> descriptors = new ArrayList<XMLFieldDescriptor>();
      return descriptors;
   }
  
  
    /** Return the full set of XMLFieldDescriptors for this type's XML fields */
   protected static OrderedXMLFieldDescriptors getConditionDefinitionDescriptors()
   {
      return ConditionDefinitionDescriptorsHolder.DESCRIPTORS_CONTAINER.getDescriptors();
   }
   
    /** Return the descriptor of our concrete class */
   protected OrderedXMLFieldDescriptors getDescriptors()
   {
      return getConditionDefinitionDescriptors();
   }
  
 
   protected void buildDesignTime1PostChildren()
   {
      super.buildDesignTime1PostChildren();
      // A condition must end with a return step, otherwise it is flagged with a non-primitive
      // content error at design time.
      setHasNonPrimitiveContentError(!endsWithReturn());
   }
   
   /** Override this method to release any resources set up during buildDesignTime() */
   protected void unbuildDesignTime() 
   {
     super.unbuildDesignTime();
   }
  
   /**
    *  Add any messages about errors detected by buildDesignTime()
    *  This is generally required when code has been emitted that
    *  lets the method compile but which is not catchable by the schema
    */
   public void reportNonPrimitiveProblems(ErrorReportRecursion recursion)
   {
      // Only reports a problem when buildDesignTime() left a failure message; a null message adds
      // nothing.
      if (dgetNonPrimitiveFailMsg() != null) recursion.appendErrorMessage(dgetNonPrimitiveFailMsg());
   }
   
   public boolean evaluate(MomNodeBasket input, RuntimeContext context) throws ActionException
   {
      ActionRuntime runtime = makeRuntime(input, null);
      // The runtime context is set after makeRuntime, so it replaces whatever context the new
      // runtime started with.
      runtime.setRuntimeContext(context);
      return doEvaluate(runtime);
   }
   
   public boolean evaluate(MomNodeBasket input) throws ActionException
   {
      ActionRuntime runtime = makeRuntime(input, null);
      return doEvaluate(runtime);
   }
   
   public boolean evaluate(Object[] input, RuntimeContext context) throws ActionException
   {
      ActionRuntime runtime = makeRuntime(input, null);
      runtime.setRuntimeContext(context);
      return doEvaluate(runtime);
   }
   
   public boolean evaluate(Object[] input, ActionRuntime callingRuntime) throws ActionException
   {
      // Unlike the other overloads, this one builds the runtime from the calling runtime and sets
      // no separate RuntimeContext.
      ActionRuntime runtime = makeRuntime(input, null, callingRuntime);
      return doEvaluate(runtime);
   }
   
   public boolean evaluate(Object[] input) throws ActionException
   {
      // The cast picks the RuntimeContext overload rather than the ActionRuntime one, which would
      // be ambiguous for a bare null.
      return(evaluate(input, (RuntimeContext)null));
   }
   
   protected boolean doEvaluate(ActionRuntime runtime) throws ActionException
   {
      // The actions must leave a Boolean as the runtime result; a result of another type makes the
      // cast below throw ClassCastException.
      rExecuteActions(runtime);
      Boolean result = (Boolean)runtime.getResult();
      // A missing result means the rule finished without a return, and is reported as a
      // configuration problem rather than treated as false.
      if (result == null)
         throw new ConfigurationRelatedActionException(getName().toString() + " did not return a valid result");
      else
         return(result.booleanValue());
   }
}
