/*
 * Runs message tests. The input data file is decoded into a tree of regions: file, then test, then
 * DAD node, then MOM node. For each input test, a MomNode is built from the input, expanded and
 * checked for structure. The owning test definition then decides what runs: a single rule, one or
 * more rule sets, or nothing, repeated for timing. The outcome goes into a matching output test
 * region, and the whole output file region is encoded at the end. setProperties must run before
 * runTest or loadMessages, because it stores the owner and the properties that both depend on.
 */
package com.zenvavio.transformer.tbeans.testers;

import com.zenvavio.transformer.caller.ForeseenRuntimeException;
import com.zenvavio.transformer.configfiles.ConfigFile;
import com.zenvavio.transformer.configfiles.ConfigFileContentException;
import com.zenvavio.transformer.configfiles.ConfigFileStructureException;
import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.configfiles.InvalidConfigFileException;
import com.zenvavio.transformer.configfiles.RuntimeContext;
import com.zenvavio.transformer.dad.DadNode;
import com.zenvavio.transformer.dad.EnrichmentRule;
import com.zenvavio.transformer.dad.EnrichmentRuleSet;
import com.zenvavio.transformer.dad.EnrichmentRuleSetTestDefinition;
import com.zenvavio.transformer.dad.IRule;
import com.zenvavio.transformer.dad.MDGRelatedTestDefinition;
import com.zenvavio.transformer.dad.MessageTestDefinition;
import com.zenvavio.transformer.dad.RulesTestDefinition;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.dad.ValidationRule;
import com.zenvavio.transformer.dad.ValidationRuleSet;
import com.zenvavio.transformer.dad.ValidationRuleSetTestDefinition;
import com.zenvavio.transformer.mom.ActionException;
import com.zenvavio.transformer.mom.ConfigurationRelatedRuntimeException;
import com.zenvavio.transformer.mom.ExceptionMask;
import com.zenvavio.transformer.mom.MomNode;
import com.zenvavio.transformer.mom.ParseException;
import com.zenvavio.transformer.mom.WriteMessageContentException;
import com.zenvavio.transformer.plugin.RuleExecutionTimer;
import com.zenvavio.transformer.tbeans.testers.dataregion.AssemblerProvider;
import com.zenvavio.transformer.tbeans.testers.dataregion.DadNodeRegion;
import com.zenvavio.transformer.tbeans.testers.dataregion.FileRegion;
import com.zenvavio.transformer.tbeans.testers.dataregion.HierarchicalRegion;
import com.zenvavio.transformer.tbeans.testers.dataregion.MomNodeRegion;
import com.zenvavio.transformer.tbeans.testers.dataregion.MomNodeSerializationInstruction;
import com.zenvavio.transformer.tbeans.testers.dataregion.TestRegion;
import com.zenvavio.transformer.util.StopWatch;
import com.zenvavio.util.StringUtils;

import java.io.IOException;
import java.nio.charset.CharacterCodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public class MessageDefinitionTester extends TraceTester
{

  /**
   * Returned unchanged by getOutputSplitLabel.
   */
  public static final String MULTIPLE_MESSAGE_TEST_HEADING_LABEL = "           Message "; // This is a special label.

  /**
   * Read from the MessageSplitChar property and run through StringUtils.interpEscapes;
   * getInputDataSeparator hands it to the region assemblers.
   */
  private String _recordSplitter;

  private static final String VALIDATION_FAILED = "Validation Failed";

  /**
   * When true, each MOM that parsed without error is converted to canonical form before its result
   * is written.
   */
  private boolean _canonicalForm;
  /**
   * The owner given to setProperties. Its concrete subclass selects the rules applyRules runs, the
   * timing label, and whether a rule execution timer is used.
   */
  private MDGRelatedTestDefinition _msgTestDef;
  private static final String CANONICAL_FORM = "CanonicalForm";

  
  /**
   * Stores the owner and reads this tester's properties after the superclass has taken its own.
   */
  public void setProperties(ConfigObject owner, Map properties, TBeanConfiguration configuration)
  {
    super.setProperties(owner, properties, configuration);
    
    // A missing CanonicalForm property leaves canonical form off.
    final Boolean prop = (Boolean)properties.get(CANONICAL_FORM);
    _canonicalForm = prop != null && prop.booleanValue();

    // An owner that is not an MDGRelatedTestDefinition fails here with ClassCastException.
    _msgTestDef = (MDGRelatedTestDefinition) owner;
    
    _recordSplitter = (String) properties.get("MessageSplitChar");
    _recordSplitter = StringUtils.interpEscapes(_recordSplitter);
  }

  /**
   * A disabled rule fails the test before any data is read. Otherwise each top-level child of the
   * decoded input becomes one test, gets a newly appended output child, and is run in input order.
   * The output is encoded once, after every test has run.
   */
  @Override
  public void runTest() throws WriteMessageContentException, IOException, InvalidConfigFileException
  {
    if (_msgTestDef instanceof RulesTestDefinition) 
    {      
      RulesTestDefinition rtd = (RulesTestDefinition) _msgTestDef;
      IRule<?> rule = (IRule<?>) rtd.getRuleReference().getObject();
      if (rule.getDisable())
      {
        throw new DisabledRuleException(rtd.getConfigFile());
      }      
    }
    
    FileRegion inputFR = makeFileRegion(true);
    inputFR.setData(getInputDataFromFile());
    try
    {
      inputFR.decode();
    }
    catch(CharacterCodingException e)
    {
      // Decode failures become an unchecked ForeseenRuntimeException that carries only the
      // original message.
      throw new ForeseenRuntimeException( e.getMessage());
    }

    getOutputFileRegion().decode();
    for (TestRegion inputTR : inputFR.getChildren())
    {
      TestRegion outputTR = getOutputFileRegion().appendNewChild();
      getOutputTestRegion().createSkeletonDadNodeRegions();
      doMessageTest(inputTR, outputTR);
    }
    getOutputFileRegion().encode();
  }

  /**
   * Rule, validation rule set and enrichment rule set tests use the inherited timer; plain message
   * tests get null, and doMessageTest checks for null before crunching times.
   */
  @Override
  protected RuleExecutionTimer getRuleExecutionTimer()
  {
    if (_msgTestDef instanceof RulesTestDefinition ||
        _msgTestDef instanceof ValidationRuleSetTestDefinition || 
        _msgTestDef instanceof EnrichmentRuleSetTestDefinition)
      return super.getRuleExecutionTimer();
    else
      return null;
  }

  /**
   * Decodes the input the same way runTest does, but applies no rules. It flattens every MOM node
   * region of every DAD node region of every test into one array, in file order, so an empty input
   * gives an empty array.
   */
  public MomNode[] loadMessages() throws ParseException
  {
    List<MomNode> l = new ArrayList<>();
    FileRegion fr = makeFileRegion(true);
    fr.setData(getInputDataFromFile());
    try
    {
      fr.decode();
    }
    catch(CharacterCodingException e)
    {
      // Here a decode failure surfaces as a checked ParseException, not the runtime exception that
      // runTest throws.
      throw new ParseException( "Cannot decode data", e);
    }
    for (TestRegion tr : fr.getChildren()) {
      for (DadNodeRegion dnr : tr.getChildren()) {
        for (MomNodeRegion mnr : dnr.getChildren()) {
          l.add(mnr.createMomNode(_useDefaults));
        }
      }
    }

    return l.toArray(new MomNode[0]);
  }

  /**
   * Runs one test. The message is built from the last MOM node region of the last DAD node region
   * of the input test, and the outcome is written through the output test region.
   */
  private void doMessageTest(
    TestRegion inputTR,
    TestRegion outputTR)
    throws
      ConfigFileStructureException,
      ConfigFileContentException,
      WriteMessageContentException
  {
    // Kept after the loop as well, so its content and serialization type can be compared with the
    // output.
    final MomNodeRegion inputMNR = inputTR.getLastChild().getLastChild();

    final RuleExecutionTimer reTimer = getRuleExecutionTimer();
    StopWatch watch = startTimer();

    MomNode mom = null;
    ParseException pe = null;
    Optional<Boolean> validationResult = Optional.empty();
    // Each repetition rebuilds the MOM from the input region, so rules never see an earlier
    // repetition's changes. Afterwards mom and validationResult hold the last repetition's values,
    // and pe, once set, stays set.
    for (int i = 0; i < _timingRepetitions; i++)
    {
      checkForCancellation();
      try {
        mom = inputMNR.createMomNode(_useDefaults);
        mom.expand();
        // Verify structure before applying the rules.
        mom.validateStructure();
        validationResult = applyRules(mom);
      }

      // Go caughtParseException after the timing loop if there was no ActionException:
      catch(ParseException e) {
        // For a plain message test a parse error is the result under test, so it is held and
        // reported after timing.
        if (_msgTestDef instanceof MessageTestDefinition) {
          pe = e;
        }
        else {
          // Other test definitions rethrow this ParseException
          rethrowParseException(e);
        }
      }

      // Go caughtActionException right away, as this overrides timing:
      catch(ActionException e) {
        // The MOM may still be null if the failure came before createMomNode returned. Returning
        // here skips the timing display and completeTest.
        caughtActionException(e, new Object[] { mom });
        return;
      }

      if (reTimer != null)
      {
        reTimer.crunchTimes();
      }
    }
    // Iteration time is shown only for two or more repetitions, under the label from
    // getExpansionTimingLabel.
    if (_timingRepetitions > 1)
    {
      showIterationTime(splitTime(watch, getExpansionTimingLabel()));
    }

    if (pe != null) {
      caughtParseException(pe);
    }

    ////////////////////////////////
    // No ParseException occured. //
    ////////////////////////////////
    else {
      // Also reached when _timingRepetitions is zero or less, because then the loop body never
      // ran.
      if (mom == null) {
        throw new IllegalStateException("No ParseException and No MOM");
      }

      if(_canonicalForm)
      {
        mom.convertToCanonicalForm();
      }
      // Only validation tests produce a value; a false result adds a non-content region to the
      // output test.
      if (validationResult.isPresent() && Boolean.FALSE.equals(validationResult.get()))
      {
        outputTR.addNonContentRegion(VALIDATION_FAILED + getTestDataLineSeparator());
      }

      // Any exception at all on the MOM, parse errors included, marks the output message as
      // invalid.
      if (mom.hasExceptions())
      {
        setThreadLocalErrorMessage("Output Message is invalid");
      }

      outputResult(mom, watch);

      // Per the comment below, this mask is meant to match exceptions other than parse and
      // unrecognized-data ones.
      ExceptionMask inverseMask = ExceptionMask.makeInverseMask(new String[] { "PARSE", "UNRECOGNIZED_DATA" });
      if (mom.hasExceptions(inverseMask))
      {
        // Walks null-safely to the last MOM node region of the last DAD node region of the output
        // test; the result is empty if any step gives null.
        final Optional<MomNodeRegion> optionalOutputMNR = Optional.ofNullable(getOutputTestRegion()).map(HierarchicalRegion::getLastChild).map(HierarchicalRegion::getLastChild);

        if (optionalOutputMNR.isPresent())
        {
          final MomNodeRegion outputMNR = optionalOutputMNR.get();
  
          MomNodeSerializationInstruction.Type inputType = inputMNR.getMomNodeSerializer().getSerializationInstruction().getType();
          MomNodeSerializationInstruction
          outputSerializationInstruction = outputMNR.getMomNodeSerializer().getSerializationInstruction();
          // The input content is copied only when the output serializes as RAW or with the same
          // type as the input. That keeps the copied content readable in the output's format.
          if ((outputSerializationInstruction != null) &&
              (outputSerializationInstruction.getType() == MomNodeSerializationInstruction.Type.RAW ||
               inputType == outputSerializationInstruction.getType()))
          {
            // The MOM has exceptions other than parse errors, so write the original input content to the output
            outputMNR.setContent(inputMNR.getContent());
          }
        }
      }
    }
    // Runs for both the parse-error and the success paths, but not after an ActionException, which
    // returns early.
    completeTest(watch);
  }

  /**
   * Dispatches on the definition subclass. A validation rule or validation rule sets return their
   * pass/fail result; enrichment and plain message tests return empty. An unrecognised subclass
   * throws IllegalStateException.
   */
  private Optional<Boolean> applyRules(MomNode mom)
    throws
      ConfigFileStructureException,
      ConfigFileContentException,
      ActionException
  {
    // A new runtime context is created on every call, so each timing repetition starts fresh.
    final RuntimeContext rc = _msgTestDef.createRuntimeContextImp();

    if (_msgTestDef instanceof RulesTestDefinition) {
      final RulesTestDefinition rtd = (RulesTestDefinition)_msgTestDef;
      final IRule<?> rule = (IRule<?>)rtd.getRuleReference().getObject();
      
      // getIsEnrichment decides which cast is made, so a flag that does not match the referenced
      // rule's type ends in ClassCastException.
      if (rtd.getIsEnrichment()) {
        EnrichmentRule erule = (EnrichmentRule)rule;
        erule.enrich(mom, rc);
        return Optional.empty();
      }
      final ValidationRule vrule = (ValidationRule)rule;
      return Optional.of(vrule.validate(mom, rc));
    } else if (_msgTestDef instanceof ValidationRuleSetTestDefinition) {
      final ValidationRuleSetTestDefinition rsd = (ValidationRuleSetTestDefinition)_msgTestDef;
      final int ruleSetCount = rsd.getRuleSetReferenceCount();
      final ValidationRuleSet ruleSets[] = new ValidationRuleSet[ruleSetCount];
      // Each rule set is loaded against the message's DAD node before use, and is kept in
      // reference order for ValidationRuleSet.validate.
      for (int j = 0; j < ruleSetCount; j++) {
        final ValidationRuleSet ruleSet = (ValidationRuleSet)rsd.getRuleSetReference(j).getObject();
        ruleSet.loadRuleSet(mom.getDadNode());
        ruleSets[j] = ruleSet;
      }
      return Optional.of(ValidationRuleSet.validate(mom, rc, ruleSets));
    } else if (_msgTestDef instanceof EnrichmentRuleSetTestDefinition) {
      final EnrichmentRuleSetTestDefinition rsd = (EnrichmentRuleSetTestDefinition)_msgTestDef;
      final int ruleSetCount = rsd.getRuleSetReferenceCount();
      final EnrichmentRuleSet ruleSets[] = new EnrichmentRuleSet[ruleSetCount];
      // Same loading as the validation branch, but the sets only enrich the message and give no
      // result.
      for (int j = 0; j < rsd.getRuleSetReferenceCount(); j++) {
        final EnrichmentRuleSet ruleSet = (EnrichmentRuleSet)rsd.getRuleSetReference(j).getObject();
        ruleSet.loadRuleSet(mom.getDadNode());
        ruleSets[j] = ruleSet;
      }
      EnrichmentRuleSet.enrich(mom, rc, ruleSets);
      return Optional.empty();
    } else if (_msgTestDef instanceof MessageTestDefinition) {
      return Optional.empty();
    } else {
      throw new IllegalStateException(
        "Unknown TestDefinition subclass " + _msgTestDef.getClass().getName());
    }
  }

  /**
   * The label shown with the repeated-iteration timing in doMessageTest.
   */
  private String getExpansionTimingLabel() {
    if (_msgTestDef instanceof RulesTestDefinition) {
      return "Expanding Message and Applying Rule";
    } 
    else if (_msgTestDef instanceof ValidationRuleSetTestDefinition || 
             _msgTestDef instanceof EnrichmentRuleSetTestDefinition) {
      return "Expanding Message and Applying RuleSets";
    } 
    else {
      return "Expanding Message";
    }
  }

  @Override
  public String getInputDataSeparator()
  {
    return _recordSplitter;
  }

  @Override
  public String getOutputSplitLabel()
  {
    return MULTIPLE_MESSAGE_TEST_HEADING_LABEL;
  }

  @Override
  public DadNode getOnlyInputDadNode()
  {
    return _msgTestDef.dgetInputDadNode();
  }

  /**
   * Output uses the same DAD node as input, because the test writes back the message it read.
   */
  @Override
  public DadNode getOnlyOutputDadNode()
  {
    return getOnlyInputDadNode();
  }

  /**
   * Unchecked, and tied to the rule test's config file so the error can be reported against that
   * file.
   */
  private static class DisabledRuleException extends ConfigurationRelatedRuntimeException
  {
    DisabledRuleException(ConfigFile cf)
    {
      super("Rule is Disabled");
      setConfigFile(cf);
    }
  }

  /**
   * Always the basic provider, whether the file is input or output.
   */
  @Override
  public AssemblerProvider getDataRegionAssemblerProvider(boolean inputFile)
  {
    return new BasicAssemblerProvider(this, inputFile);
  }  
}
