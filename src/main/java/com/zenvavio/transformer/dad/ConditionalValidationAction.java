package com.zenvavio.transformer.dad;

import com.zenvavio.transformer.configfiles.ConfigDecodable;
import com.zenvavio.transformer.configfiles.ConfigDecodableDecoder;
import com.zenvavio.transformer.configfiles.ConfigFileStructureException;
import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.configfiles.ConfigUpdater;
import com.zenvavio.transformer.configfiles.DescriptorsContainer;
import com.zenvavio.transformer.configfiles.OrderedXMLFieldDescriptors;
import com.zenvavio.transformer.configfiles.XMLFieldDescriptor;
import com.zenvavio.transformer.dad.simpletypes.AER_Action;
import com.zenvavio.transformer.dad.simpletypes.AER_Scenario;
import com.zenvavio.transformer.mom.ActionException;
import com.zenvavio.transformer.mom.DataStateException;
import com.zenvavio.transformer.mom.RepeatException;
import com.zenvavio.transformer.mom.SkipAction;
import com.zenvavio.transformer.util.LazyList;
import com.zenvavio.truncation.Truncatable;
import com.zenvavio.truncation.TruncatableLiteralString;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Entry within ValidationAction which allows
 * action to be conditionally performed
 */
public class ConditionalValidationAction extends ValidationAction  
                                         implements  HasCondition<Condition>
{
   
   /** Gets the Condition which must hold true for the ValidationAction to be
    performed. If not specified, the attribute mustBeTrue defines the state of
    the condition tree which is rules the data invalid */
   public  Condition getCondition()  { return _condition; }
   /** 
    *  Sets the attribute accessed through mutator getCondition().<br/>
    */
   public  void setCondition(Condition aValue, ConfigUpdater originator) 
   {
      Condition oldChild = getCondition();
      if (oldChild != null) 
      {
        // The old condition is finished before replacement so it no longer reports to this parent.
        oldChild.finished();
      }
      _condition = aValue;
      if (aValue != null)
      {
        // Attaching under the name "Condition" keeps the parent link consistent with the
        // descriptor of that name.
        aValue.setContainingObject(this, "Condition");
        setChildState(aValue);
      }
      fireChangedNotification("Condition", -1, oldChild, aValue, originator);
   }

   
   /** Field _condition.*/
   private Condition _condition;

   /**
    *  true for MustBeTrue, false for MustBeFalse.
    */
   public boolean getMustBeTrue()  { return _mustBeTrue; }
   /** 
    *  Sets the attribute accessed through mutator getMustBeTrue().<br/>
    */
   public void setMustBeTrue(boolean aValue, ConfigUpdater originator) 
   {
      // The old value is read before assignment so the notification can report both values.
      boolean oldValue = getMustBeTrue();
      _mustBeTrue = aValue;
      fireChangedNotification("mustBeTrue", -1, oldValue, aValue, originator);
   }

   
   /** Field _mustBeTrue.*/
   private boolean _mustBeTrue;

   /** 
    *  Resets all attributes and subobjects of the receiver
    *  to their initial state (same as new)
    */
   public void init()
   {
     super.init();
     _condition = null;
     // Resetting leaves the rule as MustBeFalse, the same as the boolean default.
     _mustBeTrue = false;
   }
   
   
   protected void endConstructionImpl(ConfigDecodableDecoder decoder, ConfigDecodable parent) throws ConfigFileStructureException
   {
     super.endConstructionImpl(decoder, parent);
     ConfigObject.endConstruction(ConditionalValidationActionDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptors(), ConditionalValidationActionDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptorsOffset(), false, this);
   }
   
   
   /**
    *  Private class used to defer the building of our static list of XMLFieldDescriptors 
    *  until it is actually needed by ConfigDecodableDecoder
    */
   private static class ConditionalValidationActionDescriptorsHolder
   {
      private static final DescriptorsContainer DESCRIPTORS_CONTAINER =
          new DescriptorsContainer(
             ConditionalValidationAction.class,
             ValidationAction.getValidationActionDescriptors(),
             makeConditionalValidationActionDescriptors(),
             null);
   }
   
   
   private static Collection<XMLFieldDescriptor> makeConditionalValidationActionDescriptors()
   {
      List<XMLFieldDescriptor> descriptors = new ArrayList<XMLFieldDescriptor>();
   
      descriptors.add(new XMLFieldDescriptor(
                "Condition",
                "tmd:Condition",
                 XMLFieldDescriptor.ELEMENT_REP,
                1,
                1));
   
      // mustBeTrue is optional (minimum 0); when absent it stays false, meaning MustBeFalse.
      descriptors.add(new XMLFieldDescriptor(
                "mustBeTrue",
                "xs:boolean",
                 XMLFieldDescriptor.ATTRIBUTE_REP,
                0,
                1));
   
      return descriptors;
   }
   
   
    /** Return the full set of XMLFieldDescriptors for this type's XML fields */
   protected static OrderedXMLFieldDescriptors getConditionalValidationActionDescriptors()
   {
      return ConditionalValidationActionDescriptorsHolder.DESCRIPTORS_CONTAINER.getDescriptors();
   }
   
    /** Return the descriptor of our concrete class */
   protected OrderedXMLFieldDescriptors getDescriptors()
   {
      return getConditionalValidationActionDescriptors();
   }
   
    
   
   /** Return an array containing all of the children of type ConfigObject */
   protected ConfigObject[] getFieldValuesOfTypeNested()
   {
      Object list = super.getFieldValuesOfTypeNested();
      if (_condition != null) list = LazyList.add(list, _condition);
      int size = LazyList.size(list);
      
      if (size == 0)
         return(EMPTY_NESTEDOBJ_ARRAY);
      
      if (list instanceof ConfigObject[])
         return (ConfigObject[])list;
      
      ConfigObject[] configObjects = new ConfigObject[size];
      for (int i = 0; i < size; i++)
         configObjects[i] = (ConfigObject)LazyList.get(list, i);
      
      return (configObjects);
   }
   
   
   /** The only AER scenario handled here is that of an absent condition value. */
   private static final int[] APPLICABLE_AER_SCENARIOS = {12};
   /**
    * Returns the shared array itself, so callers must not modify it.
    */
   public int[] getApplicableAERScenarios() { return APPLICABLE_AER_SCENARIOS; }
   
   
   /** 
    * Answer the base set of ActionExceptionSelections that may be 
    * assigned to one or more of the scenarios specified by 
    * getApplicableAERScenarios(). 
    */
   public ActionExceptionSet getSpecificBaseAERSet()
   {
      // Absent conditions are handled with skip-style choices that do not include default values.
      return(ActionExceptionSet.getSkipSetWithoutDefaultValues());
   }

   public boolean specificAERSetIsImmutable()
   {
      return(false);
   }
   
   
   /**
    *  Answer the action name, which depends solely on mustBeTrue.
    */
   protected String getActionName()
   {
      // The name follows the mode only; the condition has no part in it.
      return _mustBeTrue ? "MustBeTrue" : "MustBeFalse";
   }

   /** Answer true. */
   public boolean endsWithReturn()
   {
      return(true);      
   }
   
   int r_absentAction; // for DSE conversion
   
   protected void buildRunTime()
   {
      super.buildRunTime();
      // Assumes the containing object is an ActionStep; this validation action installs its
      // executable on that step.
      ActionStep step = (ActionStep)getContainingObject();

      step.r_executableAction = new MyExecutableAction();

      // Stash any codes required for use in building the Action
      ActionExceptionSet merSet = step.getActionExceptionSet();
      // The absent-condition setting is read once at build time so execute() does not have to look
      // it up each time.
      r_absentAction =
         merSet.getEffectiveAsInt(AER_Scenario.CONDITION_ABSENT);
   }
   
   protected void unbuildRunTime()
   {
      // Clears the cached code so a later run without a rebuild does not reuse a stale setting.
      r_absentAction = 0;
   }

    /** Gets the Truncatable for this element usage.*/
    public Truncatable getTruncatable()
    {
         if (getCondition() != null)
         {
            return(getCondition().getTruncatable());
         }

         // Used only when no condition is set, in which case the label reflects the mode alone.
         String stem = (_mustBeTrue ? "True" : "False");
   
         return(new TruncatableLiteralString("Must Be " + stem));
    }
   
   /**
    * returns a list of ConfigObjects which can be searched by a users search request
    */
   public List<SearchableString> getSearchableStrings()
   {
     // The condition's list is modified in place by addAll, and a missing condition throws
     // NullPointerException.
     List<SearchableString> strings = _condition.getSearchableStrings();
     strings.addAll(super.getSearchableStrings());
     return strings;
   }
   
   


//
// INNER CLASS: Implementation of r_executableAction for this DodAction
//
   class MyExecutableAction implements ActionStep.ExecutableAction
   {
      /** Execute my effect, returning control to the usual logic afterwards */
      public void execute(ActionRuntime runtime)
      throws ActionException, RepeatException, ActionRuntime.BreakpointBreak, SkipAction
      {
         // Pushes exception settings into the condition tree each time, before it is evaluated.
         _condition.pushdownAER();
         
         boolean result = true;
         try
         {
            // Starts at true, but any exception that is not rethrown leaves the evaluated value in
            // place.
            result = _condition.rEvaluate(runtime);
         }
         catch (DataStateException dse)
         {
            // A DataStateException for any other scenario goes to the caller.
            if (dse.getAerScenarioAsInt() == AER_Scenario.CONDITION_ABSENT)
            {
               // The configured absent-condition handling decides the result
               if (r_absentAction == AER_Action.EVALUATE_AS_FALSE)
               {
                  result = false;
               }
               else if (r_absentAction == AER_Action.EVALUATE_AS_TRUE)
               {
                  result = true;
               }
               else
               {
                  // Any other configured action lets the absent-condition exception go to the
                  // caller.
                  throw(dse);
               }
            }
            else
            {
               throw(dse);
            }
         }
         
         boolean failRule = false;
         // The rule fails when the result differs from the mode, so MustBeTrue fails on false and
         // MustBeFalse fails on true.
         if (_mustBeTrue && !result)
         {
            // error: value was false
            failRule = true;
         }
         else if (!_mustBeTrue && result)
         {
            // error: value was true
            failRule = true;
         }

         if (failRule)
         {
            ValidationExceptionDetails det =
               createValidationExceptionDetails(
                  d_exceptionText,
                  d_exceptionTextPieces,
                  getExceptionTextParams(),
                  rgetAttachmentPoint(),
                  rgetRelatedPaths(),
                  runtime);
            
            // A failure is recorded as the runtime result and is not thrown; when the rule passes
            // the result is left alone.
            runtime.setResult(det);
          }
      }   
   }
}
