/*
 * Abstract base for testers of named action sets. setProperties reads three separators: one
 * between tests, one between records within a test, and one between repetitions of a single
 * definition. validateInputTestRegionShape checks a decoded input test against the expected
 * definitions. NASAssemblerProvider picks the data splitters once, at construction, from the set's
 * input or output definitions. A missing separator becomes a splitter that does not split or one
 * that concatenates, depending on the side and how many records or repeats are expected.
 */
package com.zenvavio.transformer.tbeans.testers;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.InputOutputDefinition;
import com.zenvavio.transformer.dad.NamedActionSet;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.tbeans.testers.dataregion.AssemblerProvider;
import com.zenvavio.transformer.tbeans.testers.dataregion.DadNodeRegion;
import com.zenvavio.transformer.tbeans.testers.dataregion.FileRegion;
import com.zenvavio.transformer.tbeans.testers.dataregion.RegionAssembler;
import com.zenvavio.transformer.tbeans.testers.dataregion.TestRegion;
import com.zenvavio.util.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class NASExecutionTester extends TraceTester
{
  public static final MomNodeRegionSetter SIMPLE_MOMNODEREGION_SETTER = new SimpleMomNodeRegionSetter();

  /**
   * Separates whole tests in one file; returned by getInputDataSeparator.
   */
  private String _multipleTestSplitter;
  /**
   * Splits a test into its DAD node regions, through the provider's record splitter.
   */
  private String _recordSplitter;
  /**
   * Splits one DAD node region into repetitions, through the provider's repeat splitter.
   */
  private String _repeatSplitter;

  @Override
  public void setProperties(ConfigObject owner, Map properties, TBeanConfiguration configuration)
  {
    super.setProperties(owner, properties, configuration);

    _multipleTestSplitter = (String) properties.get("MultipleTestSplitString");
    _recordSplitter = (String) properties.get("MessageSplitString");
    _repeatSplitter = (String) properties.get("RepeatSplitString"); 
    
    _multipleTestSplitter = StringUtils.interpEscapes(_multipleTestSplitter);
    _recordSplitter = StringUtils.interpEscapes(_recordSplitter);
    _repeatSplitter = StringUtils.interpEscapes(_repeatSplitter);
  }

  @Override
  public String getInputDataSeparator()
  {
    return _multipleTestSplitter;
  }
  
  /**
   * Counts the matched and the non-missing DAD node regions; if they differ, the test has records
   * that no definition expects. For example, 3 records with 2 matched gives "(3) does not match
   * ... (2)". It then checks the first inputDefCount children for missing mandatory input and for
   * repeated non-repeating input.
   */
  public void validateInputTestRegionShape(TestRegion tr) throws InvalidInputDataException
  {
    // For example " for Test2" once the output file already has two test regions; empty for a
    // single-test tester or before any output exists.
    final String multiTestLabel = (isMultipleTester() && getOutputFileRegion() != null) ? " for Test" + getOutputFileRegion().getChildCount() : "";
    int inputDefCount = 0;
    int dnrCount = 0;
    for (DadNodeRegion dnr : tr.getChildren())
    {
      if (dnr.isMatched())
      {
        inputDefCount++;
      }
      if (!dnr.isMissing())
      {
        dnrCount++;
      }
    }

    //count number of data inputs and ensure it matches what we expect
    if (dnrCount != inputDefCount)
    {
      throw new WrongNumberInputsException("The number of records in the input file" + multiTestLabel + " (" + dnrCount
          + ") does not match the number of expected inputs (" + inputDefCount + ")");
    }

    //check the data provided for each expected input
    for (int i = 0; i < inputDefCount; i++)
    {
      final DadNodeRegion dadNodeRegion = tr.getChildAt(i);

      //make sure we match all mandatory inputs
      if (dadNodeRegion.getChildCount() == 0)
      {
        if (dadNodeRegion.isMandatory())
          throw new AbsentMandatoryInputException("No input provided for " + dadNodeRegion.getName() + multiTestLabel);
      }
      //make sure non-repeating inputs are not given multiple repetitions
      else if (! dadNodeRegion.expectsMultipleChildren() && dadNodeRegion.getChildCount() > 1)
      {
        throw new WrongNumberInputsException("There are multiple repetitions for non-repeating input ("
            + dadNodeRegion.getName() + ") in the input file" + multiTestLabel);
      }
    }
  }

  /**
   * Builds region assemblers from the set's input definitions when reading input, unless
   * _useOutputDefinitionsForInput is set. In that case, and for output, the output definitions are
   * used.
   */
  class NASAssemblerProvider implements AssemblerProvider
  {
    private final boolean             _inputFile;
    private final NamedActionSet      _nas;
    private final boolean             _useOutputDefinitionsForInput;
    private final DataSplitter        _recordDataSplitter;
    private final DataSplitter        _repeatDataSplitter;

    NASAssemblerProvider(boolean inputFile, NamedActionSet nas, boolean useOutputDefinitionsForInput)
    {
      _inputFile = inputFile;
      _nas = nas;
      _useOutputDefinitionsForInput = useOutputDefinitionsForInput;

      final String missingRecordStringExplanation = getLabelForProperty("MessageSplitString") + " has not been specified";
      final String missingRepeatStringExplanation = getLabelForProperty("RepeatSplitString") + " has not been specified";
      
      boolean hasRepeats = false;
      // On the input side a missing separator always gives a splitter that does not split.
      if (_inputFile && !_useOutputDefinitionsForInput)
      {     
        int count = _nas.getInputDefinitionCount();
        for(int i = 0; i < count; i++)
        {
          InputOutputDefinition iod = _nas.getInputDefinition(i);    
          hasRepeats |= iod.getRepeating();
        }
        _recordDataSplitter = _recordSplitter == null ? new NoSplitsSplitter(missingRecordStringExplanation) : new SplitterBySeparator(_recordSplitter, getEolStyle());
        _repeatDataSplitter = _repeatSplitter == null ? new NoSplitsSplitter(missingRepeatStringExplanation) : new SplitterBySeparator(_repeatSplitter, getEolStyle());
      }
      else
      {
        int count = _nas.getOutputDefinitionCount();
        for(int i = 0; i < count; i++)
        {
          InputOutputDefinition iod = _nas.getOutputDefinition(i);    
          hasRepeats |= iod.getRepeating();
        }
        // On the output side, with no record separator, two or more output definitions give a
        // concatenating splitter and fewer give one that does not split. The repeat splitter
        // follows hasRepeats in the same way.
        _recordDataSplitter = _recordSplitter == null ? (count > 1 ? new ConcatenatesSplitter(missingRecordStringExplanation) : new NoSplitsSplitter(missingRecordStringExplanation)) : new SplitterBySeparator(_recordSplitter, getEolStyle());
        _repeatDataSplitter = _repeatSplitter == null ? (hasRepeats ? new ConcatenatesSplitter(missingRepeatStringExplanation) : new NoSplitsSplitter(missingRepeatStringExplanation)) : new SplitterBySeparator(_repeatSplitter, getEolStyle());
      }
    }

    @Override
    public RegionAssembler<FileRegion> getAssembler(FileRegion region)
    {
      return FileRegion.makeAssembler(NASExecutionTester.this, _inputFile);
    }

    @Override
    public RegionAssembler<TestRegion> getAssembler(TestRegion region)
    {
      List<DadNodeRegion.DefinitionProperties> ios = getDefinitionProperties();
      new ArrayList<>();
      
      if (_inputFile && ! _useOutputDefinitionsForInput)
      {
        return new TestRegion.InputAssembler(_recordDataSplitter, ios);
      }
      else
      {
        return new TestRegion.OutputAssembler(_recordDataSplitter, ios);
      }
    }

    @Override
    public RegionAssembler<DadNodeRegion> getAssembler(DadNodeRegion region)
    {
      // Every DAD node region shares the one repeat splitter chosen at construction.
      return new DadNodeRegion.Assembler(_repeatDataSplitter, true);
    }    
    
    /**
     * One properties object per definition, in definition order, taken from the same side the
     * constructor used.
     */
    @Override
    public List<DadNodeRegion.DefinitionProperties> getDefinitionProperties()
    {
      List<DadNodeRegion.DefinitionProperties> ios = new ArrayList<>();
      if (_inputFile && ! _useOutputDefinitionsForInput)
      {
        int count = _nas.getInputDefinitionCount();
        for(int i = 0; i < count; i++)
        {
          InputOutputDefinition iod = _nas.getInputDefinition(i);
          ios.add(new DadNodeRegion.PropertiesForInputOutputDefinition(iod));
        }
      }
      else
      {
        int count = _nas.getOutputDefinitionCount();
        for(int i = 0; i < count; i++)
        {
          InputOutputDefinition iod = _nas.getOutputDefinition(i);
          ios.add(new DadNodeRegion.PropertiesForInputOutputDefinition(iod));
        }
      }
      return ios;
    }    
    
    /**
     * Input separators follow getSuppressSeparatorNewLines; output separators always use the
     * OUTPUT style.
     */
    final SplitterBySeparator.SeparatorEolStyle getEolStyle() 
    {
      return _inputFile ? 
          (getSuppressSeparatorNewLines() ? SplitterBySeparator.SeparatorEolStyle.INPUT_EOL_SUPPRESSED : SplitterBySeparator.SeparatorEolStyle.INPUT) :
          SplitterBySeparator.SeparatorEolStyle.OUTPUT;  
    }
  }  
  
}
