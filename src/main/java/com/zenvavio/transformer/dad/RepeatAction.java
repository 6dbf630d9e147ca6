/*
 * Models a repeat action that runs its nested actions a counted number of times. It holds a
 * required limit spec and an optional source scope path, and describes both to the XML decoder
 * through field descriptors. It checks its fields and tag at design time. At run time it installs
 * an executable object on the containing ActionStep. Setters finish the old child, attach the new
 * one and fire a change notification. buildRunTime assumes the limit is set and that the container
 * is an ActionStep.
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
import com.zenvavio.transformer.mom.ContinueException;
import com.zenvavio.transformer.mom.RepeatException;
import com.zenvavio.transformer.mom.SimpleNode;
import com.zenvavio.transformer.mom.SkipAction;
import com.zenvavio.transformer.util.LazyList;
import com.zenvavio.transformer.util.TruncationUtils;
import com.zenvavio.truncation.Truncatable;
import com.zenvavio.truncation.TruncatableCollection;
import com.zenvavio.truncation.TruncatableLiteralString;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Repeat Action node.
 */
public class RepeatAction extends IterationActionType implements ActionStepSpecialization {

  /**
   * Get RepeatLimit field of RepeatAction.
   * @return Field value.
   */
  public NodeSpec getRepeatLimit() {
    return _repeatLimit;
  }

  /**
   * Set RepeatLimit field of RepeatAction.
   * @param newValue Field value.
   */
  public void setRepeatLimit(final NodeSpec newValue, ConfigUpdater originator) {
    // The replaced child is finished first. The new child is linked back to this node under the
    // field name, and null simply clears the field. A notification with index -1 fires in every
    // case, including when the value is cleared.
    NodeSpec oldValue = getRepeatLimit();
    if (oldValue!=null) {
      oldValue.finished();
    }
    _repeatLimit = newValue;
    if (newValue!=null) {
      newValue.setContainingObject(this, "RepeatLimit");
      setChildState(newValue);
    }
    fireChangedNotification("RepeatLimit", -1, oldValue, newValue, originator);
  }

  /**
   * Get ScopeA field of RepeatAction.
   * @return Field value.
   */
  public PathNodeSpec getScopeA() {
    return _scopeA;
  }

  /**
   * Set ScopeA field of RepeatAction.
   * @param newValue Field value.
   */
  public void setScopeA(final PathNodeSpec newValue, ConfigUpdater originator) {
    // Same replace-and-notify sequence as setRepeatLimit, applied to the optional scope path.
    PathNodeSpec oldValue = getScopeA();
    if (oldValue!=null) {
      oldValue.finished();
    }
    _scopeA = newValue;
    if (newValue!=null) {
      newValue.setContainingObject(this, "ScopeA");
      setChildState(newValue);
    }
    fireChangedNotification("ScopeA", -1, oldValue, newValue, originator);
  }

  /** Standard initializer. */
  public void init() {
    super.init();
    _repeatLimit = null;
    _scopeA = null;
  }

  /** End of construction processing. */
  protected void endConstructionImpl(ConfigDecodableDecoder decoder, ConfigDecodable primaryObject) throws ConfigFileStructureException {
    super.endConstructionImpl(decoder, primaryObject);
    // Runs after the superclass step, so inherited fields are completed before the locally
    // declared ones at their offset.
    ConfigObject.endConstruction(RepeatActionDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptors(), RepeatActionDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptorsOffset(), false, this);
  }

  /**
   * Holder class: the descriptor container is built on first access, merging the inherited
   * IterationActionType descriptors with the two local ones.
   */
  private static class RepeatActionDescriptorsHolder {
    private static final DescriptorsContainer DESCRIPTORS_CONTAINER = new DescriptorsContainer(RepeatAction.class, IterationActionType.getIterationActionTypeDescriptors(), makeRepeatActionDescriptors(), null);
  }
  private static Collection<XMLFieldDescriptor> makeRepeatActionDescriptors() {
    List<XMLFieldDescriptor> l = new ArrayList<>();
    // RepeatLimit gets bounds 1 and 1 and ScopeA gets 0 and 1, matching the code elsewhere that
    // treats only ScopeA as optional.
    l.add(new XMLFieldDescriptor("RepeatLimit",
                                 "tmd:NodeSpec",
                                 XMLFieldDescriptor.ELEMENT_REP,
                                 1,
                                 1));
    l.add(new XMLFieldDescriptor("ScopeA", "tmd:PathNodeSpec",
                                 XMLFieldDescriptor.ELEMENT_REP,
                                 0,
                                 1));
    return l;
  }
  protected static OrderedXMLFieldDescriptors getRepeatActionDescriptors() {
    return RepeatActionDescriptorsHolder.DESCRIPTORS_CONTAINER.getDescriptors();
  }
  protected OrderedXMLFieldDescriptors getDescriptors() {
    return getRepeatActionDescriptors();
  }

  /** Returns nested objects. */
  protected ConfigObject[] getFieldValuesOfTypeNested() {
    // Children are appended after the inherited ones, in the order limit, then scope A. If nothing
    // is present, the shared empty array is returned. If LazyList already holds a ConfigObject
    // array it is returned directly; otherwise elements are copied into a new array.
    Object r = super.getFieldValuesOfTypeNested();
    if (_repeatLimit!=null) r = LazyList.add(r, _repeatLimit);
    if (_scopeA!=null)      r = LazyList.add(r, _scopeA);
    final int l = LazyList.size(r);
    if (l == 0) return EMPTY_NESTEDOBJ_ARRAY;
    if (r instanceof ConfigObject [])
      return (ConfigObject [])r;
    final ConfigObject [] a = new ConfigObject[l];
    for (int i=0; i<l; i++) {
      a[i] = (ConfigObject)LazyList.get(r, i);
    }
    return a;
  }

  /**
   * The same array instance is handed to every caller, so callers must not modify it.
   */
  private static final int [] APPLICABLE_AER_SCENARIOS = new int[] {0, 3, 2, 4};

  public int [] getApplicableAERScenarios() {
    return APPLICABLE_AER_SCENARIOS;
  }

  public ActionExceptionSet getSpecificBaseAERSet() {
    return null;
  }

  public boolean specificAERSetIsImmutable() {
    return false;
  }

  /** Builds the display form: tag, source, destination and limit. */
  public Truncatable getTruncatable() {
    // Example: tag "t", scope A "a", no scope B and limit "5" produce "t: Repeat for: a, Limit:
    // 5". The tag never sets begun, so no comma follows it. The "Limit: " label is added even when
    // the limit is missing.
    List<Truncatable> al = new ArrayList<Truncatable>();
    boolean begun = false;
    Literal l = getTag();
    if (l != null) {
      al.add(new TruncatableLiteralString(l.toString() + ": "));
    }
    PathNodeSpec pns = getScopeA();
    if (pns != null) {
      al.add(new TruncatableLiteralString("Repeat for: "));
      al.add(pns.getTruncatable());
      begun = true;
    }
    pns = getScopeB();
    if (pns != null) {
      al.add(new TruncatableLiteralString((begun ? ", " : "") + "Output to: "));
      al.add(pns.getTruncatable());
      begun = true;
    }
    NodeSpec ns = getRepeatLimit();
    al.add(new TruncatableLiteralString((begun ? ", " : "") + "Limit: "));
    if (ns != null) {
      al.add(ns.getTruncatable());
    }
    return new TruncatableCollection(al.toArray(new Truncatable[al.size()]));
  }

  protected void unbuildDesignTime() {
    super.unbuildDesignTime();
  }

  protected void buildDesignTime1PostChildren() {
    super.buildDesignTime1PostChildren();
    // Flags the source path as a scope path once its children are built.
    if (_scopeA != null) _scopeA.d_isScopePath = true;
  }

  protected void buildDesignTime2PostChildren() {
    super.buildDesignTime2PostChildren();
    // The limit is validated first. The loop then walks every ancestor and marks this tag unusable
    // at the first enclosing RepeatAction whose tag has the same string. This matters because
    // execute consumes a matching tagged break or continue at the innermost repeat, so an outer
    // repeat with the same tag could never be targeted.
    if (_repeatLimit != null)
      _repeatLimit.validateFromRepeatAction();
    Literal tag = getTag();
    if (tag != null) {
      for (ConfigObject parent = getContainingObject(); parent != null; parent = parent.getContainingObject()) {
        if (parent instanceof RepeatAction) {
          RepeatAction rep = (RepeatAction) parent;
          Literal repTag = rep.getTag();
          if (repTag != null && repTag.toString().equals(tag.toString())) {
            tag.setUnusable("A repeat action must not have the same tag as a parent repeat. Tag value is " + tag);
            break;
          }
        }
      }
    }
    // Runs after the limit and tag checks.
    checkPrimitiveProblems();
  }

  public boolean isThisOrSpecificChildInError() {
     // A missing limit counts as an error. Either scope counts only when present.
     return _repeatLimit == null
         || isInError()
         || _repeatLimit.isInError()
         || _repeatLimit.isChildInError()
         || (_scopeA != null && _scopeA.isInError())
         || (getScopeB() != null && getScopeB().isInError())
         ;
  }

  protected void buildRunTime() {
    super.buildRunTime();
    // The cast requires the container to be an ActionStep, and _repeatLimit must be non-null. The
    // limit is bound to that step's exception set, and the step receives the executable form.
    ActionStep ma = (ActionStep)getContainingObject();
    _repeatLimit.rsetAER(ma.getActionExceptionSet(), false);
    ma.r_executableAction = new MyExecutableAction(_repeatLimit);
  }

  protected void unbuildRunTime() {
    super.unbuildRunTime();
  }

  public java.util.List<SearchableString> getSearchableStrings() {
    // Example output: "Source: a Dest: b Counter: c Limit: 5 Tag: t", with absent parts omitted.
    // At most one SearchableString is returned, and none if the text is empty.
    List<Truncatable> al = new ArrayList<Truncatable>();
    PathNodeSpec pns = getScopeA();
    if (pns != null) {
      al.add(new TruncatableLiteralString("Source: "));
      al.add(pns.getTruncatable());
    }
    pns = getScopeB();
    if (pns != null) {
      al.add(new TruncatableLiteralString(" Dest: "));
      al.add(pns.getTruncatable());
    }
    Name counter = getRepeatCounter();
    if (counter != null) {
      al.add(new TruncatableLiteralString(" Counter: "));
      al.add(new TruncatableLiteralString(counter.toString()));
    }
    NodeSpec mns = getRepeatLimit();
    if (mns != null) {
      al.add(new TruncatableLiteralString(" Limit: "));
      al.add(mns.getTruncatable());
    }
    Literal l = getTag();
    if (l != null) {
      al.add(new TruncatableLiteralString(" Tag: "));
      al.add(new TruncatableLiteralString(l.toString()));
    }
    Truncatable coll = new TruncatableCollection(al.toArray(new Truncatable[al.size()]));
    List<SearchableString> strings = new ArrayList<SearchableString>(1);
    String untrunked = TruncationUtils.getUntruncatedString(coll);
    if (untrunked != null && !untrunked.isEmpty()) {
      strings.add(new SearchableString(this, untrunked));
    }
    return strings;
  }


  /* ===== Fields ==== */

  private NodeSpec        _repeatLimit;
  private PathNodeSpec    _scopeA;


  /**
   * Class to represent repeat() actions for the engine.
   */
  class MyExecutableAction implements ActionStep.ExecutableAction {

    /**
     * With _base 1 the counter starts at 1.
     */
    MyExecutableAction(NodeSpec limitSpec) { _limitSpec = limitSpec; _base = 1; }

    public void execute(ActionRuntime runtime) throws ActionException,
                         RepeatException,
                         ActionRuntime.BreakpointBreak, SkipAction {

      if (runtime.isDetailedTraceEnabled()) runtime.trace(getContainingObject().getReportingKey());

      // A missing or non-numeric limit runs no passes and returns before any counter is declared.
      // That is why this path needs no undeclare.
      Object limitObject = _limitSpec.rgetObject(runtime);
      if (!(limitObject instanceof Number)) {
        if (runtime.isDetailedTraceEnabled()) runtime.trace("<< Limit not available - absent or invalid >>");
        return;
      }
      // The loop runs i from _base up to limit, excluding limit. Example: a limit value of 3 gives
      // limit 4 and passes 1, 2 and 3, and the trace shows 3. A value of 0 or below runs nothing.
      // intValue truncates, so 2.7 runs 2 passes.
      int limit = ((Number)limitObject).intValue() + _base;
      if (runtime.isDetailedTraceEnabled()) {
        runtime.indent();
        runtime.trace("<< Limit is " + (limit-1) + " >>");
      }
      SimpleNode repeatCounterNode = new SimpleNode(getRepeatCounterDadNode());

      String rcs = getRepeatCounter().toString();
      // Declared under the counter's name starting at _base; each pass overwrites the value
      // through setRepetitionValue.
      runtime.declarePosnSpecifierCounter(rcs, repeatCounterNode, _base);

      OutputScope os = getScopeB(); // Destination
      String ops = null;
      // The output position counter is declared only when the destination scope has a position
      // specifier node. Otherwise ops stays null, and the per-pass update and the undeclare are
      // skipped.
      if (os != null) {
        DadNode dn = os.getOutputPosnSpecifierDadNode();
        if (dn != null) {
          // Declare the counter
          SimpleNode outputPosnSpecifierNode = new SimpleNode(dn);
          ops = os.getOutputPosnSpecifier().toString();
          runtime.declarePosnSpecifierCounter(ops, outputPosnSpecifierNode, _base);
        }
      }
      try {

        for (int i=_base; i<limit; i++) {
          // Stops repeating as soon as the runtime holds a result.
          if (runtime.getResult() != null)
            break;
          if (runtime.isDetailedTraceEnabled()) {
            runtime.trace("<< Repetition " + i + " of " + ActionStep.getActionStep(RepeatAction.this).getReportingKey() + " >>");
            // The output position value is traced as it is read, once per pass.
          }
          runtime.setRepetitionValue(rcs, i);
          if (ops != null) {
            // The destination scope supplies a fresh value each pass. It is traced, then stored
            // under the output position name.
            runtime.setRepetitionValue(ops, traceRepeatValue(runtime, ops, os.rgetNextRepeatValue(runtime)));
          }
          try {
            rExecuteActions(runtime);
          } //try
          catch (BreakException be){
            // An untagged break, or one tagged with this action's tag, ends this loop. Any other
            // tag is rethrown to an enclosing repeat.
            String tag = be.getTag();
            if (tag != null && (RepeatAction.this.getTag() == null || !RepeatAction.this.getTag().toString().equals(tag))) { // do not deal with break
              throw be;
            }
            break;
          }
          catch (ContinueException ce){
            // A continue matched the same way proceeds to the next pass. However, if execution is
            // continuing to a breakpoint that is relevant here, the breakpoint is marked passed
            // and BreakpointBreak unwinds to suspend.
            String tag = ce.getTag();
            if (tag != null && (RepeatAction.this.getTag() == null || !RepeatAction.this.getTag().toString().equals(tag))) { // do not deal with continue
              throw ce;
            }
            if (runtime._breakpoint != null) {
              // if we were continuing to a breakpoint, here is where we
              // unwind and suspend
              if (runtime.getBreakpointRelevance(RepeatAction.this) != null) {
                runtime.setBreakpointPassed();
                throw new ActionRuntime.BreakpointBreak();
              }
            }
         }//catch
        } // End of for loop
      }
      finally {
        // Counters stay declared when a breakpoint is relevant to this action, because a suspended
        // frame still needs them. unIndent pairs with the indent done before the loop when tracing
        // is on.
        if (runtime._breakpoint == null || runtime.getBreakpointRelevance(RepeatAction.this) == null) {
          // Do not undeclareBoundVariable for breakpoint frames because
          // run-time state is needed in suspended frames.
          if (ops != null)
            runtime.undeclareBoundVariable(ops);
          runtime.undeclareBoundVariable(rcs);
        }
        if (runtime.isDetailedTraceEnabled()) runtime.unIndent();
      }
    } // End of method execute()

    /**
     * Returns its argument unchanged so it can wrap an expression inline.
     */
    private <T> T traceRepeatValue(ActionRuntime runtime, String name, T value) {
      if (runtime.isDetailedTraceEnabled()) runtime.trace("   " + name + " = " + value);
      return value;
    }

    private NodeSpec _limitSpec;
    private int      _base;               // default constructor assumes base 1

  } //class MyExecutableAction


} //class RepeatAction
