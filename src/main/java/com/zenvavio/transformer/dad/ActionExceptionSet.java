/*
 * Works out, for every exception scenario, which ActionExceptionRule takes effect. An object's own
 * rules are laid over a base set, which is the default set unless another is given. Scenarios
 * outside the applicable list are turned into NOT_APPLICABLE copies. Each finished table is then
 * reduced by commonInit into action ints, two skip flags and an ExceptionMask. Four shared sets
 * (default, ignore-all, skip-all and empty) are built lazily under the class lock. Every array is
 * indexed by a scenario's int value and sized by AER_Scenario.STRINGS.
 */
package com.zenvavio.transformer.dad;

import com.zenvavio.transformer.dad.simpletypes.AER_Action;
import com.zenvavio.transformer.dad.simpletypes.AER_Scenario;
import com.zenvavio.transformer.mom.ExceptionMask;

import java.util.ArrayList;
import java.util.Arrays;

public class ActionExceptionSet
{
  
  /**
   * Holds the rule in effect for each scenario.
   */
  private ActionExceptionRule[]
  _effectives;
  
  /**
   * An entry is true when the effective rule was taken unchanged from the base set.
   */
  private boolean[]
  _isUsingDefault;
  
  /**
   * Caches each effective rule's action as an int. It is filled by commonInit.
   */
  private int[]
  _effectiveInts;
  
  /**
   * The base set that rules were copied from. It is null in the four shared sets except the empty
   * set.
   */
  private ActionExceptionSet
  _defaults;

  /**
   * The source of the override rules. It is null for every shared set.
   */
  private HasActionExceptions
  _actuals;

  private ExceptionMask
  _mask;
  
  /**
   * Both flags are derived in commonInit from the scenarios whose effective action is
   * SKIP_OPERATION.
   */
  private boolean
  _containsSkipForUpdate,_containsSkipForDestinationCreation;

  public ActionExceptionRule getEffective(int scenario)
  {
    return (_effectives[scenario]);
  }

  /**
   * Returns the base set's effective rule, or null when this set has no base.
   */
  public ActionExceptionRule getDefault(int scenario)
  {
    ActionExceptionRule
    rule = null;

    if (_defaults != null)
          rule = _defaults.getEffective(scenario);
    
    return (rule);
  }
  
  public HasActionExceptions getActuals() {return (_actuals);}
  
  public ActionExceptionRule[]
  getEffectives() {return(_effectives);}

  public final ExceptionMask getExceptionMask() {return(_mask);}


  public int getEffectiveAsInt(int scenario)
  {
    return (_effectiveInts[scenario]);
  }

  public int[] getEffectivesAsInt()
  {
    return(_effectiveInts);
  }

  public boolean containsSkipForUpdate()
  {
    return _containsSkipForUpdate;
  }

  public boolean containsSkipForDestinationCreation()
  {
    return _containsSkipForDestinationCreation;
  }

  public boolean isUsingDefaultRule(int scenario)
  {
    return (_isUsingDefault[scenario]);
  }

  /**
   * Requires that _effectives already holds a rule with a non-null action for every scenario. For
   * example, a skip on the BOT scenario together with an ignore on CONVERTER gives update-skip
   * true, creation-skip false, and a mask over the name CONVERTER only.
   */
  private void commonInit()
  {
    ArrayList<String>
    maskedNames = new ArrayList<String>();
    boolean
    maskAllUserRulesets = false;

    _containsSkipForUpdate = false;
    _containsSkipForDestinationCreation = false;
    
    int
    size = _effectives.length;
    _effectiveInts = new int[size];
    for (int i=0; i<size; i++)
    {
      _effectiveInts[i] = _effectives[i].getAction().asInt();
      // DESTINATION_PRESENT marks only destination creation, while BOT and CONVERTER mark only
      // update. STRUCTURE, RULESET and CONTEXT_ABSENT mark both. Any other scenario leaves both
      // flags unchanged.
      if (_effectiveInts[i] == AER_Action.SKIP_OPERATION)
      {
        switch (i)
        {
          case AER_Scenario.DESTINATION_PRESENT:
            _containsSkipForDestinationCreation = true;
            break;
          case AER_Scenario.DESTINATION_STRUCTURE_EXCEPTION:
            _containsSkipForUpdate = true;
            _containsSkipForDestinationCreation = true;
            break;
          case AER_Scenario.DESTINATION_BOT_EXCEPTION:
          case AER_Scenario.DESTINATION_CONVERTER_EXCEPTION:
            _containsSkipForUpdate = true;
            break;
          case AER_Scenario.DESTINATION_RULESET_EXCEPTION:
          case AER_Scenario.DESTINATION_CONTEXT_ABSENT:
            _containsSkipForDestinationCreation = true;
            _containsSkipForUpdate = true;
            break;
        }
      }
      else if (_effectiveInts[i] == AER_Action.IGNORE_EXCEPTION)
      {
        switch (i)
        {
          case AER_Scenario.DESTINATION_RULESET_EXCEPTION:
          {
            maskAllUserRulesets = true;
            break;
          }
          case AER_Scenario.DESTINATION_STRUCTURE_EXCEPTION:
          {
            maskedNames.add("STRUCTURE");
            break;
          }
          case AER_Scenario.DESTINATION_BOT_EXCEPTION:
          {
            maskedNames.add("BOT");
            break;
          }
          case AER_Scenario.DESTINATION_CONVERTER_EXCEPTION:
          {
            maskedNames.add("CONVERTER");
            break;
          }
        }
      }
    }
    String[]
    names = new String[maskedNames.size()];
    maskedNames.toArray(names);
    _mask = ExceptionMask.makeMask(maskAllUserRulesets,names);
    return;
  }

  /**
   * Passing null as the base means getActionExceptionSet falls back to the default set.
   */
  static ActionExceptionSet getActionExceptionSet(HasActionExceptions actuals)
  {
    return (getActionExceptionSet(actuals, null));
  }
  
  static ActionExceptionSet getActionExceptionSet(
    HasActionExceptions actuals, ActionExceptionSet baseSet)
  {
    ActionExceptionSet
    result;

    if (baseSet == null)
      baseSet = getDefaultSet();
    // With no actuals, or actuals that hold no rules, the base set itself is returned shared, and
    // no applicability check is applied.
    if (actuals == null || actuals.getActionExceptionRuleCount() == 0)
      result = baseSet;
    else
      result = makeSet(actuals, baseSet, actuals.getApplicableAERScenarios());
    return (result);
  }
  
  /*
   * Scenarios not listed in applicableAERScenarios are marked as not applicable;
   * a null list leaves every scenario applicable.
   */
  private static ActionExceptionSet makeSet(
    HasActionExceptions actuals, ActionExceptionSet baseSet, int[] applicableAERScenarios)
  {
    
    ActionExceptionSet
    newSet;

    int
    size = AER_Scenario.STRINGS.length;

    newSet = new ActionExceptionSet();
    newSet._actuals = actuals;
    newSet._defaults = baseSet;

    newSet._effectives = new ActionExceptionRule[size];
    // Only references are copied, so until they are overridden the entries are the base set's own
    // rule objects.
    System.arraycopy(baseSet._effectives, 0, newSet._effectives, 0, size);

    newSet._isUsingDefault = new boolean[size];
    Arrays.fill(newSet._isUsingDefault, true);

    int
    actualRuleCount = (actuals == null)
        ? 0
        : actuals.getActionExceptionRuleCount();
    // The loop runs from the last rule to the first, so when two rules share a scenario the
    // earlier one wins. For example, if rules 0 and 2 both name scenario 3, rule 2 is stored first
    // and rule 0 then replaces it.
    for (int i=actualRuleCount-1; i>=0; i--)
    {
      ActionExceptionRule
      rule = actuals.getActionExceptionRule(i);
      newSet._effectives[rule.getScenario().asInt()] = rule;
      newSet._isUsingDefault[rule.getScenario().asInt()] = false;
    }
    gotNext:
    for (int i=0; i<size; i++)
    {
      // Any scenario found in the array is kept as it is. A null or empty array matches no
      // scenario, so every scenario falls through. For example, with four scenarios and {0, 2},
      // scenarios 1 and 3 are replaced.
      if (applicableAERScenarios != null)
      for (int j=applicableAERScenarios.length-1; j>=0; j--)
        if (applicableAERScenarios[j] == i)
          continue gotNext;  // applicable: keep the rule as it is
      
      // The action is set on the object returned by cloneSelf, not on the rule shared with the
      // base set or the actuals.
      newSet._effectives[i] = (ActionExceptionRule) newSet._effectives[i].cloneSelf();
      newSet._effectives[i].setAction(AER_Action.NOT_APPLICABLE_ACTION, null);
      newSet._isUsingDefault[i] = false;
    }
    
    // This call must come after the overrides and the applicability pass so that the ints, flags
    // and mask reflect the final rules.
    newSet.commonInit();
    return (newSet);
  }
  
  
  private static ActionExceptionSet _defaultSet;


  /**
   * Action i is taken from DEFAULT_VALUES[i], which runs in parallel with STRINGS. No set lies
   * beneath this one, so no entry counts as using a default.
   */
  static synchronized ActionExceptionSet getDefaultSet()
  {
    if (_defaultSet == null)
    {
      _defaultSet = new ActionExceptionSet();
      
      String[]
      scenarioStrings = AER_Scenario.STRINGS;
      int[]
      actions = AER_Scenario.DEFAULT_VALUES;
      
      int
      size = scenarioStrings.length;
      _defaultSet._effectiveInts = new int[size];
      _defaultSet._effectives = new ActionExceptionRule[size];
      for (int i=0; i<size; i++)
      {
        ActionExceptionRule
        rule = new ActionExceptionRule();
        rule.setScenario(new AER_Scenario(scenarioStrings[i]), null);
        rule.setAction(new AER_Action(AER_Action.StringForType(actions[i])), null);
        _defaultSet._effectives[i] = rule;
      }
      _defaultSet._isUsingDefault = new boolean[size];
      Arrays.fill(_defaultSet._isUsingDefault, false);
      
      _defaultSet.commonInit();
    }
    return (_defaultSet);
  }

  private static ActionExceptionSet _ignoreSet;


  /**
   * Every scenario ignores its exception. commonInit therefore masks all user rulesets plus
   * STRUCTURE, BOT and CONVERTER, and sets no skip flag.
   */
  public static synchronized ActionExceptionSet getIgnoreAllSet()
  {
    if (_ignoreSet == null)
    {
      _ignoreSet = new ActionExceptionSet();
   
      String[]
      scenarioStrings = AER_Scenario.STRINGS;
      
      int
      size = scenarioStrings.length;
      _ignoreSet._effectiveInts = new int[size];
      _ignoreSet._effectives = new ActionExceptionRule[size];
      for (int i=0; i<size; i++)
      {
        ActionExceptionRule
        rule = new ActionExceptionRule();
        rule.setScenario(new AER_Scenario(scenarioStrings[i]), null);
        rule.setAction(new AER_Action(AER_Action.StringForType(AER_Action.IGNORE_EXCEPTION)), null);
        _ignoreSet._effectives[i] = rule;
      }
      _ignoreSet._isUsingDefault = new boolean[size];
      Arrays.fill(_ignoreSet._isUsingDefault, false);
      
      _ignoreSet.commonInit();
    }
    return (_ignoreSet);
  }

  private static ActionExceptionSet _skipSet;


  /**
   * Every scenario is SKIP_OPERATION, so commonInit sets both skip flags and builds a mask with
   * nothing ignored.
   */
  public static synchronized ActionExceptionSet getSkipSetWithoutDefaultValues()
  {
    if (_skipSet == null)
    {
      _skipSet = new ActionExceptionSet();
   
      String[]
      scenarioStrings = AER_Scenario.STRINGS;
      
      int
      size = scenarioStrings.length;
      _skipSet._effectiveInts = new int[size];
      _skipSet._effectives = new ActionExceptionRule[size];
      for (int i=0; i<size; i++)
      {
        ActionExceptionRule
        rule = new ActionExceptionRule();
        rule.setScenario(new AER_Scenario(scenarioStrings[i]), null);
        rule.setAction(new AER_Action(AER_Action.StringForType(AER_Action.SKIP_OPERATION)), null);
        _skipSet._effectives[i] = rule;
      }
      _skipSet._isUsingDefault = new boolean[size];
      Arrays.fill(_skipSet._isUsingDefault, false);
      
      _skipSet.commonInit();
    }
    return (_skipSet);
  }

  private static ActionExceptionSet _emptySet;


  /**
   * The empty applicable list turns every scenario into a NOT_APPLICABLE copy of the default rule.
   * The nested call to getDefaultSet takes the same class lock again, which Java allows.
   */
  public static synchronized ActionExceptionSet getEmptySet()
  {
    if (_emptySet == null)
    {
      _emptySet = makeSet(null, getDefaultSet(), new int[0]);
    }
    return (_emptySet);
  }

};
