/*
 * Models a configured if/else-if/else step. It holds one condition with its THEN step list, an
 * ordered list of ELSE-IF entries that each carry a condition and steps, and an optional ELSE step
 * list, all declared through XML field descriptors for the config decoder. Each setter and list
 * mutator calls finished() on the child it replaces, claims the new child and fires a change,
 * insert, delete or resequence notification. buildRunTime flattens the branches into parallel
 * arrays and installs MyExecutableAction on the containing ActionStep, which at run time tries the
 * branches in order and executes at most one.
 */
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

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class IfAction extends ConfigObject implements ActionStepSpecialization, HasCondition<Condition>
{

private Condition _condition;
private ActionSteps _thenAction;
/**
 * Created by init(); every ELSE-IF accessor below indexes into it directly, so init() must have
 * run first.
 */
private List<ConditionalActionSteps> _elseIfAction;
private ActionSteps _elseAction;
/**
 * Labels that buildDesignTime2PostChildren gives each branch's step list; IF_STRING labels the
 * THEN list.
 */
public static final String IF_STRING = "THEN", ELSE_IF_STRING = "ELSEIF", ELSE_STRING = "ELSE";

public IfAction()
{
super();
}

public Condition getCondition()
{
return _condition;
}


/**
 * Calls finished() on the old condition before replacing it, then claims the new one under the
 * field name "Condition". Null is accepted and clears the field, and the notification index is -1
 * because this is not a list field.
 */
public void setCondition(Condition aValue, ConfigUpdater originator)
{
 Condition existing = getCondition();
 if(existing != null)
   existing.finished();
 this._condition = aValue;
 if(aValue != null)
   { aValue.setContainingObject(this, "Condition");
     setChildState(aValue);
   }
 fireChangedNotification("Condition", -1, existing, aValue, originator);
}



public ActionSteps getThenAction()
{
return _thenAction;
}


public void setThenAction(ActionSteps aValue, ConfigUpdater originator)
{
 ActionSteps existing = getThenAction();
 if(existing != null)
   existing.finished();
 this._thenAction = aValue;
 if(aValue != null)
   { aValue.setContainingObject(this, "ThenAction");
     setChildState(aValue);
   }
 fireChangedNotification("ThenAction", -1, existing, aValue, originator);
}



public ConditionalActionSteps getElseIfAction(int index)
{
return _elseIfAction.get(index);
}
public int getElseIfActionCount()
{
return _elseIfAction.size();
}
public int indexOfElseIfAction(ConditionalActionSteps aValue)
{
return _elseIfAction.indexOf(aValue);
}

/**
 * Appends at the end, so the insert notification reports the new last index, the count minus one;
 * null is rejected before the list is touched.
 */
public void addElseIfAction(ConditionalActionSteps aValue, ConfigUpdater originator)
{
if(aValue == null)
  throw new IllegalArgumentException("Cannot add a null value to a list");
 this._elseIfAction.add(aValue);
 aValue.setContainingObject(this, "ElseIfAction");
 setChildState(aValue);
 fireInsertedNotification("ElseIfAction", getElseIfActionCount()-1, aValue, originator);
}

public void addElseIfAction (int index, ConditionalActionSteps aValue, ConfigUpdater originator)
{
if(aValue == null)
  throw new IllegalArgumentException("Cannot add a null value to a list");
 this._elseIfAction.add(index, aValue);
 aValue.setContainingObject(this, "ElseIfAction");
 setChildState(aValue);
 fireInsertedNotification("ElseIfAction", index, aValue, originator);
}

/**
 * The index must be in range, because getElseIfAction throws otherwise; the child is finished
 * before removal, and the delete notification carries the removed object.
 */
public void removeElseIfAction(int index, ConfigUpdater originator)
{
 ConditionalActionSteps existing = getElseIfAction(index);
 if(existing != null)
  existing.finished();
 _elseIfAction.remove(index);
 if(existing != null)
   fireDeletedNotification("ElseIfAction", index, existing, originator);
}

/**
 * Finds the entry with indexOf, which compares by equals, so the first match is removed; a target
 * that is not present throws instead of being ignored.
 */
public void removeElseIfAction(ConditionalActionSteps target, ConfigUpdater originator)
{
int index = _elseIfAction.indexOf(target);
if(index == -1)
  throw new IllegalArgumentException("target object not present");
removeElseIfAction(index, originator);
}

public void setElseIfAction(int index, ConditionalActionSteps aValue, ConfigUpdater originator)
{
if(aValue == null)
  throw new IllegalArgumentException("Cannot set a null value in a list");
 ConditionalActionSteps existing = getElseIfAction(index);
 if(existing != null)
  existing.finished();
 this._elseIfAction.set(index, aValue);
 aValue.setContainingObject(this, "ElseIfAction");
 setChildState(aValue);
 fireChangedNotification("ElseIfAction", index, existing, aValue, originator);
}

public void replaceElseIfAction (ConditionalActionSteps oldValue, ConditionalActionSteps newValue, ConfigUpdater originator)
{
if(newValue == null)
  throw new IllegalArgumentException("Cannot replace a value in a list with null");
int index = _elseIfAction.indexOf(oldValue);
if(index == -1)
  throw new IllegalArgumentException("target object not present");
setElseIfAction(index, newValue, originator);
}
/**
 * After the removal at oldIndex the list is one shorter, so newIndex counts within the shortened
 * list; moving index 0 to 2 in [a,b,c] gives [b,c,a]. The same child stays, so nothing is finished
 * or reparented.
 */
public void resequenceElseIfAction (int oldIndex, int newIndex, ConfigUpdater originator)
{
 ConditionalActionSteps oldValue = _elseIfAction.remove(oldIndex);
 _elseIfAction.add(newIndex, oldValue);
 fireResequencedNotification("ElseIfAction", oldIndex, oldValue, newIndex, oldValue, originator);
}




public ActionSteps getElseAction()
{
return _elseAction;
}


public void setElseAction(ActionSteps aValue, ConfigUpdater originator)
{
 ActionSteps existing = getElseAction();
 if(existing != null)
   existing.finished();
 this._elseAction = aValue;
 if(aValue != null)
   { aValue.setContainingObject(this, "ElseAction");
     setChildState(aValue);
   }
 fireChangedNotification("ElseAction", -1, existing, aValue, originator);
}



/**
 * Resets every field to its empty state; the ELSE-IF list is the only field given a non-null
 * value.
 */
public void init()
{
_condition = null;
_thenAction = null;
_elseIfAction = new ArrayList<ConditionalActionSteps>();
_elseAction = null;
}


/**
 * The superclass finishes its own fields first, then this class completes its local fields using
 * the local descriptors and their offset from the container.
 */
protected void endConstructionImpl(ConfigDecodableDecoder decoder, ConfigDecodable parent)
 throws ConfigFileStructureException
{
 super.endConstructionImpl(decoder, parent);
 endConstruction(IfActionDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptors(), IfActionDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptorsOffset(), false, this);
}


/**
 * A nested holder class delays building DESCRIPTORS_CONTAINER until its first use.
 */
private static class IfActionDescriptorsHolder
{
private static final DescriptorsContainer DESCRIPTORS_CONTAINER = new DescriptorsContainer(IfAction.class, null, makeIfActionDescriptors(), null);
}

/**
 * Declares the XML shape: exactly one Condition and one ThenAction, zero or more ElseIfAction
 * entries with -1 as the maximum, and zero or one ElseAction, each written as an element.
 */
private static Collection<XMLFieldDescriptor> makeIfActionDescriptors()
{
List<XMLFieldDescriptor> l = new ArrayList();
l.add(new XMLFieldDescriptor("Condition", "tmd:Condition", XMLFieldDescriptor.ELEMENT_REP, 1, 1));
l.add(new XMLFieldDescriptor("ThenAction", "tmd:ActionSteps", XMLFieldDescriptor.ELEMENT_REP, 1, 1));
l.add(new XMLFieldDescriptor("ElseIfAction", "tmd:ConditionalActionSteps", XMLFieldDescriptor.ELEMENT_REP, 0, -1));
l.add(new XMLFieldDescriptor("ElseAction", "tmd:ActionSteps", XMLFieldDescriptor.ELEMENT_REP, 0, 1));
return l;
}



protected static OrderedXMLFieldDescriptors getIfActionDescriptors()
{
return IfActionDescriptorsHolder.DESCRIPTORS_CONTAINER.getDescriptors();
}

protected OrderedXMLFieldDescriptors getDescriptors()
{
return getIfActionDescriptors();
}

/**
 * Collects the direct nested children and appends them to the ones the superclass returns. An
 * empty result reuses the shared empty array, a result that is already a ConfigObject array is
 * returned as it is, and any other result is copied element by element.
 */
protected ConfigObject[] getFieldValuesOfTypeNested()
{
Object list = super.getFieldValuesOfTypeNested();
if(_condition != null)
  list = LazyList.add(list, _condition);
if(_thenAction != null)
  list = LazyList.add(list, _thenAction);
if(_elseIfAction.size() > 0)
  list = LazyList.add(list, _elseIfAction);
if(_elseAction != null)
  list = LazyList.add(list, _elseAction);
 int size = LazyList.size(list);
 if(size == 0)
   return EMPTY_NESTEDOBJ_ARRAY;
 if(list instanceof ConfigObject[])
   return (ConfigObject[]) list;
 ConfigObject[] a = new ConfigObject[size];
 for(int i=0; i<size; i++)
   a[i] = (ConfigObject) LazyList.get(list, i);
 return a;
}

/**
 * Delegates to the condition, so a condition must be set before this is called.
 */
public Truncatable getTruncatable()
{
  return getCondition().getTruncatable();
}

private static final int[] APPLICABLE_AER_SCENARIOS = new int[] {12};

public int[] getApplicableAERScenarios()
{
  return APPLICABLE_AER_SCENARIOS;
}

public ActionExceptionSet getSpecificBaseAERSet()
{
  return null;
}

public boolean specificAERSetIsImmutable()
{
  return false;
}

public int dgetIndexOfElseIfAction (ConfigObject child)
{
return _elseIfAction.indexOf(child);
}


/**
 * Tags each branch's step list with its label; the THEN list must be present here, while the ELSE
 * list may be absent.
 */
protected void buildDesignTime2PostChildren()
{
getThenAction().dsetConditionalString(IF_STRING);
for(ActionSteps elseIfAction : _elseIfAction)
  elseIfAction.dsetConditionalString(ELSE_IF_STRING);
ActionSteps elseAction = getElseAction();
if(elseAction != null)
  elseAction.dsetConditionalString(ELSE_STRING);
}

/**
 * Reverses buildRunTime by dropping the branch arrays and resetting the counts and flags.
 */
protected void unbuildRunTime()
{
  r_branchAction = null;
  r_condition = null;
  r_branchCount = 0;
  r_absentAction = 0;
  r_botAction = 0;
  r_needCatch = false;
}

/**
 * Run-time view of the branches: entry i of each array holds branch i's steps and condition, and a
 * null condition marks the ELSE branch.
 */
ActionSteps[] r_branchAction;
Condition[] r_condition;
int r_branchCount;
int r_absentAction, r_botAction;
boolean r_needCatch;

/**
 * The containing object must be an ActionStep, or the cast fails. The executor is installed on
 * that step, and the effective exception-handling settings are read from that step's set.
 */
protected void buildRunTime()
{
  ActionStep ma = (ActionStep) getContainingObject();
  ma.r_executableAction = new MyExecutableAction();
  ActionExceptionSet mer = ma.getActionExceptionSet();

  r_absentAction = mer.getEffectiveAsInt(AER_Scenario.CONDITION_ABSENT);
  r_botAction = mer.getEffectiveAsInt(AER_Scenario.CONDITION_ABSENT);
  r_needCatch = (r_absentAction != AER_Action.THROW_EXCEPTION)
             || (r_botAction != AER_Action.THROW_EXCEPTION);

  _condition.pushdownAER();

  int elseIfCount = getElseIfActionCount();
  /* note a single condition and following sequence of actions never has an implicit ELSE */
  r_branchCount = 1 + elseIfCount + ((_elseAction == null) ? 0 : 1);

  // With one ELSE-IF and an ELSE, r_branchCount is 1+1+1 = 3: slot 0 holds THEN with the main
  // condition, slot 1 the ELSE-IF with its own condition, and slot 2 the ELSE with a null
  // condition.
  r_branchAction = new ActionSteps[r_branchCount];
  r_condition = new Condition[r_branchCount];

  r_branchAction[0] = _thenAction;
  r_condition[0] = getCondition();
  // ELSE-IF entry i-1 fills slot i, because slot 0 belongs to THEN.
  for(int i=1; i<=elseIfCount; i++)
    {
      ConditionalActionSteps eia = getElseIfAction(i-1);
      r_branchAction[i] = eia;
      r_condition[i] = eia.getCondition();
    }
  if(_elseAction != null)
    {
      r_branchAction[r_branchCount-1] = _elseAction;
      r_condition[r_branchCount-1] = null;
    }
}

/**
 * Checks only this step and its main condition, not the branch step lists.
 */
public boolean isThisOrSpecificChildInError()
{
  return isInError() || _condition.isInError() || _condition.isChildInError();
}

public boolean shouldExecuteIfBreakpoint()
{
  return false; /* IF itself shouldn't, but branch action will */
}

/**
 * True only when every path returns: THEN, each ELSE-IF, and an ELSE that exists. Without an ELSE
 * the result is false, because execution can fall through all the conditions.
 */
public boolean endsWithReturn()
{
boolean ok = getThenAction().endsWithReturn();
ActionSteps elsie = getElseAction();
ok &= (elsie != null) && elsie.endsWithReturn();
for(int i=0; i<getElseIfActionCount(); i++)
  {
  ok &= getElseIfAction(i).endsWithReturn();
  }
return ok;
}

/**
 * Offers only the main condition's strings, not those of the ELSE-IF conditions.
 */
public List<SearchableString> getSearchableStrings()
{
return getCondition().getSearchableStrings();
}


/**
 * Reads the run-time arrays of the enclosing IfAction, so buildRunTime must have run before
 * execute is called.
 */
class MyExecutableAction implements ActionStep.ExecutableAction
{
public void execute(ActionRuntime runtime) throws ActionException, RepeatException, ActionRuntime.BreakpointBreak, SkipAction
{

// The indent opened here is closed in the finally block, so it stays balanced even when a branch
// throws.
if(runtime.isDetailedTraceEnabled())
  { 
    runtime.trace(getContainingObject().getReportingKey());
    runtime.indent();
  }
        
// Computed once per execution: whether a breakpoint exists and lies at or beneath this step.
boolean breakpointSetForMeOrDescendant = (runtime._breakpoint != null) && (runtime.getBreakpointRelevance(IfAction.this) != null);

try
  {
    // Branches are tried in order; the first one whose condition is true, or the ELSE, runs and
    // ends the loop.
    for(int i=0; i<r_branchCount; i++)
      {
        boolean doThisBranch;
        if(r_condition[i] == null)
          {
            if(runtime.isDetailedTraceEnabled())
              runtime.trace("<< doing ELSE >>"); /* about to invoke "else" branch */
            doThisBranch = true;
          }
        else
          {
            if(runtime.isDetailedTraceEnabled())
              { if(i == 0)
                runtime.trace("<< considering THEN >>"); /* about to evaluate "then" condition */
                else
                runtime.trace("<< considering ELSEIF >>"); /* about to evaluate "else if" condition */
              }  
            try
              {
                doThisBranch = r_condition[i].rEvaluate(runtime);
                if(doThisBranch && runtime.isDetailedTraceEnabled())
                  {
                    if(i == 0)
                      runtime.trace("<< doing THEN >>"); /* about to invoke "then" branch */
                    else
                      runtime.trace("<< doing ELSEIF >>"); /* about to invoke "else if" branch */
                  }
              }
            catch(DataStateException e)
              { 	if(e.getAerScenarioAsInt() != AER_Scenario.CONDITION_ABSENT)
                  throw e;
                  // Only a missing-condition data error reaches this point; it counts as false or
                  // true according to the configured setting, and any other setting rethrows. With
                  // EVALUATE_AS_FALSE, a missing value in the THEN condition moves on to the next
                  // branch.
                  if(r_absentAction == AER_Action.EVALUATE_AS_FALSE)
                    doThisBranch = false;
                  else if(r_absentAction == AER_Action.EVALUATE_AS_TRUE)
                    doThisBranch = true;
                  else
                    throw e;
              }
          }	/* end condition present */
        // In breakpoint mode the branch's relevance decides: a breakpoint exactly on this branch
        // stops before the branch runs, and a chosen branch with no relevance ends the loop
        // without executing.
        if(breakpointSetForMeOrDescendant)
          {
            ActionRuntime.BreakpointRelevance breakpointRelevance = runtime.getBreakpointRelevance(r_branchAction[i]);
            if(breakpointRelevance == ActionRuntime.BreakpointRelevance.HERE)
              {
              runtime.setBreakpointReached();
              throw new ActionRuntime.BreakpointBreak();
              } 
            if(doThisBranch && (breakpointRelevance == null))
              break; /* breakpoint beyond in different branch ==> no breakpoint here ==> no execution */
          }
        if(doThisBranch)
          {
            r_branchAction[i].rExecuteActions(runtime);
            break; /* just carry out at most one branch */
          }
      } /* end branches loop */

        // Reaching this point in breakpoint mode means no stop occurred in the loop above, so the
        // breakpoint is marked passed and control unwinds through BreakpointBreak.
        if(breakpointSetForMeOrDescendant)
          {
            runtime.setBreakpointPassed();
            throw new ActionRuntime.BreakpointBreak();
          }
  } /* end try */
finally
  {
    if(runtime.isDetailedTraceEnabled())
      runtime.unIndent();
  }
}

} /* end class */


}
