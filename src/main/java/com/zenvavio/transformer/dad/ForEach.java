/*
 * Configuration and runtime node for a for-each loop step: a ForEachFunctionCall runs a query
 * whose result becomes the bound variable, and the nested actions run once per repeat of that
 * result. At design time it reports the call as its nested child, the bound variable name as its
 * simple value, and the call's result-row DadNode as the first bound-variable node. buildRunTime
 * installs a MyExecutableAction on the enclosing ActionStep. At run time that action runs the
 * query, declares the bound variable, the repeat counter and an optional output position counter,
 * loops, and undeclares them in a finally block. Break and continue exceptions are handled here
 * when they are untagged or carry this loop's tag.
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
import com.zenvavio.transformer.dad.simpletypes.Literal;
import com.zenvavio.transformer.dad.simpletypes.Name;
import com.zenvavio.transformer.mom.ActionException;
import com.zenvavio.transformer.mom.BreakException;
import com.zenvavio.transformer.mom.ComplexNode;
import com.zenvavio.transformer.mom.ContinueException;
import com.zenvavio.transformer.mom.RepeatException;
import com.zenvavio.transformer.mom.SimpleNode;
import com.zenvavio.transformer.mom.SkipAction;
import com.zenvavio.transformer.util.LazyList;
import com.zenvavio.truncation.Truncatable;
import com.zenvavio.truncation.TruncatableCollection;
import com.zenvavio.truncation.TruncatableLiteralString;
import com.zenvavio.validation.ValidatedValue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ForEach extends IterationActionType implements ActionStepSpecialization
{
  private ForEachFunctionCall _forEachFunctionCall;
  private Name                _boundVariableName;

  public ForEachFunctionCall getForEachFunctionCall()
  {
    return _forEachFunctionCall;
  }

  /**
   * The old call is finished before it is replaced; the new call is then adopted as this object's
   * child under the field name before listeners are notified.
   */
  public void setForEachFunctionCall(ForEachFunctionCall aValue, ConfigUpdater originator)
  {
    ForEachFunctionCall existing = getForEachFunctionCall();
    if (existing != null)
    {
      existing.finished();
    }

    _forEachFunctionCall = aValue;
    if (aValue != null)
    {
      aValue.setContainingObject(this, "ForEachFunctionCall");
      setChildState(aValue);
    }

    fireChangedNotification("ForEachFunctionCall", -1, existing, aValue, originator);
  }

  public Name getBoundVariableName()
  {
    return _boundVariableName;
  }

  public void setBoundVariableName(Name aValue, ConfigUpdater originator)
  {
    Name existing = getBoundVariableName();
    _boundVariableName = aValue;

    fireChangedNotification("boundVariableName", -1, existing, aValue, originator);
  }

  public void init()
  {
    super.init();
    _forEachFunctionCall = null;
    _boundVariableName = null;
  }

  protected void endConstructionImpl(ConfigDecodableDecoder decoder, ConfigDecodable parent) throws ConfigFileStructureException
  {
    super.endConstructionImpl(decoder, parent);

    ConfigObject.endConstruction
    (
      ForEachDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptors(),
      ForEachDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptorsOffset(),
      false,
      this
    );
  }

  //  DESCRIPTORS

  private static class ForEachDescriptorsHolder
  {
    private static final DescriptorsContainer DESCRIPTORS_CONTAINER = new DescriptorsContainer
    (
      ForEach.class,
      IterationActionType.getIterationActionTypeDescriptors(),
      ForEach.makeForEachDescriptors(),
      null
    );
  }

  /**
   * The call is a nested element and the variable name is an attribute; both come after the
   * inherited IterationActionType descriptors.
   */
  private static Collection<XMLFieldDescriptor> makeForEachDescriptors()
  {
    List<XMLFieldDescriptor> l = new ArrayList<XMLFieldDescriptor>();

    l.add(new XMLFieldDescriptor("ForEachFunctionCall", "tmd:ForEachFunctionCall", XMLFieldDescriptor.ELEMENT_REP, 1, 1));
    l.add(new XMLFieldDescriptor("boundVariableName", "tmd:Name", XMLFieldDescriptor.ATTRIBUTE_REP, 1, 1));

    return l;
  }

  protected static OrderedXMLFieldDescriptors getForEachDescriptors()
  {
    return ForEachDescriptorsHolder.DESCRIPTORS_CONTAINER.getDescriptors();
  }

  protected OrderedXMLFieldDescriptors getDescriptors()
  {
    return getForEachDescriptors();
  }

  //  getFieldValuesOfType*

  protected ConfigObject[] getFieldValuesOfTypeNested()
  {
    // Appends the call to the inherited nested values. An empty result maps to the shared empty
    // array, and an accumulated list that is already a ConfigObject array is returned as is. Any
    // other form is copied element by element.
    Object list = super.getFieldValuesOfTypeNested();

    if (_forEachFunctionCall != null)
    {
      list = LazyList.add(list, _forEachFunctionCall);
    }

    int size = LazyList.size(list);
    if (size == 0)
    {
      return EMPTY_NESTEDOBJ_ARRAY;
    }
    if (list instanceof ConfigObject[])
    {
      return (ConfigObject[]) list;
    }
    ConfigObject[] a = new ConfigObject[size];
    for (int i = 0; i < size; i++)
    {
      a[i] = (ConfigObject) LazyList.get(list, i);
    }
    return a;
  }

  protected ValidatedValue[] getFieldValuesOfTypeSimple()
  {
    // Uses the same merge as for nested values, adding the bound variable name to the inherited
    // simple values.
    Object list = super.getFieldValuesOfTypeSimple();

    if (_boundVariableName != null)
    {
      list = LazyList.add(list, _boundVariableName);
    }

    int size = LazyList.size(list);
    if (size == 0)
    {
      return EMPTY_SIMPLE_ARRAY;
    }
    if (list instanceof ValidatedValue[])
    {
      return (ValidatedValue[]) list;
    }
    ValidatedValue[] a = new ValidatedValue[size];
    for (int i = 0; i < size; i++)
    {
      a[i] = (ValidatedValue) LazyList.get(list, i);
    }
    return a;
  }

  //  SPECIFIC ERROR SET

  private final static int[] APPLICABLE_AER_SCENARIOS =
  {
    0, 1, 2, 3, 4, 8
  };

  public int[] getApplicableAERScenarios()
  {
    return ForEach.APPLICABLE_AER_SCENARIOS;
  }

  public ActionExceptionSet getSpecificBaseAERSet()
  {
    return null;
  }

  public boolean specificAERSetIsImmutable()
  {
    return false;
  }

  //  ERROR REPORTING

  public boolean isThisOrSpecificChildInError()
  {
    //  Base exception logic first
    if (isInError())
    {
      return true;
    }
    //  Call specific
    return _forEachFunctionCall != null
            && _forEachFunctionCall.isThisOrSpecificChildInError();
  }

  //  DadNodes

  /**
   * Adds the bound variable DadNode supplied by the ForEachFunctionCall.
   */
  protected void addBoundVariableDadNodes(List<DadNode> list)
  {
    // Dereferences the call without a check, so the call must already be set; when its query
    // definition is unresolved it returns null and nothing is added.
    DadNode dn = _forEachFunctionCall.dgetBoundVarDadNode();
    if (dn != null) list.add(0, dn); //  Appear first in the list
  }

  //  RUN-TIME

  protected void buildRunTime()
  {
    super.buildRunTime();
    // The containing object must be an ActionStep; the executable action stored on it is what that
    // step runs.
    ActionStep ma = (ActionStep) getContainingObject();
    ma.r_executableAction = new MyExecutableAction();
  }

  class MyExecutableAction implements ActionStep.ExecutableAction
  {
    /**
     * The first repetition number, so both counters start at 1 and not 0.
     */
    private int _base = 1;

    public void execute(ActionRuntime runtime) throws ActionException, RepeatException,
            ActionRuntime.BreakpointBreak, SkipAction
    {
      if (runtime.isDetailedTraceEnabled())
      {
        runtime.trace(getContainingObject().getReportingKey());
      }

      //  Retrieve the bound variable MomNode
      ComplexNode boundMomNode = (ComplexNode) _forEachFunctionCall.rgetBoundVarMomNode(runtime);

      //  Declare the bound variable
      String bvn = _boundVariableName.toString();
      // The variable is bound to the result's first child node set (index 0), and its repeat count
      // sets the loop limit below.
      runtime.declareBoundVariable(bvn, boundMomNode.getChildNodeSet(0));

      //  Now loop
      int limit = boundMomNode.getCurrentRepeats(0) + _base;

      if (runtime.isDetailedTraceEnabled())
      {
        runtime.indent();
        // The limit is exclusive. For example, with 3 current repeats and base 1 the limit is 4,
        // the trace shows 3, and the loop runs i = 1, 2, 3.
        runtime.trace("<< Limit is " + (limit - 1) + " >>");
      }

      //  Declare the repeat counter
      SimpleNode repeatCounterNode = new SimpleNode(getRepeatCounterDadNode());
      String rcs = getRepeatCounter().toString();
      // The counter is declared at _base and then updated on each pass through setRepetitionValue.
      runtime.declarePosnSpecifierCounter(rcs, repeatCounterNode, _base);

      //  If there is an output scope, declare that also
      OutputScope os = getScopeB();
      String ops = null;
      if(os != null)
      {
        // The output counter is declared only when the scope has its own DadNode; otherwise ops
        // stays null and every later output step is skipped.
        DadNode dn = os.getOutputPosnSpecifierDadNode();
        if(dn != null)
        {
          SimpleNode outputPosnSpecifierNode = new SimpleNode(dn);
          ops = os.getOutputPosnSpecifier().toString();
          runtime.declarePosnSpecifierCounter(ops, outputPosnSpecifierNode, _base);
        }
      }

      try
      {
        // Besides the limit, the loop stops as soon as the runtime holds a result.
        for (int i = _base; i < limit && runtime.getResult() == null; i++)
        {
          if (runtime.isDetailedTraceEnabled())
          {
            runtime.trace("<< Repetition " + i + " of " + ActionStep.getActionStep(ForEach.this).getReportingKey() + " >>");
          }
          runtime.setRepetitionValue(rcs, i);
          if(ops != null)
          {
            // The output position takes the scope's next value on each pass rather than i, so it
            // can differ from the repeat counter.
            runtime.setRepetitionValue(ops, os.rgetNextRepeatValue(runtime));
          }
          try
          {
            rExecuteActions(runtime);
          }
          catch (BreakException be)
          {
            // An untagged break, or one whose tag matches this loop's tag, ends this loop; any
            // other tag is rethrown to an enclosing loop.
            String tag = be.getTag();
            if (tag == null || (getTag() != null && getTag().toString().equals(tag)))
            {
              break;
            }
            throw be;
          }
          catch (ContinueException ce)
          {
            // A continue follows the same tag rule: a match goes on to the breakpoint check and
            // then the next repetition, and any other tag is rethrown.
            String tag = ce.getTag();
              if (tag == null || (getTag() != null && getTag().toString().equals(tag)))
              {  //  fall through
              }
              else
              {
                throw ce;
              }

              //  Breakpoints only tested on a Continue
              if (runtime._breakpoint != null && runtime.getBreakpointRelevance(ForEach.this) != null)
              {
                // After a handled continue, a breakpoint that is set and relevant to this step is
                // marked passed before BreakpointBreak leaves the loop.
                runtime.setBreakpointPassed();
                throw new ActionRuntime.BreakpointBreak();
              }
          }
        }
      }
      finally
      {
        // While a breakpoint is relevant to this step the counters stay declared; otherwise the
        // output counter and then the repeat counter are removed.
        if (runtime._breakpoint == null || runtime.getBreakpointRelevance(ForEach.this) == null)
        {
          if(ops != null)
          {
            runtime.undeclareBoundVariable(ops);
          }
          runtime.undeclareBoundVariable(rcs);
        }
        // The bound variable has its own relevance check, which also takes the repeat counter
        // name.
        if (runtime._breakpoint == null || runtime.getBreakpointRelevance(ForEach.this, rcs) == null)
        {
          runtime.undeclareBoundVariable(bvn);
        }

        if (runtime.isDetailedTraceEnabled())
        {
          // Balances the indent added before the loop; both depend on the same trace check.
          runtime.unIndent();
        }
      }
    }
  }

  // Truncatable

  public Truncatable getTruncatable()
  {
    // The summary shows the optional tag as "tag: ", then "Output to: " followed by the scope's
    // own summary. For example, tag loop1 gives "loop1: Output to: ...". With neither a tag nor a
    // scope, the collection is empty.
    List<Truncatable> al = new ArrayList<Truncatable>();

    //  Tag
    Literal l = getTag();
    if(l != null)
    {
      al.add(new TruncatableLiteralString(l.toString() + ": "));
    }
    //  OutputScope
    PathNodeSpec pns = getScopeB();
    if(pns != null)
    {
      al.add(new TruncatableLiteralString("Output to: "));
      al.add(pns.getTruncatable());
    }

    return new TruncatableCollection(al.toArray(new Truncatable[al.size()]));
  }

  public List<SearchableString> getSearchableStrings()
  {
    return SearchableStringProvider.DEFAULT.getSearchableStrings(this);
  }
}
