/*
 * Runs one configured update definition (a mapping or a named enrichment) as a service, and builds
 * input baskets whose slots are indexed by input definition. setProperties resolves that
 * definition from the operation's mapping reference, so it has to run before any basket or service
 * method, which read updateDefinition directly. Callers fill a basket through the put methods,
 * fillBasketFromInputs or the item loader. performService then applies input rules, runs the
 * definition, applies output rules and validation, and frees the project's data sources. The
 * result is handed back as the raw output basket, a map keyed by output definition name, or an
 * item basket.
 */
package com.zenvavio.transformer.tbeans.serviceperformers;

import com.zenvavio.transformer.configfiles.ConfigFileContentException;
import com.zenvavio.transformer.configfiles.ConfigFileStructureException;
import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.configfiles.InvalidConfigFileException;
import com.zenvavio.transformer.configfiles.RuntimeContext;
import com.zenvavio.transformer.configfiles.RuntimeContextImpl;
import com.zenvavio.transformer.dad.DadNode;
import com.zenvavio.transformer.dad.DefinitionGroup;
import com.zenvavio.transformer.dad.ExposedServiceOperation;
import com.zenvavio.transformer.dad.InputOutputDefinition;
import com.zenvavio.transformer.dad.MappingDefinition;
import com.zenvavio.transformer.dad.MessageDefinitionGroup;
import com.zenvavio.transformer.dad.MomNodeBasket;
import com.zenvavio.transformer.dad.NamedEnrichmentDefinition;
import com.zenvavio.transformer.dad.ServiceOperationMappingTarget;
import com.zenvavio.transformer.dad.ServiceOperationTargetChoice;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.dad.UpdateDefinition;
import com.zenvavio.transformer.dad.smartreferences.MappingDefinitionReference;
import com.zenvavio.transformer.externalobjects.ObjectToMom;
import com.zenvavio.transformer.mom.ActionException;
import com.zenvavio.transformer.mom.DataException;
import com.zenvavio.transformer.mom.DataStateException;
import com.zenvavio.transformer.mom.MomNode;
import com.zenvavio.transformer.mom.ParseException;
import com.zenvavio.transformer.mom.UnrecognizedMessageException;
import com.zenvavio.transformer.mom.ValidationFailureException;
import com.zenvavio.transformer.transport.Item;
import com.zenvavio.transformer.transport.ItemBasket;

import java.lang.reflect.Array;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public abstract class MessageBasketService extends ServicePerformer{

   /**
    * Resolved in setProperties from the operation's mapping reference and stays null if the
    * reference has no object; only the group and input/output pattern accessors check for null.
    */
   private UpdateDefinition        updateDefinition;

   /**
    * Derived from updateDefinition when one is resolved, and placed into each RuntimeContext that
    * performService uses.
    */
   private InputOutputPattern inputOutputPattern;

   /**
    * Runs these checks only when the superclass left the configuration valid. The owner must be an
    * ExposedServiceOperation because of the cast. The reference is marked unusable when the target
    * choice has no mapping target or that target has no mapping reference.
    */
   public void validateConfiguration(ConfigObject owner, TBeanConfiguration configuration)
   {
      super.validateConfiguration(owner, configuration);
      if(configuration.isValid())
      {
         ExposedServiceOperation operation = (ExposedServiceOperation) owner;
         ServiceOperationTargetChoice choice = operation.getServiceOperationTargetChoice();
         ServiceOperationMappingTarget mapt = choice.getServiceOperationMappingTarget();
         if(mapt == null || mapt.getMappingReference() == null)
            configuration.setReferenceUnusable("Only allowed with individual Mapping"); 
      }
   }
   
   /**
    * The mapping target and its reference are dereferenced without null checks, so this relies on
    * validateConfiguration having rejected operations that lack them. The referenced object is
    * cast to UpdateDefinition.
    */
   @SuppressWarnings("unchecked")
   public void setProperties(ConfigObject owner, Map properties, TBeanConfiguration configuration)
   {
      super.setProperties(owner, properties, configuration);
      ServiceOperationTargetChoice choice = _operationDefinition.getServiceOperationTargetChoice();
      ServiceOperationMappingTarget mapt = choice.getServiceOperationMappingTarget();
      MappingDefinitionReference mdr = mapt.getMappingReference(); 
      updateDefinition = (UpdateDefinition)mdr.getObject();

      if(updateDefinition!=null)
      {
         inputOutputPattern = InputOutputPattern.makeInputOutputPattern(updateDefinition);
      }
   }
   
   public UpdateDefinition getUpdateDefinition()
   {
      return updateDefinition;
   }

   public boolean exposesEntireGroup()
   {
      return false;
   }

   public InputOutputPattern getInputOutputPattern()
   {
      return inputOutputPattern;
   }
   
   /**
    * Both MDG getters go through the definition group and return null when no update definition is
    * set.
    */
   public MessageDefinitionGroup getInputMDGForOperation()
   {
      DefinitionGroup dg = getDefinitionGroup();
      return dg == null ? null : dg.getInputMDG();
   }

   public MessageDefinitionGroup getOutputMDGForOperation()
   {
      DefinitionGroup dg = getDefinitionGroup();
      return dg == null ? null : dg.getOutputMDG();
   }
   
   /**
    * Resolves the update definition's group reference and casts it to DefinitionGroup; the result
    * is null only when updateDefinition is null.
    */
   private DefinitionGroup getDefinitionGroup()
   {
      return updateDefinition == null ? null : 
                  (DefinitionGroup)updateDefinition.getGroupReference().getObject();
   }

   public MomNodeBasket makeInputBasket()
   {
      return updateDefinition.makeInputBasket();
   }
   
   /**
    * A null input returns null before any DAD lookup; any other input is parsed against the DAD of
    * input definition inputIndex.
    */
   public MomNode createMomFromInput(Object input, int inputIndex) throws ParseException
   {
      if(input == null) return null;

      DadNode dad = getInputDadNode(inputIndex);
      return createMomFromInput(input, dad);
   }

   /**
    * A null input leaves the slot untouched, so the basket slot stays empty instead of holding a
    * null node.
    */
   public void putNodeFromInput(MomNodeBasket basket, Object input, int inputIndex) throws ParseException
   {
      if(input != null)
         basket.putNode(createMomFromInput(input, inputIndex), inputIndex);
   }


   /**
    * Parses the string with the DAD of definition inputIndex and puts it as the slot's single
    * node; a null string is ignored.
    */
   public void putNode(MomNodeBasket basket, String inputString, int inputIndex) throws ParseException
   {
      if(inputString != null)
      {
         DadNode dad = getInputDadNode(inputIndex);
         MomNode mom = momFromString(inputString, dad);
         basket.putNode(mom, inputIndex);
      }
   }
   
   /**
    * Same as the string form, but parses the bytes with momFromBytes.
    */
   public void putNode(MomNodeBasket basket, byte[] inputBytes, int inputIndex) throws ParseException
   {
      if(inputBytes != null)
      {
         DadNode dad = getInputDadNode(inputIndex);
         MomNode mom = momFromBytes(inputBytes, dad);
         basket.putNode(mom, inputIndex);
      }
   }
   
   
   /**
    * Appends one node per array element, in array order; the array itself is iterated without a
    * null check.
    */
   public void putRepeatingNode(MomNodeBasket basket, String[] inputString, int inputIndex) throws ParseException
   {
      DadNode dad = getInputDadNode(inputIndex);
      for(String str : inputString)
      {
         MomNode mom = momFromString(str, dad);
         basket.addRepeatingNode(mom, inputIndex);
      }
   }
   
   /**
    * Byte-array form of the repeating put; each element is parsed with momFromBytes and appended
    * in order.
    */
   public void putRepeatingNode(MomNodeBasket basket, byte[][] inputBytes, int inputIndex) throws ParseException
   {
      DadNode dad = getInputDadNode(inputIndex);
      for(byte[] bytes : inputBytes )
      {
         MomNode mom = momFromBytes(bytes, dad);
         basket.addRepeatingNode(mom, inputIndex);
      }
   }
   
      
   /**
    * Appends exactly one parsed node to a repeating slot. Unlike putNodeFromInput, there is no
    * null guard here.
    */
   public void putSingleRepeatingNodeFromInput(MomNodeBasket basket, Object input, int inputIndex) 
                                throws ParseException  
   {                                    
      DadNode dad = getInputDadNode(inputIndex);
      MomNode mom = createMomFromInput(input, dad);
      basket.addRepeatingNode(mom, inputIndex);
   }
   
   public void putSingleRepeatingNode(MomNodeBasket basket, byte[] inputBytes, int inputIndex)
               throws ParseException
   {
      DadNode dad = getInputDadNode(inputIndex);
      MomNode mom = momFromBytes(inputBytes, dad);
      basket.addRepeatingNode(mom, inputIndex);
   }
   
   public void putSingleRepeatingNode(MomNodeBasket basket, String inputString, int inputIndex)
               throws ParseException
   {
      DadNode dad = getInputDadNode(inputIndex);
      MomNode mom = momFromString(inputString, dad);
      basket.addRepeatingNode(mom, inputIndex);
   }
   
   /**
    * Builds the node from a plain object with ObjectToMom, using the DAD's project and defining
    * group name instead of parsing text or bytes.
    */
   public void putNodeAsObject(MomNodeBasket basket, Object input, int inputIndex) 
                                throws DataException, ConfigFileContentException, ConfigFileStructureException   
   {
      DadNode dad = getInputDadNode(inputIndex);
      MomNode mom = ObjectToMom.makeMom(input, dad.getProject(), dad.getDefiningGroup().getName().toString());
      basket.putNode(mom, inputIndex);
   }
   
   /**
    * Object-conversion form that appends one node to a repeating slot.
    */
   public void putSingleRepeatingNodeAsObject(MomNodeBasket basket, Object input, int inputIndex) 
                                throws DataException, ConfigFileContentException, ConfigFileStructureException   
   {
      DadNode dad = getInputDadNode(inputIndex);
      MomNode mom = ObjectToMom.makeMom(input, dad.getProject(), dad.getDefiningGroup().getName().toString());
      basket.addRepeatingNode(mom, inputIndex);
   }
   
   /**
    * Converts and appends each object in array order.
    */
   public void putRepeatingNodeAsObject(MomNodeBasket basket, Object[] inputObjects, int inputIndex) 
                                throws DataException, ConfigFileContentException, ConfigFileStructureException   
   {
      DadNode dad = getInputDadNode(inputIndex);
      for(Object o : inputObjects)
      {
         MomNode mom = ObjectToMom.makeMom(o, dad.getProject(), dad.getDefiningGroup().getName().toString());
         basket.addRepeatingNode(mom, inputIndex);
      }
   }

   /**
    * Passes a null context, which the three-argument form replaces with a fresh
    * RuntimeContextImpl.
    */
   public MomNodeBasket performService(MomNodeBasket inBasket) throws ActionException, ValidationFailureException
   {
      return performService(inBasket, null);
   }

   /**
    * Uses the validation mode configured on this performer.
    */
   public MomNodeBasket performService(MomNodeBasket inBasket, RuntimeContext context) throws ActionException, ValidationFailureException
   {
      return performService(inBasket, context, getOutputValidation());
   }

   public MomNodeBasket performService(MomNodeBasket inBasket, RuntimeContext context, OutputValidation outputValidation) throws ActionException, ValidationFailureException
   {
      if(context == null)
         context = new RuntimeContextImpl();

      // The pattern and each phase are recorded in the context, so code run by rules or the
      // mapping can read them.
      InputOutputPattern.setInputOutputPattern(context, inputOutputPattern);

      MomNodeBasket rtn = null;
      try
      {
      OperationPhase.setOperationPhase(context, OperationPhase.INPUT_RULES);
      //Input
      Iterator iterator = inBasket.iterator();
      while(iterator.hasNext())
      {
         MomNode mn = (MomNode)iterator.next();
         _operationDefinition.rApplyInputRules(mn, context);
      }
      // The check runs only after input rules have been applied to every node, so all input
      // exceptions are gathered before the throw.
      if(inputValidation() && inBasket.basketHasExceptions() )
         throw new ValidationFailureException(getPreCheckFailurePoint(), getErrorReport(inBasket), inBasket.getExceptions());

      // A MappingDefinition produces a new output basket. A NamedEnrichmentDefinition modifies the
      // input basket in place and returns it. Any other definition type leaves rtn null, which
      // skips output rules and validation, and the method returns null.
      OperationPhase.setOperationPhase(context, OperationPhase.MAPPING);
      //Main Mapping
      if(updateDefinition instanceof MappingDefinition)
         rtn = ((MappingDefinition)updateDefinition).makeOutputBasket(inBasket, context);
      else  if(updateDefinition instanceof NamedEnrichmentDefinition)
      {
         ((NamedEnrichmentDefinition)updateDefinition).enrich(inBasket, context);
         rtn = inBasket;
      }
      OperationPhase.setOperationPhase(context, OperationPhase.OUTPUT_RULES);
      //Output
      if(rtn!=null)
      {
         Iterator iterator1 = rtn.iterator();
         while(iterator1.hasNext())
         {
            MomNode mn = (MomNode)iterator1.next();
            _operationDefinition.rApplyOutputRules(mn, context);

         }
         // Every mode other than NONE expands and validates the basket, but only ABORT turns the
         // recorded exceptions into a throw below. Other modes return the basket with its
         // exceptions attached.
         if(outputValidation != OutputValidation.NONE)
         {
            rtn.expandBasket();
            rtn.validateBasket();
         }
      }

      }
      finally
      {
         // Data sources are released whether the phases complete or throw, and before the abort
         // check, so a post-check failure has already freed them.
         freeDataSources(updateDefinition.getProject());
      }
      
      if(outputValidation == OutputValidation.ABORT && rtn!=null && rtn.basketHasExceptions())
         throw new ValidationFailureException(getPostCheckFailurePoint(), rtn.getExceptionReport(), rtn.getExceptions());

      return rtn;
   }

   /**
    * Inputs are positional: element i fills input definition i. A null array is allowed only when
    * there are no definitions, and otherwise the length must match exactly. For definitions
    * [single A, repeating B], inputs {a, new Object[]{b1, b2}} put a at slot 0 and append b1 then
    * b2 at slot 1.
    */
   public MomNodeBasket fillBasketFromInputs(Object... inputs) throws ParseException
   {
      MomNodeBasket inBasket = makeInputBasket();
      int definitionCount = updateDefinition.getInputDefinitionCount();

      if(inputs == null)
      {
         if(definitionCount > 0)
         throw new InputMismatchException("Input array cannot be null");
      }
      else if(inputs.length != definitionCount)
         throw new InputMismatchException("Input array wrong size: "+inputs.length+" (should be "+definitionCount+")");
      else
      {
         for(int i=0; i<definitionCount; i++)
         {
            // A repeating slot's element must be an Object[], because it is cast. A null element
            // for a non-repeating slot is skipped by putNodeFromInput.
            if(inBasket.isNodeRepeating(i))
            {
               Object[] ary = (Object[])inputs[i];
               for(Object o : ary)
               {
                  putSingleRepeatingNodeFromInput(inBasket, o, i);
               }
            }
            else putNodeFromInput(inBasket, inputs[i], i);
         }
      }

      return inBasket;
   }

   /**
    * Items are matched to input definitions by the loader, the service runs with the configured
    * output validation, and each output node becomes an item in a fresh return basket.
    */
   public ItemBasket performService(ItemBasket inputs, RuntimeContext context) throws ActionException, ValidationFailureException
             , ParseException, UnrecognizedMessageException, InvalidConfigFileException
   {
      MomNodeBasket inMNB = new FromItemBasketLoader(inputs.getItems()).makeBasket();
      MomNodeBasket outMNB = performService(inMNB, context);
      ItemBasket returnBasket = makeReturnItemBasket();
      fillItemBasket(outMNB, returnBasket);
      return returnBasket;
   }

   /**
    * Each item is named after the output definition of the node's slot, taken from the iterator's
    * definition index. Its value, validation message and validity come from the wrapper, and the
    * value is cast to T without a check.
    */
   private <T,U extends Item<T>> void fillItemBasket(MomNodeBasket mnb, ItemBasket<T,U> ib)throws DataStateException
   {
      MomNodeBasket.MomNodeIterator it = mnb.iterator();
      while(it.hasNext())
      {
         MomNode outputMom = it.next();
         int definitionIdx = it.definitionIndex();
         String name = updateDefinition.getOutputDefinition(definitionIdx).getName().toString();
         MomNodeWrapper mnw = wrapMom(outputMom);
         U item = ib.createItem(name, (T)mnw.getValue());
         item.setValidationMessage(mnw.getErrorReport());
         item.setValid(mnw.isValid());
         ib.add(item);
      }
   }

   /**
    * The inputs object must be an Object[] laid out as fillBasketFromInputs expects.
    */
   @SuppressWarnings("unchecked")
   public Object performServiceToExposedOutput(Object inputs, RuntimeContext context) throws ActionException, ValidationFailureException, ParseException
   {
      MomNodeBasket inBasket = fillBasketFromInputs((Object[])inputs);
      MomNodeBasket outBasket = performService(inBasket, context);
      return getServiceReturn(inBasket, outBasket);
   }


   /**
    * With a MOM output parameter type the raw output basket is returned. Otherwise each output
    * definition's name maps to its exposed value, and definitions with no value are left out of
    * the map. The input basket supplies only an error report, which is shared by every value.
    */
   @SuppressWarnings("unchecked")
   public Object getServiceReturn(MomNodeBasket inBasket, MomNodeBasket outBasket)throws DataStateException
   {
      if(getOutputParameterType() == ParameterType.MOM)
         return outBasket;
      else
      {
         Class<?> clazz = getExposedReturnValueClass();
         int definitionCount = outBasket.getDefinitionCount();

         Map<String, Object> m = new HashMap<String, Object>(definitionCount);
         String inputError = getErrorReport(inBasket);
         for(int i=0; i<definitionCount; i++)
         {
            String name = updateDefinition.getOutputDefinition(i).getName().toString();

            Object returnValue = getSingleServiceReturn(outBasket, clazz, inputError, i);
            if(returnValue != null)
               m.put(name, returnValue);
         }
         return m;
      }

   }

   /**
    * A repeating slot yields an array whose component type is clazz and whose length is the repeat
    * count, so three repeats give a length-3 array. A repeating slot with no repeats, or an empty
    * single slot, yields null.
    */
   private Object getSingleServiceReturn(MomNodeBasket outBasket, Class<?> clazz, String inputError, int iteration)
                                                      throws DataStateException
   {
      if(outBasket.isNodeRepeating(iteration))
      {
         int count = outBasket.getNumberOfRepeats(iteration);
         if(count > 0)
         {
            Object[] returnValues = (Object[])Array.newInstance(clazz, count);
            for(int j=0; j<count; j++)
            {
               MomNode outputNode = outBasket.getRepeatingNode(iteration, j);
               returnValues[j] = getExposedReturnValue(inputError, wrapMom(outputNode));
            }
            return returnValues;
         }
      }
      else
      {
         MomNode outputNode = outBasket.getNode(iteration);
         if(outputNode != null)
            return getExposedReturnValue(inputError, wrapMom(outputNode));
      }
      return null;
   }

   /**
    * inputIndex must be a valid input definition index; the DAD is the one that definition refers
    * to.
    */
   private DadNode getInputDadNode(int inputIndex)
   {
      InputOutputDefinition ioDef = updateDefinition.getInputDefinition(inputIndex);
      return ioDef.getDadReferee();
   }

   /**
    * Adapts Items to the loader: the item name is the parameter name, and the item value is parsed
    * by the outer createMomFromInput. The label appears in mismatch messages. setParamName writes
    * the resolved definition name back, so unnamed items end up named.
    */
   private class FromItemBasketLoader extends MomNodeBasketLoader<Item>
   {
      private FromItemBasketLoader(List<Item> items)
      {
         super(MessageBasketService.this, items);
      }

      protected String getParamName(Item input)
      {
         return input.getName();
      }

      protected void setParamName(Item input, String paramName)
      {
         input.setName(paramName);
      }

      protected MomNode createMomFromInput(Item input, int definitionIdx)
         throws UnrecognizedMessageException, ParseException, InvalidConfigFileException
      {
         return MessageBasketService.this.createMomFromInput(input.getValue(), definitionIdx);
      }

      protected String getLegendForInputName()
      {
         return "Item Name";
      }
   }
}
