/*
 * Sorts a list of caller inputs into the slots of the performer's input basket and parses each one
 * into a node. Inputs are matched by parameter name or, when none are named, by position.
 * Subclasses supply how to read and write an input's name, how to parse it for a definition index,
 * and a label used in error messages. makeBasket takes a fresh basket from the performer and fills
 * it. Every mismatch between inputs and definitions ends in an InputMismatchException.
 */
package com.zenvavio.transformer.tbeans.serviceperformers;

import com.zenvavio.transformer.configfiles.InvalidConfigFileException;
import com.zenvavio.transformer.dad.InputOutputDefinition;
import com.zenvavio.transformer.dad.MomNodeBasket;
import com.zenvavio.transformer.dad.NamedActionSet;
import com.zenvavio.transformer.mom.MomNode;
import com.zenvavio.transformer.mom.ParseException;
import com.zenvavio.transformer.mom.UnrecognizedMessageException;
import com.zenvavio.transformer.util.LazyList;

import java.util.List;

public abstract class MomNodeBasketLoader<T>
{
   private final MessageBasketService _performer;
   private final List<T> _inputs;

   protected abstract String getParamName(T input);
   protected abstract void setParamName(T input, String paramName);
   protected abstract MomNode createMomFromInput(T input, int definitionIdx) throws UnrecognizedMessageException
         , ParseException, InvalidConfigFileException;
   protected abstract String getLegendForInputName();

   protected MomNodeBasketLoader(MessageBasketService performer, List<T> inputs)
   {
      _performer = performer;
      _inputs = inputs;
   }

   public final MomNodeBasket makeBasket() throws InputMismatchException, InvalidConfigFileException
                                                   , ParseException, UnrecognizedMessageException
   {
      MomNodeBasket basket = _performer.makeInputBasket();
      fillBasket(basket);
      return basket;
   }

   @SuppressWarnings("unchecked")
   private void fillBasket(MomNodeBasket basket) throws UnrecognizedMessageException
                  , ParseException, InvalidConfigFileException, InputMismatchException
   {
      NamedActionSet nas = _performer.getUpdateDefinition();
      int inputDefinitionCount = nas.getInputDefinitionCount();

      Object[] sortedInputs = new Object[inputDefinitionCount];
      int inputsCount = _inputs.size();

      // Names are required when there are two or more definitions and any is repeating or
      // optional, because position alone cannot then decide the slot. The first input decides
      // whether names are in use, and every later input must agree.
      boolean needNames = needNames(nas);
      boolean usingNames = !(_inputs.isEmpty()) && getParamName(_inputs.get(0)) != null;
      // Without required names, the input count must equal the definition count, unless there is
      // exactly one definition, which takes every input. For example, 2 definitions and 3 inputs
      // throw here; 1 definition and 3 inputs pass, but fail later if that definition is not
      // repeating.
      if(!needNames && inputDefinitionCount != 1 && inputsCount != inputDefinitionCount)
         throw new InputMismatchException("Number of inputs supplied ("+inputsCount+
                  ") is not the same as the number of input definitions for "+nas.getName()+" ("+inputDefinitionCount+")");

      for(int i=0; i<inputsCount; i++)
      {
         T input = _inputs.get(i);
         int definitionIdx;
         String paramName = getParamName(input);
         boolean hasName =  paramName != null;
         if(hasName != usingNames)
            throw new InputMismatchException(getLegendForInputName()+" must be specified for ALL inputs or NO inputs");

         if(paramName == null)
         {
            if(needNames)
               throw new InputMismatchException(nas.getName()+" defines multiple AND repeating or optional inputs therefore all inputs must have a "+getLegendForInputName());
            else
            {
               // An unnamed input goes to slot 0 when there is a single definition, or else to the
               // slot at its own position. The chosen definition's name is then stored on the
               // input.
               if(inputDefinitionCount == 1)
                  definitionIdx = 0;
               else if(i >= inputDefinitionCount)
                  throw new InputMismatchException("There are more inputs than there are input definitions for "+nas.getName());
               else definitionIdx = i;
            }
            paramName = nas.getInputDefinition(definitionIdx).getName().toString();
            setParamName(input, paramName);
         }
         else
         {
            // A named input goes to the first definition with that name, and an unknown name
            // throws.
            definitionIdx = getInputDefinitionIdx(nas, paramName);
            if(definitionIdx < 0)
               throw new InputMismatchException(getLegendForInputName()+" '"+paramName+"' is not the name of an input definition for "+nas.getName());
         }
         // Inputs are collected per slot in arrival order, so several inputs can gather in one
         // slot before the counts are checked.
         sortedInputs[definitionIdx] = LazyList.add(sortedInputs[definitionIdx], input);
      }
      // Second pass, over definitions in order: a mandatory definition with no input throws, a
      // repeating one appends each parsed node, and a non-repeating one accepts at most one input.
      for(int i=0; i<inputDefinitionCount; i++)
      {
         InputOutputDefinition iod = nas.getInputDefinition(i);
         int mCount = LazyList.size(sortedInputs[i]);
         if(!iod.getOptional() && mCount == 0)
            throw new InputMismatchException("No input was provided for mandatory definition "
                     + iod.getName()+" in "+nas.getName());

         if(iod.getRepeating())
         {
            for(int j=0; j<mCount; j++)
            {
               T input = (T)LazyList.get(sortedInputs[i], j);
               MomNode mom = createMomFromInput(input, i);
               // Null nodes are skipped only for repeating slots; a single slot receives whatever
               // createMomFromInput returned.
               if(mom!=null) basket.addRepeatingNode(mom, i);
            }
         }
         else
         {
            if(mCount == 1)
            {
               T input = (T)LazyList.get(sortedInputs[i], 0);
               MomNode mom = createMomFromInput(input, i);
               basket.putNode(mom, i);
            }
            else if(mCount > 1)
               throw new InputMismatchException("Multiple inputs were provided for non-repeating definition "
                        + iod.getName()+" in "+nas.getName());
         }

      }

   }

   /**
    * Linear search returning the first input definition whose name matches, or -1 when none does.
    */
   private static int getInputDefinitionIdx(NamedActionSet nas, String inputDefinitionName)
   {
      int inCount = nas.getInputDefinitionCount();
      for(int i=0; i<inCount; i++)
      {
         InputOutputDefinition inputDefinition = nas.getInputDefinition(i);
         if(inputDefinition.getName().strequals(inputDefinitionName))
            return i;
      }
      return -1;
   }

   /**
    * Zero or one definitions never need names. Otherwise names are needed as soon as one
    * definition is repeating or optional: [A, optional B] gives true, while two mandatory single
    * definitions give false.
    */
   private static boolean needNames(NamedActionSet nas)
   {
      int inputDefinitionCount = nas.getInputDefinitionCount();
      switch(inputDefinitionCount)
      {
         case 0:
         case 1: return false;
         default:
         {
            for(int i=0; i<inputDefinitionCount; i++)
            {
               InputOutputDefinition iod = nas.getInputDefinition(i);
               if(iod.getRepeating() || iod.getOptional())
                  return true;
            }
            return false;
         }
      }
   }

}
