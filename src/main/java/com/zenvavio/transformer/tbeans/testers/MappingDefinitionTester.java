/*
 * Tests a named action set by decoding the input file into test regions and building MomNode
 * inputs for each test. It then executes the set through its test definition and writes either the
 * outputs or a condition-result report into the output file region. setProperties stores the test
 * definition, its target and the ExpandInput option, and must run before runTest or the input
 * helpers, which dereference them. validateConfiguration flags the target unusable when it is
 * missing, or when an input or output type requires restriction or is an any-node type. Any-node
 * outputs are only rejected for enrichment targets. getInputMomArray exposes the same input
 * building to callers outside runTest.
 */
package com.zenvavio.transformer.tbeans.testers;

import com.zenvavio.transformer.caller.ForeseenRuntimeException;
import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.ActionRuntime;
import com.zenvavio.transformer.dad.ConditionDefinition;
import com.zenvavio.transformer.dad.DadNode;
import com.zenvavio.transformer.dad.EnrichmentTestDefinition;
import com.zenvavio.transformer.dad.NamedActionSet;
import com.zenvavio.transformer.dad.NamedActionSetTestDefinition;
import com.zenvavio.transformer.dad.NamedComponentType;
import com.zenvavio.transformer.dad.NamedEnrichmentDefinition;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.dad.TestDefinition;
import com.zenvavio.transformer.mom.ActionException;
import com.zenvavio.transformer.mom.ExceptionMask;
import com.zenvavio.transformer.mom.IChildNodeSet;
import com.zenvavio.transformer.mom.MomNode;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.ParseException;
import com.zenvavio.transformer.mom.WriteMessageContentException;
import com.zenvavio.transformer.plugin.RuleExecutionTimer;
import com.zenvavio.transformer.tbeans.propertytypes.OptionPropertyValue;
import com.zenvavio.transformer.tbeans.testers.dataregion.AssemblerProvider;
import com.zenvavio.transformer.tbeans.testers.dataregion.DadNodeRegion;
import com.zenvavio.transformer.tbeans.testers.dataregion.FileRegion;
import com.zenvavio.transformer.tbeans.testers.dataregion.MomNodeRegion;
import com.zenvavio.transformer.tbeans.testers.dataregion.MomNodeSerializationInstruction;
import com.zenvavio.transformer.tbeans.testers.dataregion.TestRegion;
import com.zenvavio.transformer.util.StopWatch;

import java.io.IOException;
import java.nio.charset.CharacterCodingException;
import java.util.Map;

public class MappingDefinitionTester extends NASExecutionTester {

	/** Static: */
	public static final String CONDITION_TEST_RETURNED_STRING = "Condition Definition Test Returned :";

	/** Member: Fields: */
	protected NamedActionSetTestDefinition _mapTestDef;
	private NamedActionSet _mapDef;
	/**
	 * Holds bit flags from the constants below; it stays 0 (EXPAND_NO) if the ExpandInput property
	 * is never supplied.
	 */
	private short _expandInput;

	private static final short EXPAND_NO = 0;
	private static final short EXPAND_YES = 1;
	private static final short EXPAND_ABORT = 2; // If EXPAND_ABORT set, must also set EXPAND_YES
	/** End: Fields: */

	/** Member: Logic: */
	@Override
	public void validateConfiguration(ConfigObject owner, TBeanConfiguration configuration) {
		super.validateConfiguration(owner, configuration);

		// This throws warnings if the test cannot run because the target is not suitable
		// or the setup is not suitable

		// This test cannot run with the target used
		TestDefinition td = (TestDefinition) owner;
		// A null target ends validation at once because both loops below dereference it.
		NamedActionSet target = (NamedActionSet) td.getTargetObject();
		if (target == null) {
			configuration.setReferenceUnusable("Target of test could not be located");
			return;
		}

		// Each failing check calls setReferenceUnusable separately, so one input can trigger two
		// calls, one for restriction and one for any-node.
		for (int i = 0; i < target.getInputDefinitionCount(); i++) {
			DadNode dn = target.getInputDefinition(i).getDadReferee();
			if (dn instanceof NamedComponentType) {

				NamedComponentType nct = (NamedComponentType) dn;
				if (nct.getRequiresRestriction()) {
					configuration.setReferenceUnusable("Definition with type '" + dn.getName() + "' cannot be tested - type requires restriction");
				}

				// One or more of the inputs is unusable
				if (nct.isAnyNode()) {
					configuration.setReferenceUnusable("Definition with type '" + dn.getName() + "' cannot be tested");
				}
			}
		}

		for (int i = 0; i < target.getOutputDefinitionCount(); i++) {
			DadNode dn = target.getOutputDefinition(i).getDadReferee();
			if (dn instanceof NamedComponentType) {
				NamedComponentType nct = (NamedComponentType) dn;
				if (nct.getRequiresRestriction()) {
					configuration.setReferenceUnusable("Definition with type '" + dn.getName() + "' cannot be tested - type requires restriction");
				}
				// One of the outputs is unusable for this test definition
				if (target instanceof NamedEnrichmentDefinition && nct.isAnyNode()) {
					configuration.setReferenceUnusable("Definition with type '" + dn.getName() + "' cannot be tested");
				}
			}
		}
	}
	/** End: Logic: */

	/** Member: Properties: */
	@Override
	public void setProperties(ConfigObject owner, Map properties, TBeanConfiguration configuration) {
		super.setProperties(owner, properties, configuration);

		// runTest and the getters dereference both fields, so they rely on the owner being of this
		// type.
		if (owner instanceof NamedActionSetTestDefinition) {
			_mapTestDef = (NamedActionSetTestDefinition) owner;
			_mapDef = _mapTestDef.getTarget();
		}

		OptionPropertyValue opv = (OptionPropertyValue) properties.get("ExpandInput");
		if (opv != null) {
			String expandSetting = opv.value;
			if (expandSetting.equals("Yes")) {
				_expandInput = EXPAND_YES;
			} else if (expandSetting.equals("Abort on Error")) {
				// "Yes" stores 1, "Abort on Error" stores 1|2 = 3, and any other option stores 0;
				// a missing property leaves the field unchanged.
				_expandInput = (short) (EXPAND_YES | EXPAND_ABORT);
			} else {
				_expandInput = EXPAND_NO;
			}
		}
	}
	/** End: Properties: */

	/** Member: Data - Output: File Region: */

	/** Member: Data - Output: File Region: Logic: */

	public FileRegion getInputFileRegion() throws CharacterCodingException {
		return getInputFileRegion(getInputDataFromFile());
	}

	/**
	 * Get the input data for this test as a FileRegion
	 * 
	 * @throws CharacterCodingException
	 */
	public FileRegion getInputFileRegion(byte[] inputData) throws CharacterCodingException {
		FileRegion fr = makeFileRegion(true);

		// With no input data, a single test region with skeleton node regions is built instead of
		// splitting file data.
		if (inputData == null) {
			TestRegion tr = fr.appendNewChild();
			tr.createSkeletonDadNodeRegions();

		} else {
			fr.setData(inputData);
		}

		// Decoding runs on both paths, so callers always receive a decoded region.
		fr.decode();

		return fr;
	}

	/**
	 * Return input moms so that they can be probed by callers other than the
	 * tester.
	 * 
	 * @throws InvalidInputDataException
	 */

	public Object[] getInputMomArray(int testNumber) throws InvalidInputDataException {
		try {
			FileRegion fr = getInputFileRegion();
			// Test numbers are zero-based: with 2 tests, only 0 and 1 pass this check.
			if (testNumber >= fr.getChildCount()) {
				throw new IllegalArgumentException("Requested test " + testNumber + " but there are " + fr.getChildCount() + " tests");
			}

			TestRegion tr = fr.getChildAt(testNumber);
			return getInputsForTest(tr);
		} catch (CharacterCodingException e) {
			throw new UnparseableInputDataException(e.getMessage());
		}
	}

	public Object[] getInputsForTest(TestRegion tr) throws InvalidInputDataException {
		validateInputTestRegionShape(tr);

		// There is one slot per node region; regions without MomNode children leave their slot
		// null.
		int inputDefCount = tr.getChildCount();
		Object[] inputMoms = new Object[inputDefCount];

		if (inputDefCount == 0) {
			return inputMoms;
		}
		try {
			for (int i = 0; i < inputDefCount; i++) {
				DadNodeRegion dadNodeRegion = tr.getChildAt(i);
				if (dadNodeRegion.getChildCount() == 0) {
					continue;
				}
				// Multi-valued regions collect every child into an unattached child node set,
				// while single-valued regions use only the first child and ignore any others.
				if (dadNodeRegion.expectsMultipleChildren()) {
					DadNode dn = dadNodeRegion.getDadNode();
					IChildNodeSet cns = new ActionRuntime.UnattachedChildNodeSet(dn);

					for (MomNodeRegion mnr : dadNodeRegion.getChildren()) {
						MomNode mn = createMomNode(mnr);
						try {
							// With every exception masked, a MomNodeException is treated as
							// impossible and rethrown as IllegalStateException.
							cns.appendChild(mn, ExceptionMask.MaskEverything);
						} catch (MomNodeException e) {
							throw new IllegalStateException("MaskEverything failed", e);
						}
					}
					inputMoms[i] = cns;
				} else {
					MomNodeRegion mnr = dadNodeRegion.getChildAt(0);
					MomNode mn = createMomNode(mnr);
					inputMoms[i] = mn;
				}
			}
			return inputMoms;
		} catch (ParseException e) {
			// rethrowParseException is expected to always throw; the throw after it stops the
			// method falling through without a result if it ever returns normally.
			rethrowParseException(e);
			throw new IllegalStateException("rethrowParseException did not throw");
		}
	}

	private MomNode createMomNode(MomNodeRegion mnr) throws ParseException,
			InvalidMomNodeException {
		String multiTestLabel;
		// Add test number to error message
		if (isMultipleTester() && getOutputFileRegion() != null) {
			multiTestLabel = " for Test " + getOutputFileRegion().getChildCount();
		} else {
			multiTestLabel = "";
		}
		MomNode mn = mnr.createMomNode(useDefaults());

		// With flags 3, the node is expanded and aborts on exceptions; with 1 it is only expanded
		// and any exceptions stay on the node.
		if ((_expandInput & EXPAND_YES) == EXPAND_YES) {
			mn.expand();
			if ((_expandInput & EXPAND_ABORT) == EXPAND_ABORT && mn.hasExceptions()) {
				throw new InvalidMomNodeException("Invalid Input Data" + multiTestLabel + " - Test Aborted", mn.getExceptionReport());
			}
		}
		return mn;
	}

	/** End: Member: Data - Output: File Region: Logic: */

	/** End Member: Data - Output: File Region: */

	/** Member: Execution: */
	/**
	 * Execute - includes test cases
	 * 
	 * @throws WriteMessageContentException
	 * @throws CharacterCodingException
	 */
	public void runTest() throws IOException, WriteMessageContentException {
		// Note: The input data for a test is prepared for the whole test and then
		// used repeatedly for multiple tests
		FileRegion fr = getInputFileRegion(getInputDataFromFile());

		// Call NAS with all the input test data, to generate output Mapped DadNode
		// (to prepare for tests)

		getOutputFileRegion().decode();
		// The input region is decoded once, while MomNode inputs are rebuilt from each test's
		// region on every iteration.
		int numberOfTests = fr.getChildCount();
		for (int i = 0; i < numberOfTests; i++) {
			StopWatch watch = startTimer();
			TestRegion inputTestRegion = fr.getChildAt(i);
			// The output child is appended before inputs are built so that createMomNode's test
			// label matches this test.
			TestRegion outputTestRegion = getOutputFileRegion().appendNewChild();
			Object[] inputArray = getInputsForTest(inputTestRegion);
			doMappingTest(inputArray, outputTestRegion, watch);
			// Timing is completed per test, and cancellation is checked after each test finishes.
			completeTest(watch);
			checkForCancellation();
		}
		try {
			getOutputFileRegion().encode();
		} catch (CharacterCodingException e) {
			// An encoding failure on output is rethrown unchecked as ForeseenRuntimeException.
			throw new ForeseenRuntimeException(e.getMessage());
		}
		fr = null;
	}

	/**
	 * @throws WriteMessageContentException
	 */
	private void doMappingTest(Object[] inputMomArray, TestRegion outputTestRegion, StopWatch watch)
			throws WriteMessageContentException {
		Object[] outputArray;
		boolean evalResult = false;
		outputArray = null;
		try {
			RuleExecutionTimer reTimer = getRuleExecutionTimer();

			// The split timer is reset before the loop and the iteration time shown after it only
			// when repeating more than once.
			if (_timingRepetitions > 1) {
				resetSplitTimer(watch);
			}
			for (int x = 0; x < _timingRepetitions; x++) {
				checkForCancellation();
				// Each repetition gets a fresh output array and re-executes on the same inputs, so
				// with 5 repetitions only the 5th run's output and result are reported.
				outputArray = _mapTestDef.getOutputMomArrayForTest(inputMomArray);
				evalResult = _mapTestDef.executeNAS(inputMomArray, outputArray);
				if (reTimer != null) {
					reTimer.crunchTimes();
				}
			}
			if (_timingRepetitions > 1) {
				showIterationTime(splitTime(watch, "Map "));
			}

			checkForCancellation();
			// For condition definitions, the output array is not written. Instead, the boolean
			// result and a dump of the inputs are reported, encoded through a separate non-input
			// file region.
			if (_mapDef instanceof ConditionDefinition) {
				FileRegion fr = new FileRegion(getDataRegionAssemblerProvider(true),
						MomNodeSerializationInstruction.getInstruction(this, false), true, false, null);
				try {
					fr.decode();
					TestRegion tr = fr.appendNewChild();
					populateTestRegionWithMoms(tr, inputMomArray, new DumpInputMomNodeRegionSetter());
					fr.encode();
					// The bytes are turned into text with the platform default charset.
					String inputPrint = new String((byte[]) tr.getData());

					outputTestRegion.addNonContentRegionAsReport("", CONDITION_TEST_RETURNED_STRING + " " + evalResult, "", inputPrint);

				} catch (CharacterCodingException e) {
					throw new WriteMessageContentException(e);
				}
			} else {
				if (outputArray == null) {
					// Mapping and enrichment targets must produce an output array to populate the
					// output test region.
					throw new WriteMessageContentException("Output array cannot be null");
				}
				populateTestRegionWithMoms(outputTestRegion, outputArray, new TestOutputMomNodeRegionSetter(watch));
			}
		} catch (ActionException e) {
			// Action failures are handed to caughtActionException together with the inputs that
			// caused them.
			caughtActionException(e, inputMomArray);

		}
	}

	/** Member: Execution: Properties & Info */
	public DadNode getOnlyInputDadNode() {
		// Enrichment modifies its output in place, so its single input node is the single output
		// node.
		if (_mapTestDef instanceof EnrichmentTestDefinition) {
			// If mapping output is modified in place
			return getOnlyOutputDadNode();
		}
		// Null is returned whenever the target has anything other than exactly one input
		// definition.
		if (_mapDef.getInputDefinitionCount() == 1) {
			return _mapDef.getInputDefinition(0).getDadReferee();
		}
		return null;
	}

	public DadNode getOnlyOutputDadNode() {
		if (_mapDef.getOutputDefinitionCount() == 1) {
			return _mapDef.getOutputDefinition(0).getDadReferee();
		}
		return null;
	}

	public boolean testHasSingleBinaryInput() {
		// A repeating definition rules out single binary input; enrichment checks its first output
		// definition and other targets check their first input definition.
		if (super.testHasSingleBinaryInput()) {
			if (_mapTestDef instanceof EnrichmentTestDefinition) {
				return !_mapDef.getOutputDefinition(0).getRepeating();
			} else {
				return !_mapDef.getInputDefinition(0).getRepeating();
			}
		} else {
			return false;
		}
	}

	public boolean testHasSingleBinaryOutput() {
		// Short-circuiting means the first output definition is read only when the superclass
		// already reports single binary output.
		return super.testHasSingleBinaryOutput() && !_mapDef.getOutputDefinition(0).getRepeating();
	}

	public AssemblerProvider getDataRegionAssemblerProvider(boolean inputFile) {
		// The provider is told whether the target is an enrichment, matching the in-place input
		// handling in getOnlyInputDadNode.
		return new NASAssemblerProvider(inputFile, _mapDef, ((_mapTestDef instanceof EnrichmentTestDefinition)));
	}

	/** End: Member: Execution: Properties & Info */
	/** End: Member: Execution: */
}
