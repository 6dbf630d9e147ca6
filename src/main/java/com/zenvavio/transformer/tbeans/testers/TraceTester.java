/*
 * Abstract base for testers that run a test definition's transformation on an input file, write
 * the result to an output file, compare it with an expected results file and write a differences
 * report. setProperties must run before runTest, because it captures the test definition, the file
 * references and the flags that every later step reads. runTest checks that the output files can
 * be written, then runs the subclass's runTest() in one or more TestRunner instances. Each runner
 * keeps its own OutputState in a static ThreadLocal, which is how helpers such as caughtException
 * and outputResult reach the current run's output region. The runner picked as the result, with a
 * failing one preferred, supplies either the output bytes, which are saved and compared, or an
 * exception, which becomes an abort report and is rethrown.
 */
package com.zenvavio.transformer.tbeans.testers;

import com.ellaria.translator.tbeans.json.serialization.JSONSerializer;
import com.fasterxml.jackson.core.JsonParseException;
import com.zenvavio.actionrequests.CancellationRequestThrowable;
import com.zenvavio.actionrequests.IActionRequest;
import com.zenvavio.diff.DiffUtils;
import com.zenvavio.diff.FullDiffReport;
import com.zenvavio.environment.TraceEnv;
import com.zenvavio.interfaces.ForeseenFailure;
import com.zenvavio.transformer.caller.CaughtSQLException;
import com.zenvavio.transformer.caller.ForeseenRuntimeException;
import com.zenvavio.transformer.configfiles.ConfigFile;
import com.zenvavio.transformer.configfiles.ConfigFileWriter;
import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.configfiles.FileChangedEvent;
import com.zenvavio.transformer.configfiles.InvalidConfigFileException;
import com.zenvavio.transformer.configfiles.InvalidConfigFileExceptionWrapper;
import com.zenvavio.transformer.configfiles.Project;
import com.zenvavio.transformer.configfiles.SmartReference;
import com.zenvavio.transformer.configfiles.TransformerEnv;
import com.zenvavio.transformer.dad.DadNode;
import com.zenvavio.transformer.dad.DadNodeUtils;
import com.zenvavio.transformer.dad.MessageDefinitionGroup;
import com.zenvavio.transformer.dad.Property;
import com.zenvavio.transformer.dad.PropertyDefinition;
import com.zenvavio.transformer.dad.PropertyDefinitionSet;
import com.zenvavio.transformer.dad.PropertySet;
import com.zenvavio.transformer.dad.PropertyValueSet;
import com.zenvavio.transformer.dad.SimpleRuleExecutionTimer;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.dad.TBeanInfo;
import com.zenvavio.transformer.dad.TestDefinition;
import com.zenvavio.transformer.dad.simpletypes.Name;
import com.zenvavio.transformer.logging.TApplicationLogEntry;
import com.zenvavio.transformer.mom.ActionException;
import com.zenvavio.transformer.mom.DataException;
import com.zenvavio.transformer.mom.IChildNodeSet;
import com.zenvavio.transformer.mom.MomNode;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.ParseException;
import com.zenvavio.transformer.mom.WriteMessageContentException;
import com.zenvavio.transformer.plugin.RuleExecutionTimer;
import com.zenvavio.transformer.tbeans.Tester;
import com.zenvavio.transformer.tbeans.propertyeditors.TestFileValue;
import com.zenvavio.transformer.tbeans.propertytypes.OptionPropertyValue;
import com.zenvavio.transformer.tbeans.testers.dataregion.AssemblerProvider;
import com.zenvavio.transformer.tbeans.testers.dataregion.DadNodeRegion;
import com.zenvavio.transformer.tbeans.testers.dataregion.FileRegion;
import com.zenvavio.transformer.tbeans.testers.dataregion.InternalSerializationInstruction;
import com.zenvavio.transformer.tbeans.testers.dataregion.MomNodeRegion;
import com.zenvavio.transformer.tbeans.testers.dataregion.MomNodeSerializationInstruction;
import com.zenvavio.transformer.tbeans.testers.dataregion.MomNodeSerializer;
import com.zenvavio.transformer.tbeans.testers.dataregion.RegionEncodingBasis;
import com.zenvavio.transformer.tbeans.testers.dataregion.SerializationUtils;
import com.zenvavio.transformer.tbeans.testers.dataregion.TestRegion;
import com.zenvavio.transformer.util.StopWatch;
import com.zenvavio.transformer.util.ThirdPartyParserFactory;
import com.zenvavio.util.NestedException;
import com.zenvavio.util.StringUtils;

import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.CharacterCodingException;
import java.sql.SQLException;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.SAXParseException;

public abstract class TraceTester extends Tester {

	private static final Logger LOG = LoggerFactory.getLogger(TraceTester.class);
	/**
	 * Heads the text written to the output file, and the line written to the differences file,
	 * when a run ends in an exception.
	 */
	public final static String TEST_ABORTED_STRING = "Test Aborted:";

	public final static String TEST_CAUGHT_EXCEPTION_STRING = "Exception Report:";

	public final static String MOM_NODE_ERROR_REPORT_STRING = "Error Report:";

	/**
	 * Tokens that stand for an empty value and for a null value.
	 */
	public static final String EMPTY_VALUE_STRING = "~EMPTY";
	public static final String NULL_VALUE_STRING = "~NULL";

	/**
	 * Banner and heading text used when one data file holds several tests; getOutputSplitLabel
	 * returns the heading label.
	 */
	public static final String MULTIPLE_TEST_BANNER_TAG = "^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^^";
	private final static String MULTIPLE_TEST_HEADING_LABEL = "              Test ";
	
	/**
	 * Property names for two boolean switches read in setProperties; SuppressNewlineAdjustment
	 * also makes makeFileRegion treat output as one MomNode.
	 */
	private final static String SUPPRESS_SEPARATOR_NEWLINES = "SuppressSeparatorNewLines";
	private final static String SUPPRESS_NEWLINE_ADJUSTMENT = "SuppressNewlineAdjustment";
	/**
	 * Line-feed character, compared against both chars and bytes when trailing line endings are
	 * matched or stripped.
	 */
	public final static char NEWLINE_AS_BYTE = '\n';

	public final static String INPUTFILE_NAME = "InputFile";
	public final static String EXPECTEDFILE_NAME = "ExpectedResults";
	public final static String OUTPUTFILE_NAME = "OutputFile";
	public final static String INPUTXML_NAME = "IsInputXML";
    /**
     * InputType option and its three values; when the option is missing, the legacy IsInputXML
     * boolean picks between XML and Raw.
     */
    public final static String INPUT_TYPE_NAME = "InputType";
    public final static String INPUT_TYPE_RAW = "Raw";
    public final static String INPUT_TYPE_XML = "XML";
    public final static String INPUT_TYPE_JSON = "JSON";

	private final static String PRINT_TIMING_NAME = "PrintTimingInfo";

	private final static String SHOW_EXCEPTIONS_NAME = "ShowExceptions";

	private final static String SHOW_OFFSETS_NAME = "ShowOffsets";

	private final static String SHOW_LINE_NOS_NAME = "ShowLineNumbers";

	private final static String OUTPUT_TO_LOG_NAME = "OutputToLog";

	/**
	 * OutputType option values; setProperties stores the chosen value in _outputType.
	 */
	public final static String OUTPUT_TYPE_NAME = "OutputType";
	public final static String OUTPUT_TYPE_RAW = "Raw";
	public final static String OUTPUT_TYPE_INTERNAL = "Internal Test Format";
	public final static String OUTPUT_TYPE_XML_UNFORMATTED = "XML (Unformatted)";
	public final static String OUTPUT_TYPE_XML_UNDECLARED = "Undeclared XML";
	public final static String OUTPUT_TYPE_XML_NO_PREFIX = "XML (Formatted, No prefix)";
	public final static String OUTPUT_TYPE_XML_UNFORMATTED_NO_PREFIX = "XML (Unformatted, No prefix)";
	public final static String OUTPUT_TYPE_XML = "XML";
    public final static String OUTPUT_TYPE_JSON = "JSON";
    public final static String OUTPUT_TYPE_JSON_UNFORMATTED = "JSON (Unformatted)";

	/**
	 * Property names of test-definition settings, looked up either in the properties map or in the
	 * TBeanConfiguration.
	 */
	public final static String DIFFERENCES_REPORT_NAME = "DifferencesReport";
	private final static String REPETITIONS_NAME = "Repetitions";
	private final static String USE_DEFAULTS_NAME = "UseDefaults";
	static final String MESSAGE_SPLIT_STRING_NAME = "MessageSplitString";
	static final String REPEAT_SPLIT_STRING_NAME = "RepeatSplitString";
	static final String MESSAGE_SPLIT_CHAR_NAME = "MessageSplitChar";
	static final String IGNORE_HEADER = "IgnoreHeader";
	static final String INHIBIT_MESSAGE_LABELS = "InhibitMessageLabels";

	private final static String COMMENT_STRING_NAME = "CommentString";

	/**
	 * ExpandInput option name and two of its values.
	 */
	public static final String EXPAND_INPUT_NAME = "ExpandInput";

	public static final String EXPAND_SET_YES = "Yes";

	public static final String EXPAND_SET_ABORT_ON_ERROR = "Abort on Error";

	public static final String CONTEXT_TABLE = "ContextTable";

	static final String MULTIPLE_TEST_SPLIT_STRING_NAME = "MultipleTestSplitString";

	private final static String DO_ROUND_TRIP_TEST_NAME = "DoRoundTripTest";
	
	/**
	 * Thread count used when the threadCount system property is not set.
	 */
	private final static int DEFAULT_NUMBER_OF_THREADS = 100;

	/**
	 * JVM-wide threading settings, shared by every TraceTester; initThreadValues fills them from
	 * system properties on its first call.
	 */
	private static AtomicBoolean _initialized = new AtomicBoolean(false);
	private static AtomicBoolean _multiThreaded = new AtomicBoolean(false);
	private static AtomicInteger _threadCount = new AtomicInteger(0);

	private TestDefinition _testDefinition; // the test definition being
											// executed

	private String _myName;
	String _inputType; // the kind of input data (Raw, XML or JSON)

	private boolean _doTiming; // Show the time taken by this test

	/**
	 * Subclass hook that does the actual test work on the current thread. It writes results
	 * through outputResult or a MomNodeRegionSetter and reports failures through caughtException
	 * or setThreadLocalErrorMessage, all of which need the ThreadLocal OutputState that
	 * TestRunner.run sets up.
	 */
	protected abstract void runTest() throws WriteMessageContentException, IOException, InvalidConfigFileException;

	public TraceTester() {
		super();
	}

	

	/**
	 * When true, round-trip re-parsing passes it to MomNode.makeMom; exposed to subclasses through
	 * useDefaults().
	 */
	boolean _useDefaults;

	/**
	 * Indicates whether to display any Exceptions in the results
	 */
	private boolean _showExceptions;

	private TestFileValue _inputTestFileValue;
	private TestFileValue _outputTestFileValue;
	private TestFileValue _diffReportTestFileValue;
	private TestFileValue _expectedResultsTestFileValue;

	private boolean _showOffsets; // show Offsets of Output Region

	private boolean _showLineNumbers; // Show line numbers in Output

	private String _commentString;

	private boolean _suppressSeparatorNewLines = false;

	
	boolean _inhibitMessageLabels = false;

	private boolean _outputToLog;

	String _outputType;

	/**
	 * setProperties changes this only when timing is on and a positive Repetitions value is given,
	 * so otherwise it keeps its current value.
	 */
	int _timingRepetitions = 1; // repetitions for a timed run

	private boolean _doRoundTripTest;

	private boolean _suppressOutputMomAdjustments;

	
	/**
	 * Guarded by synchronized(this) in TestRunner.run; records whether the runner chosen as the
	 * result failed, so that a later failure does not displace an earlier one.
	 */
	private boolean _threadHasFailed = false;

	/**
	 * Set from the chosen runner's error, from the expected-results check or from
	 * setupOutputFiles; null after runTest means success.
	 */
	private String _errorMessage; // error message that is set when the test fails

	/**
	 * Runner whose output or exception becomes the test result; reset before and after each
	 * runTest.
	 */
	private TestRunner _runnerWithResult;
	
	/**
	 * Present only while runTest runs, so checkForCancellation does nothing outside a run.
	 */
	private IActionRequest _actionRequest;

	/**
	 * Runs the subclass's runTest() once on the current thread, with its own OutputState, and
	 * records any exception instead of letting it escape.
	 */
	class TestRunner implements Runnable {
		/**
		 * An exception thrown by runTest(); kept so the calling thread can report and rethrow it.
		 */
		private Exception _exception;
		/**
		 * The field initializer already builds an OutputState on the constructing thread, but run
		 * replaces it, so the state used is always one built on the running thread.
		 */
		private OutputState _outputState = new OutputState();

		public TestRunner() {
		}

		public void run() {
			// A fresh state per run, made visible to helpers through the static ThreadLocal, so
			// concurrent runners each write to their own output region.
			_outputState = new OutputState();
			_threadLocal.set(_outputState);
			
			try {
				runTest();
			}
			catch (Exception e) {
				_exception = e;
			}

			// A run counts as failed when it recorded an error message or threw an exception.
			boolean failed = (_outputState._errMsg != null || _exception != null); 

			// Picks the result under the outer instance's lock: the first runner to finish wins,
			// unless a later runner fails while no failure has been kept yet. Example: A succeeds,
			// then B fails, then C fails; A is taken first, B replaces it, and C is ignored
			// because a failure is already held.
			synchronized (TraceTester.this) {
				if (_runnerWithResult == null || (failed && !_threadHasFailed)) {
					if (_exception != null) {
						// Exceptions that carry expected outcomes (cancellation, foreseen
						// failures, configuration errors) are not logged with a stack trace; any
						// other exception is.
						if (!(_exception instanceof CancellationRequestThrowable 
								|| _exception instanceof ForeseenFailure 
								|| _exception instanceof InvalidConfigFileException
								|| _exception instanceof InvalidConfigFileExceptionWrapper)) LOG.error("Exception raised!", _exception);
					}
					_threadHasFailed = failed;
					_runnerWithResult = this;
				}
			}
		}
	}

	/**
	 * Strategy for filling a MomNodeRegion from a MomNode; the implementations below either set
	 * the region from the node, write raw serialized content, or write test output while flagging
	 * invalid messages.
	 */
	public interface MomNodeRegionSetter {
		void setMomNodeRegion(MomNodeRegion mnr, MomNode mom) throws WriteMessageContentException;
	}

	
	/**
	 * Reloads the input and expected-results files, but only those that are currently open.
	 */
	@Override
	public void refreshDataFiles() {
		 ConfigFile cf = getInputFile();
		 if (cf != null && cf.isOpen()) {
			 Project.refreshDataFile(cf);
		 }
		 cf = getExpectedResultsFile();
		 if (cf != null && cf.isOpen()) {
			 Project.refreshDataFile(cf);
		 }
	}



	/*-***************************************************
	 runTest
	 ****************************************************/

	public short runTest(ConfigObject toRun, Map properties, IActionRequest actionRequest) throws WriteMessageContentException,
			IOException, InvalidConfigFileException {
		// Thread settings are read from system properties only on the first call in the JVM.
		initThreadValues();
		_errorMessage = null;
		// Per-run state is cleared here and again in the finally block, so nothing carries over
		// between runs.
		_actionRequest = actionRequest;
		_runnerWithResult = null;
		_threadHasFailed = false;
		try {

			// Put some sanity checks up front
			if (!setupOutputFiles()) return TEST_ERRORED;

			// Loads the test definition's config file for run time before any runner starts.
			ConfigFile cf = _testDefinition.getConfigFile();
			if (cf != null) cf.loadRunTime();

			// In threaded mode every thread runs the same test at once. Interrupting the caller
			// while it waits on join turns into a cancellation, and any threads still running are
			// not waited for.
			if (isMultiThreaded()) {
				int threadCount = getNumberOfThreads();
				Thread[] threads = new Thread[threadCount];

				TestRunner[] runners = new TestRunner[threadCount];

				for (int i = 0; i < threadCount; ++i) {
					runners[i] = new TestRunner();
					threads[i] = new Thread(runners[i]);
				}
				for (int i = 0; i < threadCount; ++i) {
					threads[i].start();
				}
				for (int i = 0; i < threadCount; ++i) {
					try {
						threads[i].join();
					}
					catch (InterruptedException ignored) {
						throw new CancellationRequestThrowable();
					}
				}
			}
			else {
				// Runs on the calling thread, then clears this thread's ThreadLocal so a stale
				// OutputState is not seen by later calls on the same thread.
				TestRunner singleRunner = new TestRunner();
				singleRunner.run();
				_threadLocal.remove();
			}
			// Reached only when no runner stored a result.
			if (_runnerWithResult == null) return TEST_FAILED;
			
			FileRegion fout = _runnerWithResult._outputState._fout;
			
			// Output is written through a CombinedPrinter titled "Output for Test <name>", which
			// may also log it; see setupCombinedOutput.
			CombinedPrinter pout = setupCombinedOutput(getOutputFile(), "Output");
			_errorMessage = _runnerWithResult._outputState._errMsg;
			
			Exception e = _runnerWithResult._exception;
			if (e != null) {
				// An exception takes the place of normal output; handleUncaughtException saves a
				// report and, in most cases, rethrows.
				handleUncaughtException(pout, e);
			}
			else {
				Object data = fout.getData();

				// A run that produced no data saves an empty byte array rather than failing.
				if (data == null)
					pout.setBytes(new byte[0]);
				else
					pout.setBytes((byte[]) data);

				pout.save(); // save output to output file/set

				// Generate differences report

				ConfigFile exp = getExpectedResultsFile();
				// Comparison is made only when an expected-results file resolves; it may replace
				// _errorMessage, including clearing it on an exact match.
				if (exp != null) {
					if (actionRequest != null) actionRequest.updateMessage("Checking Expected Results for " + toRun.getName() + "...");
					checkExpectedResults();
				}
			}

			return _errorMessage == null ? TEST_SUCCEEDED : TEST_FAILED;
		}
		finally {
			_actionRequest = null;
			_threadHasFailed = false;
			_runnerWithResult = null;
		}
	}

	/**
	 * Compares saved output with the expected file in three stages and writes the result to the
	 * differences file. An exact byte match clears the error. A match that differs only by one
	 * trailing CRLF is a failure with a one-line note. Otherwise both texts are split on CRLF and
	 * diffed line by line; a null diff report means the lines agree, so the difference lies in the
	 * bytes.
	 */
	private void checkExpectedResults() {
		String separator = getTestDataLineSeparator();

		byte[] bo = getOutputFile().getBytes();
		
		// runTest calls this only when the expected file resolves, so the exception covers any
		// other caller.
		ConfigFile expectedResultsFile = Optional.ofNullable(getExpectedResultsFile()).orElseThrow(() -> new IllegalStateException("Unable to retrieve the expected file results"));
		
		byte[] be = expectedResultsFile.getBytes();

		String diffRep;
		
		if (checkBytes(bo, be, false)) {
			_errorMessage = null;
			diffRep = "";
		}
		else if (checkBytes(bo, be, true)) {
			diffRep = "+  Trailing End of Line characters are different";
			_errorMessage = "Results do not agree with those expected (trailing end of line characters)";
		}
		else {
			String expString = expectedResultsFile.getText();
			String[] expected = expString.split(separator);

			String outString = getOutputFile().getText();
			String[] out = outString.split(separator);
			// Setting the system property com.zenvavio.diff.OLD_STYLE to any value selects the
			// older labelled report format.
			String oldDiff = System.getProperty("com.zenvavio.diff.OLD_STYLE");
			if (oldDiff != null) {
				diffRep = DiffUtils.reportDifferences("expected:", expected, "actual:", out);
			} else {
				FullDiffReport fdr = DiffUtils.fullDiffReport(expected, out);
				diffRep = fdr.hasDiffs() ? fdr.getReport() : null;
			}
			if (diffRep == null) {
				diffRep = "+  Bytes are different";
				_errorMessage = "Results do not agree with those expected (bytes are different)";
			}
			else {
				_errorMessage = "Results do not agree with those expected";
			}
		}

		// The report is written even when empty, which overwrites any earlier differences.
		CombinedPrinter pdiff = setupCombinedOutput(getDifferencesFile(), "Differences From Expected Results");
		pdiff.setText(diffRep);
		
		pdiff.save();
	}

	/**
	 * Saves a report for an exception thrown by the test and then rethrows it, except in one case.
	 * When the CatchSQLExceptionsInTests property is on and the exception is a CaughtSQLException,
	 * the SQL message, state and error code are written as ordinary output and the method returns.
	 * Whether the test then fails depends only on _errorMessage.
	 */
	private void handleUncaughtException(CombinedPrinter pout, Exception e) throws WriteMessageContentException, InvalidConfigFileException {
		boolean catchSQLException = TransformerEnv.getBooleanPropertyValue("com.zenvavio.transformer.CatchSQLExceptionsInTests");
		if (e instanceof CaughtSQLException && catchSQLException) {
			SQLException sqle = ((CaughtSQLException) e).getCause();
			String report = "SQLException: " + e.getMessage() + getTestDataLineSeparator() + "SQL State:    " + sqle.getSQLState() + getTestDataLineSeparator()
					+ "Error Code:   " + sqle.getErrorCode() + getTestDataLineSeparator();
			pout.setText(report);
			pout.save();
			return;
		}
		// A foreseen failure is written as "Test Aborted:", a CRLF, then either the long
		// explanation or the short error message. Other exceptions set no text before the save.
		if (e instanceof ForeseenFailure) {
                StringBuilder sb = new StringBuilder();
                sb.append(TEST_ABORTED_STRING).append(getTestDataLineSeparator());
                if (e instanceof ForeseenFailureWithLongExplanation) {
                        ForeseenFailureWithLongExplanation ffwle = (ForeseenFailureWithLongExplanation) e;
                        sb.append(ffwle.getLongExplanation());
                } else {
                        sb.append(((ForeseenFailure) e).getErrorMessage());
                }
                pout.setText(sb.toString());
        }
        pout.save();
		// The differences file records only the abort marker, prefixed like other difference
		// lines.
		if (getDifferencesFile() != null) {
			CombinedPrinter pdiff = new CombinedPrinter.DiffPrinter(getDifferencesFile(), false, "");
			pdiff.setText("+  " + TEST_ABORTED_STRING);

			pdiff.save();
		}

		// Now rethrow exception

		if (e instanceof WriteMessageContentException) throw (WriteMessageContentException) e;
		if (e instanceof InvalidConfigFileException) throw (InvalidConfigFileException) e;
		if (e instanceof InvalidConfigFileExceptionWrapper) throw ((InvalidConfigFileExceptionWrapper) e).getCause();
		if (e instanceof RuntimeException) throw (RuntimeException) e;
		if (e instanceof ForeseenFailure)
			throw new ForeseenRuntimeException(((ForeseenFailure) e).getErrorMessage());
		else throw new RuntimeException(e);

	}

	/**
	 * Byte-for-byte equality. With ignoreEols, lengths may differ by exactly one trailing CRLF on
	 * either side, and the longer array is cut before the comparison. Example: output "abc" (3
	 * bytes) and expected "abc\r\n" (5 bytes): expected[3] is '\r' and expected[4] is '\n', so the
	 * first 3 expected bytes are compared and match. A lone trailing LF, or any other length gap,
	 * returns false.
	 */
	private boolean checkBytes(byte[] output, byte[] expected, boolean ignoreEols) {
		byte[] out;
		byte[] exp;
		if (ignoreEols) {
			if (output.length == expected.length) {
				out = output;
				exp = expected;
			}
			else if (output.length + 2 == expected.length && expected[output.length] == '\r' && expected[output.length + 1] == NEWLINE_AS_BYTE) {
				out = output;
				exp = new byte[output.length];
				System.arraycopy(expected, 0, exp, 0, output.length);
			}
			else if (expected.length + 2 == output.length && output[expected.length] == '\r' && output[expected.length + 1] == NEWLINE_AS_BYTE) {
				exp = expected;
				out = new byte[expected.length];
				System.arraycopy(output, 0, out, 0, expected.length);

			}
			else
				return false;
		}
		else {
			out = output;
			exp = expected;
		}

		if (out.length != exp.length) return false;

		for (int i = 0; i < out.length; ++i) {
			if (out[i] != exp[i]) return false;
		}
		return true;
	}

	/*-***************************************************
	 instancePattern
	 ****************************************************/

	public final int instancePattern() {
		// One instance per context.
		return CONTEXT_SPECIFIC;
	}

	/*-***************************************************
	 validate
	 ****************************************************/

	public void validateConfiguration(ConfigObject testDefinition, TBeanConfiguration configuration) {
		validateMandatoryFile(configuration, INPUTFILE_NAME);
		validateMandatoryFile(configuration, EXPECTEDFILE_NAME);

		validateProvidedFile((PropertyValueSet) testDefinition, INPUTFILE_NAME);
		validateProvidedFile((PropertyValueSet) testDefinition, EXPECTEDFILE_NAME);
	}

	/**
	 * Flags the property only when its definition exists and is not optional, and the value is
	 * missing or a null reference.
	 */
	static void validateMandatoryFile(TBeanConfiguration configuration, String propertyName) {
		PropertyDefinition pdef = configuration.getPropertyDefinition(propertyName);
		TestFileValue tfv = (TestFileValue) configuration.getPropertyValue(propertyName);
		if (pdef != null && !pdef.getOptional())
			if (tfv == null || tfv.getState() == SmartReference.NULL_REFERENCE) configuration.setPropertyUnusable(propertyName, "File Name not Specified");
	}

	/**
	 * Checks a file property held by this definition itself; a property whose effective holder is
	 * another object causes an IllegalStateException. A resolvable name with no matching
	 * ConfigFile marks the property unusable, an existing file marks it usable, and an unset value
	 * leaves the state as it is.
	 */
	static void validateProvidedFile(PropertyValueSet pvs, String propertyName) {
		PropertySet pset = pvs.dgetPropertySet();
		int idx = pset.indexForName(propertyName);
		if (idx != -1) {
			Property p = pset.getEffectiveProperty(idx);
			if (p != null) {
				if (p.getContainingObject() != pvs) { throw new IllegalStateException("TestFileValue properties should not be shared"); }
				TestFileValue tfv = (TestFileValue) p.getValue();
				if (tfv != null && !tfv.hasNoResolvableFileName()) {
					if (tfv.getConfigFile() == null) {
						p.setUnusable("File '" + tfv + "' does not exist");
					}
					else
						p.setUsable();
				}
			}
		}
	}

	/*-***************************************************
	 setProperties
	 ****************************************************/

	public void setProperties(ConfigObject testDefinition, Map properties, TBeanConfiguration configuration) {
		TestDefinition testDefn = (TestDefinition) testDefinition;
		_myName = testDefn.getName().toString();
		_testDefinition = testDefn;

		_doTiming = getBooleanProperty(properties, PRINT_TIMING_NAME);
		_useDefaults = getBooleanProperty(properties, USE_DEFAULTS_NAME);
		_showExceptions = getBooleanProperty(properties, SHOW_EXCEPTIONS_NAME);
		_showOffsets = getBooleanProperty(properties, SHOW_OFFSETS_NAME);
		_showLineNumbers = getBooleanProperty(properties, SHOW_LINE_NOS_NAME);
		_suppressSeparatorNewLines = getBooleanProperty(properties, SUPPRESS_SEPARATOR_NEWLINES);
		_suppressOutputMomAdjustments = getBooleanProperty(properties, SUPPRESS_NEWLINE_ADJUSTMENT);
		_inhibitMessageLabels = getBooleanProperty(properties, INHIBIT_MESSAGE_LABELS);

		_inputTestFileValue = (TestFileValue) configuration.getPropertyValue(INPUTFILE_NAME);
		_outputTestFileValue = (TestFileValue) configuration.getPropertyValue(OUTPUTFILE_NAME);
		_outputToLog = getBooleanProperty(properties, OUTPUT_TO_LOG_NAME);

		// An explicit DoRoundTripTest setting wins; otherwise the environment property
		// TEST_ROUNDTRIP_VALIDATE decides.
		if (properties.containsKey(DO_ROUND_TRIP_TEST_NAME)) {
			_doRoundTripTest = getBooleanProperty(properties, DO_ROUND_TRIP_TEST_NAME);
		}
		else {
			_doRoundTripTest = TransformerEnv.getBooleanPropertyValue("com.zenvavio.transformer.TEST_ROUNDTRIP_VALIDATE");
		}

        // The InputType option takes precedence; older definitions fall back to IsInputXML, where
        // true gives "XML" and false or missing gives "Raw".
        OptionPropertyValue input_opv = (OptionPropertyValue) properties.get(INPUT_TYPE_NAME);
        if (input_opv != null) {
            _inputType = input_opv.value;
        } else {
            boolean legacyProp_isXML = getBooleanProperty(properties, INPUTXML_NAME);
            _inputType = legacyProp_isXML ? INPUT_TYPE_XML : INPUT_TYPE_RAW;
        }

		OptionPropertyValue output_opv = (OptionPropertyValue) properties.get(OUTPUT_TYPE_NAME);
		// When OutputType is absent, _outputType keeps whatever value it already had.
		if (output_opv != null) _outputType = output_opv.value;

		_expectedResultsTestFileValue = (TestFileValue) configuration.getPropertyValue(EXPECTEDFILE_NAME);
		_diffReportTestFileValue = (TestFileValue) configuration.getPropertyValue(DIFFERENCES_REPORT_NAME);

		if (_doTiming) {
			Integer r = (Integer) properties.get(REPETITIONS_NAME);
			if (r != null && r.intValue() > 0) {
				_timingRepetitions = r;
			}
		}
		_commentString = (String) properties.get(COMMENT_STRING_NAME);
		// Escape sequences written in the comment-string property are turned into their
		// characters.
		_commentString = StringUtils.interpEscapes(_commentString);

	}

	/**
	 * Ensures the output and differences files exist, creating empty ones when a name resolves but
	 * no file does. It returns false, with _errorMessage naming the file, when either is
	 * read-only, which runTest reports as TEST_ERRORED. No file name means no file and no error.
	 */
	private boolean setupOutputFiles() throws IOException {
		ConfigFile cfOut = resolveOrCreateOutputConfigFile(_outputTestFileValue);
		if (cfOut != null && cfOut.isReadOnly()) {
			if (cfOut.isPartOfLibrary())
				_errorMessage = "Output file is part of Library: " + cfOut.getContainer().getFileName();
			else
				_errorMessage = "Output file is read-only: " + cfOut.getContainer().getFileName();
			return false;
		}
		ConfigFile cfDiff = resolveOrCreateOutputConfigFile(_diffReportTestFileValue);
		if (cfDiff != null && cfDiff.isReadOnly()) {
			if (cfDiff.isPartOfLibrary())
				_errorMessage = "Differences report file is part of Library: " + cfDiff.getContainer().getFileName();
			else
				_errorMessage = "Differences report file is read-only: " + cfDiff.getContainer().getFileName();
			return false;
		}
		return true;

	}

	/**
	 * Return the Input File
	 * 
	 * @return null if the input file does not exist
	 */
	public ConfigFile getInputFile() {
		return (_inputTestFileValue == null ? null : _inputTestFileValue.getConfigFile());

	}

	public ConfigFile getExpectedResultsFile() {
		return (_expectedResultsTestFileValue == null ? null : _expectedResultsTestFileValue.getConfigFile());
	}

	public ConfigFile getOutputFile() {
		return _outputTestFileValue == null ? null : _outputTestFileValue.getConfigFile();
	}

	public ConfigFile getDifferencesFile() {
		return _diffReportTestFileValue == null ? null : _diffReportTestFileValue.getConfigFile();
	}

	public boolean showExceptions() {
		return _showExceptions;
	}

	public boolean showOffsets() {
		return _showOffsets;
	}

	public boolean showLineNumbers() {
		return _showLineNumbers;
	}

	public boolean useDefaults() {
		return _useDefaults;
	}



	public String getOutputType() {
		return _outputType;
	}

	/**
	 * Converts a parse failure into an UnparseableInputDataException with a short message and a
	 * longer report. In a multi-test run the legend names the test by the output region's current
	 * child count, for example "Non-parseable data in Test 3:". A SAX error with no wrapped
	 * exception reports its line number; otherwise the full report with paths is used.
	 */
	void rethrowParseException(ParseException e) {

		String multiTestLabel = (isMultipleTester() && getOutputFileRegion() != null) ? (" in Test " + getOutputFileRegion().getChildCount()) : "";
		String legend = "Non-parseable data" + multiTestLabel + ":\n";
		Throwable cause = e.getCause();
		if (cause instanceof SAXParseException) {
			SAXParseException saxe = (SAXParseException) cause;
			cause = saxe.getException();
			if (cause == null)
				throw new UnparseableInputDataException(legend + e.getMessage(), legend + e.getMessage() + " at line " + saxe.getLineNumber());
		}
		throw new UnparseableInputDataException(legend + e.getMessage(), legend + e.getFullReport(MomNodeException.SHOW_PATH));
	}

	/**
	 * Same legend scheme as rethrowParseException, with "Corrupt data" and only the exception
	 * message.
	 */
	void rethrowDataException(DataException e) {

		String multiTestLabel = (isMultipleTester() && getOutputFileRegion() != null) ? (" in Test " + getOutputFileRegion().getChildCount()) : "";
		String legend = "Corrupt data" + multiTestLabel + ":\n";
		throw new UnparseableInputDataException(legend + e.getMessage());
	}

	/**
	 * Records an exception as a test failure rather than an abort. The report lines go into the
	 * current test region, and the run's error message becomes the exception message, or its
	 * simple class name when the message is null. It must run on a TestRunner thread, or
	 * setThreadLocalErrorMessage throws.
	 */
	void caughtException(Exception e, String... reportLines) {
		if (getOutputTestRegion() != null) {
			getOutputTestRegion().setExceptionReportLines(reportLines);
		}
		String msg = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
		setThreadLocalErrorMessage(msg);
	}

	/**
	 * Adds an "Input Dump:" section with the inputs serialized in the internal format, after the
	 * action's full report and a blank line.
	 */
	void caughtActionException(ActionException e, Object[] inputMomArray)
			throws WriteMessageContentException {
		String dumpedInputs = dumpInputsAsOutputs(inputMomArray);
		caughtException(e, e.getFullReport(), "", "Input Dump:", dumpedInputs);
	}

	/**
	 * Chooses the report in the same way as rethrowParseException, but records it as a failure.
	 * JSON parse errors report only the message.
	 */
	void caughtParseException(ParseException e) {
		Throwable cause = e.getCause();
		if (cause instanceof SAXParseException && ((SAXParseException) cause).getException() == null) {
			SAXParseException saxe = (SAXParseException) cause;
			caughtException(e, "\n" + e.getMessage() + " at line " + saxe.getLineNumber() + "\n");

		}
		else if (cause instanceof JsonParseException) {
			caughtException(e, e.getMessage());
		}
		else
			caughtException(e, e.getFullReport(MomNodeException.SHOW_PATH));
	}

	/**
	 * Appends the output message as a new MomNodeRegion under the last DadNodeRegion of the
	 * current test region.
	 */
	void outputResult(MomNode out, StopWatch watch) throws WriteMessageContentException {
		TestRegion tr = getOutputTestRegion();
		if (tr == null) throw new WriteMessageContentException("Test Region cannot be null");
		DadNodeRegion dnr = tr.getLastChild();
		MomNodeRegion mnr = dnr.appendNewChild();
		outputMomNode(out, mnr, watch);
	}

	/**
	 * Writes one output message into its region. When timing is on, the message is first
	 * serialized _timingRepetitions extra times, only to measure formatting cost. An invalid
	 * message gets an error report. A valid one may be checked against its XML schema and
	 * re-parsed in a round trip.
	 */
	private void outputMomNode(MomNode out, MomNodeRegion mnr, StopWatch watch) throws WriteMessageContentException {
		MomNodeSerializer serializer = mnr.getMomNodeSerializer();

		if (watch != null && _timingRepetitions > 1) {
			resetSplitTimer(watch);
			for (int x = 0; x < _timingRepetitions; ++x) {
				checkForCancellation();
				// Results of these repetitions are discarded; cancellation is checked before each
				// one, so a long timing loop can be stopped.
				serializer.serializeUnadjusted(out);
			}
			showIterationTime(splitTime(watch, "Format Output        "));
		}

		mnr.setFromMomNode(out);

		if (out.hasExceptions()) {
			showErrorReport(out, mnr);
		}
		else {
			MessageDefinitionGroup mdg = out.getDadNode().getDefiningGroup();
			// Schema validation runs only when the TEST_XERCES_VALIDATE system property is set and
			// the message's group has a schema location.
			if (System.getProperty("com.zenvavio.transformer.TEST_XERCES_VALIDATE") != null && 
			    mdg != null && mdg.getSchemaLocation(true) != null) {
				// Do additional check to ensure that output is valid XML according to schema
				String checkIn = out.formatAsXML(MomNode.SERIALIZE_FORMATTED);
				checkForValidXML(checkIn);
			}
			// Round-trip checks skip messages whose defining group is global in the non-XML branch
			// below, but a global group is formatted as XML inside doRoundTripTest.
			if (_doRoundTripTest && !DadNodeUtils.isGlobal(mdg)) {
				try {
					doRoundTripTest(out, mnr);
				}
				catch (Exception e) {
					// A foreseen failure during the round trip is ignored; any other exception
					// becomes a RuntimeException that includes its stack trace.
					if (e instanceof ForeseenFailure)
						;
					else
						throw new RuntimeException("Attempt to do round trip validation failed\n" + NestedException.getStackTrace(e));
				}
			}
		}
		
		checkForCancellation();
	}

	/**
	 * Formats the message (XML for XML or global-group nodes, JSON, or the native format), parses
	 * the text back with the same DadNode and formats it again. Any parse errors, or any text
	 * difference, go into the region's error report instead of throwing. A node that fits none of
	 * the formats is skipped.
	 */
	private void doRoundTripTest(MomNode original, MomNodeRegion mnr) throws Exception {
		DadNode dn = original.getDadNode();
		String s;
		if (DadNodeUtils.isXML(dn) || DadNodeUtils.isGlobal(dn.getDefiningGroup())) {
			s = original.formatAsXML(MomNode.SERIALIZE_FORMATTED);
		}
		else if (DadNodeUtils.isJSON(dn)) {
            s = original.formatAsJSON(JSONSerializer.SERIALIZE_FORMATTED);
        }
		else if (DadNodeUtils.isNonXML(dn) && !DadNodeUtils.isGlobal(dn.getDefiningGroup())) {
			s = original.format(true);
		}
		else {
			s = null;
		}
		if (s != null) {
			MomNode roundTrip = MomNode.makeMom(dn, s, _useDefaults);
			roundTrip.validateStructure();

			if (roundTrip.hasExceptions()) {
				setRoundTripErrorReport(mnr, "Output of valid MomNode produced invalid MomNode when re-parsed:", "\nOutput:", s, "\nErrors:", roundTrip
						.getExceptionReport());
			}
			else {
				String roundS;
				if (DadNodeUtils.isXML(dn) || DadNodeUtils.isGlobal(dn.getDefiningGroup())) {
					roundS = roundTrip.formatAsXML(MomNode.SERIALIZE_FORMATTED);
				}
				else if (DadNodeUtils.isJSON(dn)) {
					roundS = roundTrip.formatAsJSON(JSONSerializer.SERIALIZE_FORMATTED);
				}
				else if (DadNodeUtils.isNonXML(dn) && !DadNodeUtils.isGlobal(dn.getDefiningGroup())) {
					roundS = roundTrip.format(true);
				}
				else {
					throw new IllegalStateException("DadNode is neither XML nor non-XML" + dn.getName());
				}

				if (!s.equals(roundS)) {
					setRoundTripErrorReport(mnr, "Output of valid MomNode differs when put through round trip:", "\nOutput:", s, "\nDifference after round trip:",
							DiffUtils.reportDifferences(s, roundS, "\n"));
				}
			}
		}
		
	}

	/**
	 * Joins the parts with LF and then normalizes line endings for the region's report.
	 */
	private void setRoundTripErrorReport(MomNodeRegion mnr, String... strings) {
		StringBuilder sb = new StringBuilder();
		for (String s : strings) {
			sb.append(s).append('\n');
		}
		mnr.setErrorReport(SerializationUtils.normalizeEndOfLines(sb.toString()));
	}

	/**
	 * Adds the exception report only when the serializer does not already include it, so it does
	 * not appear twice.
	 */
	void showErrorReport(MomNode out, MomNodeRegion mnr) {
		if (!mnr.getMomNodeSerializer().serializedFormIncludesErrorReport()) mnr.setErrorReport(out.getExceptionReport());
	}

	/**
	 * Start timing this test.
	 */

	StopWatch startTimer() {
		// Null when timing is off; every timer helper below accepts null and then does nothing.
		return _doTiming ? new StopWatch().start() : (StopWatch) null;
	}

	private static void stopTimer(StopWatch watch) {
		if (watch != null) watch.stop();
	}

	/**
	 * Reading the split time discards it, so the next split measures from this point.
	 */
	static void resetSplitTimer(StopWatch watch) {
		if (watch != null) watch.getSplitTime();
	}

	/**
	 * Prints and returns the time since the last split, or returns 0 without printing when timing
	 * is off.
	 */
	long splitTime(StopWatch watch, String info) {
		long time = 0;
		if (watch != null) {
			time = watch.getSplitTime();
			printTiming(info, time);
		}
		return time;
	}

	private void totalTime(StopWatch watch, String info) {
		if (watch != null) {
			long time = watch.getElapsedTime();
			printTiming(info, time);

		}
	}

	/**
	 * Prints "<test name>[ (Test n)]: <info>:<time> milliseconds", with n taken from the output
	 * region's child count in multi-test runs.
	 */
	private void printTiming(String info, long time) {

		String multiTestLabel = (isMultipleTester() && getOutputFileRegion() != null) ? (" (Test " + getOutputFileRegion().getChildCount() + ")") : "";
		TransformerEnv.print(_myName + multiTestLabel + ": " + info + ":" + padTime(time) + " milliseconds");
	}

	/**
	 * Average per iteration uses integer division; for example 250 ms over 100 iterations prints
	 * 2.
	 */
	void showIterationTime(long time) {
		TransformerEnv.print("\tTimed over " + _timingRepetitions + " iterations (" + time / _timingRepetitions + " milliseconds per iteration)");
	}

	void completeTest(StopWatch watch) {
		stopTimer(watch);

		totalTime(watch, "Total Elapsed Time   ");
	}
	
	private boolean isMultiThreaded() {
		return _multiThreaded.get();
	}

	private int getNumberOfThreads() {
		return _threadCount.get();
	}

	/**
	 * Shares one timer per TraceEnv, creating it on first use. No timer is returned in
	 * multi-threaded mode or unless the PrintRuleExecutionTimesInTests system property is true.
	 */
	protected RuleExecutionTimer getRuleExecutionTimer() {
		if (doRuleExecutionTiming() && !_multiThreaded.get()) {
			RuleExecutionTimer reTimer = TraceEnv.get(RuleExecutionTimer.class);
			if (reTimer == null) {
				reTimer = new SimpleRuleExecutionTimer();
				TraceEnv.put(RuleExecutionTimer.class, reTimer);
			}
			return reTimer;
		}
		return null;
	}

	private boolean doRuleExecutionTiming() {
		return Boolean.getBoolean("com.zenvavio.transformer.PrintRuleExecutionTimesInTests");
	}

	/**
	 * Reads the threading system properties once per JVM; later calls keep the first values.
	 * Threading defaults to off, and the thread count defaults to DEFAULT_NUMBER_OF_THREADS.
	 */
	private static void initThreadValues() {
		if (!_initialized.get()) {
			_multiThreaded.set(Boolean.getBoolean("com.zenvavio.transformer.tbeans.TestThreading"));
			Integer value = Integer.getInteger("com.zenvavio.transformer.threadCount");
			_threadCount.set(value == null ? DEFAULT_NUMBER_OF_THREADS : value);
			_initialized.set(true);

			if (_multiThreaded.get()) TransformerEnv.logInfo(new TApplicationLogEntry("Running Tester using Multi-Threading\n\tNumber of concurrent threads: {}", _threadCount.get()));
		}
	}

	/**
	 * Right-aligns the number in seven characters by prefixing seven spaces and keeping the last
	 * seven; for example 42 becomes five spaces followed by "42".
	 */
	private String padTime(long time) {
		StringBuilder buf = new StringBuilder("       ");
		buf.append(time);
		return buf.substring(buf.length() - 7, buf.length());
	}

	/**
	 * Missing values count as false; a value in the map that is not a Boolean causes a
	 * ClassCastException.
	 */
	private boolean getBooleanProperty(Map properties, String which) {
		Boolean prop = (Boolean) properties.get(which);
		return (prop == null ? Boolean.FALSE : prop).booleanValue();
	}

	/**
	 * Returns null when no resolvable name is set. When a name resolves but no file exists, a new
	 * ConfigFile is made through an empty writer, saved, and closed without listening.
	 */
	private ConfigFile resolveOrCreateOutputConfigFile(TestFileValue tfv) throws IOException {
		ConfigFile cf;

		if (tfv != null && !tfv.hasNoResolvableFileName()) {
			cf = tfv.getConfigFile();
			if (cf == null) {

				ConfigFileWriter cfw = new ConfigFileWriter() {
				};
				cf = tfv.makeNewConfigFile(cfw);
				cf.save();
				cf.closeWithoutListening(cfw);

			}
		}
		else
			cf = null;
		return cf;
	}

	/**
	 * Picks the output or the differences printer by the description text. Logging is requested
	 * only when loggingOutput() is true and either there is no file to write or OutputToLog is
	 * set.
	 */
	private CombinedPrinter setupCombinedOutput(ConfigFile cf, String fileDescription) {
		String title = fileDescription + " for Test " + _myName;
		if ("Output".equals(fileDescription)) { return new CombinedPrinter.OutputPrinter(cf, loggingOutput() && (cf == null || _outputToLog), title); }
		return new CombinedPrinter.DiffPrinter(cf, loggingOutput() && (cf == null || _outputToLog), title);
	}

	/**
	 * Turns a definition into a fixed, mandatory, always-shown test output file property whose
	 * fixed value is fileName. Initial and default values are removed so that only the fixed value
	 * applies.
	 */
	private void createTestOutputProperty(PropertyDefinition pdef, String fileName) {
		Property metap = pdef.getMetaProperty("InitialSpecifiedValue");
		if (metap != null) pdef.removeMetaProperty(metap, null);
		metap = pdef.getMetaProperty("DefaultValue");
		if (metap != null) pdef.removeMetaProperty(metap, null);
		pdef.setType(new Name("testoutputfile"), null);
		pdef.setShowEvenWhenFixed(true, null);
		pdef.setOptional(false, null);
		pdef.setFixed(true, null);
		metap = pdef.getMetaProperty("FixedValue");
		if (metap == null) {
			metap = Property.createPropertyValue("FixedValue", "testoutputfile", fileName);
		}
		else
			metap.setValue(fileName, null);
		pdef.addMetaProperty(metap, null);
	}

	/**
	 * CRLF, used both to split texts for the diff and inside reports.
	 */
	public static String getTestDataLineSeparator() {
		return "\r\n";
	}

	@Override
	public boolean testDataChanged(Object changeToken) {
		// Only changes to the expected or input file count; the file objects are compared by
		// identity.
		if (changeToken instanceof FileChangedEvent) {
			ConfigFile cf = ((FileChangedEvent) changeToken).sourceConfigFile();
			return cf == getExpectedResultsFile() || cf == getInputFile();
		}
		return false;
	}

	@Override
	public void validateTestDataFileNames(TestDefinition testDefinition) {
		validateProvidedFile(testDefinition, INPUTFILE_NAME);
		validateProvidedFile(testDefinition, EXPECTEDFILE_NAME);
	}

	/**
	 * @return the associated Project
	 */
	public Project getProject() {
		return (_testDefinition == null ? null : _testDefinition.getProject());
	}

	/**
	 * Parses the XML with a system id inside the project's schemas directory, so that relative
	 * references resolve against that directory. Parser configuration errors become
	 * RuntimeExceptions, and any validation problem becomes a ForeseenRuntimeException.
	 */
	private void checkForValidXML(String xmlInput) {
		if (getProject() == null) throw new IllegalArgumentException("Project cannot be null");
		InputSource is = new InputSource(new StringReader(xmlInput));
		String pseudoURL = getProject().getSchemasDirectory().replace('\\', '/') + "/" + "dummyFile" + ".xml";
		is.setSystemId(pseudoURL);

		ErrorHandler errorHandler = new MyErrorHandler();

		try {
			ThirdPartyParserFactory.parse(is, errorHandler);
		} catch (SAXNotRecognizedException | SAXNotSupportedException e) {
			throw new RuntimeException(e);
		} catch (SAXException e) {
			throw new ForeseenRuntimeException("Invalid XML generated: " + e.getMessage());
		}
	}

	/**
	 * Treats warnings, errors and fatal errors alike: each one stops parsing with a message that
	 * gives line, column and the parser's text.
	 */
	private static class MyErrorHandler implements ErrorHandler {
		public MyErrorHandler() {
		}

		public void error(SAXParseException exception) throws SAXException {
			fireException(exception);
		}

		public void fatalError(SAXParseException exception) throws SAXException {
			fireException(exception);
		}

		public void warning(SAXParseException exception) throws SAXException {
			fireException(exception);
		}

		private void fireException(SAXParseException e) throws SAXException {
			StringBuilder sb = new StringBuilder("Validating TestData failed at ");
			sb.append(e.getLineNumber()).append(", ").append(e.getColumnNumber()).append("\n");
			sb.append(e.getMessage());
			throw new SAXParseException(sb.toString(), e.getPublicId(), e.getSystemId(), e.getLineNumber(), e.getColumnNumber());
		}
	}

	public String getInputType() {
		return _inputType;
	}

	/**
	 * True when the test asks for XML input, or when the input DadNode is not a non-XML type.
	 */
	public boolean inputIsXML(DadNode inputDad) {
		return INPUT_TYPE_XML.equals(_inputType) || !DadNodeUtils.isNonXML(inputDad);
	}

	public boolean testRequestsXML() {
		return INPUT_TYPE_XML.equals(_inputType);
	}

	public boolean testRequestsJSON() {
		return INPUT_TYPE_JSON.equals(_inputType);
	}

	public boolean getSuppressSeparatorNewLines() {
		return _suppressSeparatorNewLines;
	}




	/**
	 * Returns the label for a property name, or null if there is no such property.
	 */
	String getLabelForProperty(String propertyName) {
		PropertySet pSet = _testDefinition.dgetPropertySet();
		int idx = pSet.indexForName(propertyName);
		if (idx < 0) return null; // perhaps should assert here?
		PropertyDefinition pd = pSet.getPropertyDefinition(idx);
		return pd.getLabel();
	}
	
	/**
	 * Static, so it is shared by all TraceTester instances but holds a separate OutputState for
	 * each thread; it is set by TestRunner.run.
	 */
	static private ThreadLocal<OutputState> _threadLocal = new ThreadLocal<>();
	
	/**
	 * Records the current run's error; once set, the run counts as failed, and this message
	 * becomes the test's error message if that run is chosen as the result.
	 */
	void setThreadLocalErrorMessage(String errMsg) {
		Object o = _threadLocal.get();
		if (o != null) {
			OutputState state = (OutputState) o;
			state.setErrorMessage(errMsg);
		}
		else {
			throw new IllegalStateException("Cannot setTransientErrorMessage when no ThreadLocal OutputState");
			
		}
	}
	
	
	@Override
	public String getErrorMessage() {
		return _errorMessage;
	}

	/**
	 * Null when called outside a TestRunner, so callers that only format labels fall back to no
	 * test number.
	 */
	FileRegion getOutputFileRegion() {
		Object o = _threadLocal.get();
		if (o != null) {
			OutputState state = (OutputState) o;
			return state.getFOut();
		}
		else
			return null;
	}
	
	/**
	 * The last test region is the one currently being written.
	 */
	TestRegion getOutputTestRegion() {
		FileRegion fr = getOutputFileRegion();
		return fr == null ? (TestRegion) null : fr.getLastChild();
	}

	public boolean inhibitMessageLabels() {
		return _inhibitMessageLabels;
	}



	/**
	 * Separator between tests in one input file; a non-empty value makes this a multiple tester.
	 */
	public abstract String getInputDataSeparator();

	public String getCommentString() {
		return _commentString;
	}

	public byte[] getInputDataFromFile() {
		return getDataFromFile(getInputFile());
	}

	public byte[] getDataFromFile(ConfigFile cf) {
		return cf == null ? null : cf.getBytes();
	}
	
	/**
	 * Removes one trailing LF or CRLF: "ab\r\n" becomes "ab" and "ab\n" becomes "ab", while "ab\r"
	 * is returned unchanged.
	 */
	public static String stripLastLineSeparator(String value) {
		if (value == null) return null;

		int len = value.length();
		if (len > 0 && value.charAt(len - 1) == NEWLINE_AS_BYTE) {
			--len;
			if (len > 0 && value.charAt(len - 1) == '\r') --len;
			return value.substring(0, len);
		}
		else
			return value;
	}
	
	/**
	 * Byte version of the same rule; it returns the same array when nothing is stripped and a
	 * shorter copy otherwise.
	 */
	public static byte[] stripLastLineSeparator(byte[] value) {
		if (value == null) return null;

		int length = value.length;
		if (length > 0 && value[length - 1] == '\n') {
			--length;
			if (length > 0 && value[length - 1] == '\r') --length;
		}
		if (length < value.length) {
			byte[] newval = new byte[length];
			System.arraycopy(value, 0, newval, 0, length);
			return newval;
		}
		else
			return value;
	}

  	protected void checkForCancellation() {
    	if (_actionRequest != null) _actionRequest.checkForCancellation();
    }
  	

	/**
	 * Builds property definitions adjusted to this test, or returns null when nothing changes,
	 * when the owner has no config file, or on any exception. The base set is cloned at most once,
	 * on the first change. A legacy IsInputXML value fixes InputType to XML or Raw. When the
	 * project keeps test output in the build, the output file is fixed to "output.dat" and the
	 * differences report to "diff.dat".
	 */
	@Override
	public PropertyDefinitionSet getDynamicPropertyDefinitions(
			ConfigObject owner, TBeanConfiguration config) {
		
		if (owner.getConfigFile() == null) return null;
		
		try {
			PropertyDefinitionSet baseDefinitionSet = (TBeanInfo) config.getReference().getObject();
			
			PropertyDefinitionSet newDefinitionSet = null; 
			
	        Property inputAsXML = config.getProperty(INPUTXML_NAME);
			
			// Only the FixedValue and DefaultValue meta properties that already exist are
			// replaced.
			if (inputAsXML != null && inputAsXML.getValue() instanceof Boolean) {
				PropertyDefinition pdef = baseDefinitionSet.getPropertyDefinition(INPUT_TYPE_NAME);
				if (pdef != null) {
					if (newDefinitionSet == null) {
						newDefinitionSet = (PropertyDefinitionSet) baseDefinitionSet.cloneSelf();
						newDefinitionSet.setProject(baseDefinitionSet.getProject());
					}
					pdef = newDefinitionSet.getPropertyDefinition(INPUT_TYPE_NAME);
					PropertyDefinition npdef = (PropertyDefinition) pdef.cloneSelf();
					Property defMetaProp = npdef.getMetaProperty("FixedValue");
					if (defMetaProp != null) npdef.replaceMetaProperty(defMetaProp, Property.createOptionValue("FixedValue", ((Boolean)inputAsXML.getValue()).booleanValue() ? "XML" : "Raw"), null);
					defMetaProp = npdef.getMetaProperty("DefaultValue");
					if (defMetaProp != null) npdef.replaceMetaProperty(defMetaProp, Property.createOptionValue("DefaultValue", ((Boolean)inputAsXML.getValue()).booleanValue() ? "XML" : "Raw"), null);

					newDefinitionSet.replacePropertyDefinition(pdef, npdef, null);
				}
			}

			
			// Without test output in the build, only the InputType change, if any, applies.
			if (owner.getProject() == null || !owner.getProject().isTestOutputInBuild())
				return newDefinitionSet;
			
			PropertyDefinition oldOutputPDef = baseDefinitionSet.getPropertyDefinition(OUTPUTFILE_NAME);
			if (oldOutputPDef != null) {
				if (newDefinitionSet == null) {
					newDefinitionSet = (PropertyDefinitionSet) baseDefinitionSet.cloneSelf();
					newDefinitionSet.setProject(baseDefinitionSet.getProject());
				}
				// When test output is part of the build, substitute "output.dat"
				PropertyDefinition newOutputPDef = (PropertyDefinition) oldOutputPDef.cloneSelf();
				createTestOutputProperty(newOutputPDef, "output.dat");
				PropertyDefinition oldOutput = newDefinitionSet.getPropertyDefinition(OUTPUTFILE_NAME);
				newDefinitionSet.replacePropertyDefinition(oldOutput, newOutputPDef, null);
			}


			// The differences report is fixed to "- NONE -" unless an expected-results file other
			// than "- NONE -" is set.
			boolean unsetDiffFile = true;

			Property expectedProp = config.getProperty(EXPECTEDFILE_NAME);

			if (expectedProp != null) {
				Object o = expectedProp.getValue();
				if (o != null && o instanceof TestFileValue) {
					TestFileValue tfv = (TestFileValue) o;
					unsetDiffFile = "- NONE -".equals(tfv.getLocalName());
				}
			}
			PropertyDefinition oldDiffPDef = baseDefinitionSet.getPropertyDefinition(DIFFERENCES_REPORT_NAME);
			if (oldDiffPDef != null) {
				PropertyDefinition newDiffPDef = (PropertyDefinition) oldDiffPDef.cloneSelf();

				PropertySet pset = ((TestDefinition) owner).dgetPropertySet();
				int i = pset.indexForName(DIFFERENCES_REPORT_NAME);
				if (i > 0) {

					String fileName = unsetDiffFile ? "- NONE -" : "diff.dat";

					createTestOutputProperty(newDiffPDef, fileName);
					if (newDefinitionSet == null) {
						newDefinitionSet = (PropertyDefinitionSet) baseDefinitionSet.cloneSelf();
						newDefinitionSet.setProject(baseDefinitionSet.getProject());
					}
					PropertyDefinition oldDiff = newDefinitionSet.getPropertyDefinition(DIFFERENCES_REPORT_NAME);
					newDefinitionSet.replacePropertyDefinition(oldDiff, newDiffPDef, null);
				}

			}

			return newDefinitionSet;
		}
		catch (Exception e) {
			// any failure means no dynamic definitions are offered
		}
		
		return null;
	}
	
	public String getOutputSplitLabel() {
		return MULTIPLE_TEST_HEADING_LABEL;
	}
	
	public abstract DadNode getOnlyInputDadNode();
	
	public abstract DadNode getOnlyOutputDadNode();
	
    public abstract AssemblerProvider getDataRegionAssemblerProvider(boolean inputFile);
	
	/**
	 * True when the single input DadNode's serializer encodes its region as binary; false when
	 * there is no single input node.
	 */
	public boolean testHasSingleBinaryInput() {
		MomNodeSerializationInstruction szi = MomNodeSerializationInstruction.getInstruction(this, true);
		DadNode dn = getOnlyInputDadNode();
		if (dn == null) return false;
		MomNodeSerializer sz = MomNodeSerializer.getSerializer(dn, szi);
		return sz.getSerializationProperties().getRegionEncodingBasis() == RegionEncodingBasis.BINARY;
		
	}
	
	public boolean testHasSingleBinaryOutput() {
		MomNodeSerializationInstruction szi = MomNodeSerializationInstruction.getInstruction(this, false);
		DadNode dn = getOnlyOutputDadNode();
		if (dn == null) return false;
		MomNodeSerializer sz = MomNodeSerializer.getSerializer(dn, szi);
		return sz.getSerializationProperties().getRegionEncodingBasis() == RegionEncodingBasis.BINARY;
	}
	
	/**
	 * Builds the region for the input or output file, using that file's container charset when the
	 * file resolves. The whole file is treated as one MomNode only in single-test mode, and then
	 * only for binary data, or for output when newline adjustments are suppressed.
	 */
	public FileRegion makeFileRegion(boolean inputFile) {
		ConfigFile cfForCharset = inputFile ? getInputFile() : getOutputFile();
		String rootContainerCharsetName = (cfForCharset == null) ? null : cfForCharset.getRootContainerCharsetName();
		boolean treatWholeFileAsOneMomNode = isMultipleTester() ? false :
											(inputFile ? testHasSingleBinaryInput() :
												testHasSingleBinaryOutput() || _suppressOutputMomAdjustments);
		return new FileRegion(getDataRegionAssemblerProvider(inputFile), MomNodeSerializationInstruction.getInstruction(this, inputFile), 
				inputFile, treatWholeFileAsOneMomNode, rootContainerCharsetName);
	}
	
	public final boolean isMultipleTester() {
    	String multipleTestSplitter = getInputDataSeparator();
    	return multipleTestSplitter != null && multipleTestSplitter.length() > 0;
    }
	
	/**
	 * Renders the inputs into a scratch output-side region, in the internal test format whatever
	 * the configured format. decode() is called on the empty region before a test child is
	 * appended. Charset failures become WriteMessageContentException.
	 */
	private String dumpInputsAsOutputs(Object[] inputMoms) throws WriteMessageContentException  {
		
		MomNodeSerializationInstruction mnsi = MomNodeSerializationInstruction.getInstruction(this, false);
		if (mnsi.getType() != MomNodeSerializationInstruction.Type.INTERNAL) {
			mnsi = new InternalSerializationInstruction(false, false, false);
		}
		
		try {
			FileRegion fr = new FileRegion(getDataRegionAssemblerProvider(true), mnsi, false, true, null);
			fr.decode();
			TestRegion tr = fr.appendNewChild();
			populateTestRegionWithMoms(tr, inputMoms, new DumpInputMomNodeRegionSetter());
			return (String) tr.getData();
		}
		catch (CharacterCodingException e) {
			throw new WriteMessageContentException(e);
		}
	}

	public static class SimpleMomNodeRegionSetter implements MomNodeRegionSetter {

		public void setMomNodeRegion(MomNodeRegion mnr, MomNode mom)
				throws WriteMessageContentException {
			mnr.setFromMomNode(mom);
		}
	}

	/**
	 * Pairs element i with the i-th DadNodeRegion. A child node set adds one region for each
	 * repeat. A single MomNode adds one region. Any other element, including null, adds nothing.
	 */
	public static void attachMomNodesToDads(TestRegion tr, Object[] moms, MomNodeRegionSetter momNodeRegionSetter) {
		for (int i = 0; i < moms.length; ++i) {
			DadNodeRegion dnr = tr.getChildAt(i);
			if (moms[i] instanceof IChildNodeSet) {
				IChildNodeSet cns = (IChildNodeSet) moms[i];
				for (int j = 0; j < cns.getRepeatCount(); ++j) {
					MomNodeRegion mnr = dnr.appendNewChild();
					momNodeRegionSetter.setMomNodeRegion(mnr, cns.getChild(j));
				}
			}
			else if (moms[i] instanceof MomNode) {
				MomNodeRegion mnr = dnr.appendNewChild();
				momNodeRegionSetter.setMomNodeRegion(mnr, (MomNode) moms[i]);
			}
		}
	}
	
	/**
	 * Creates the skeleton DadNodeRegions first; their count must equal the number of messages, or
	 * an IllegalStateException is thrown before anything is attached.
	 */
	static void populateTestRegionWithMoms(TestRegion tr, Object[] moms, MomNodeRegionSetter momNodeRegionSetter) throws WriteMessageContentException {

		tr.createSkeletonDadNodeRegions();
		
		if (tr.getChildCount() != moms.length) throw new IllegalStateException("Number of skeleton DadNodeRegions (" + tr.getChildCount() + 
				") differs from moms length (" + moms.length + ")");
		attachMomNodesToDads(tr, moms, momNodeRegionSetter);
	}
	
	/**
	 * Output region and error message of one TestRunner run. It is built through
	 * makeFileRegion(false), so the output file and serialization settings from setProperties must
	 * already be in place.
	 */
	protected class OutputState {
		private FileRegion _fout;
		private String _errMsg;
		
		OutputState() {
			_fout = makeFileRegion(false);
		}
		
		FileRegion getFOut() { return _fout; }

		protected void setErrorMessage(String error) {
			_errMsg = error;
		}

		protected String getErrorMessage() {
			return _errMsg;
		}
	}
	
	/**
	 * Writes the unadjusted serialized form directly as the region's content, as used for input
	 * dumps.
	 */
	protected static class DumpInputMomNodeRegionSetter implements MomNodeRegionSetter {

		public void setMomNodeRegion(MomNodeRegion mnr, MomNode mom)
				throws WriteMessageContentException {
			MomNodeSerializer mns = mnr.getMomNodeSerializer();
			mnr.setContent(mns.serializeUnadjusted(mom));
		}
	}
	
	/**
	 * Marks the run as failed when an output message carries exceptions, but still writes the
	 * message, together with its error report and optional timing, through outputMomNode.
	 */
	protected class TestOutputMomNodeRegionSetter implements MomNodeRegionSetter {

		private StopWatch _watch;
		
		TestOutputMomNodeRegionSetter(StopWatch watch) {
			super();
			_watch = watch;
		}

		public void setMomNodeRegion(MomNodeRegion mnr, MomNode mom)
				throws WriteMessageContentException {
			if (mom.hasExceptions()) {
				setThreadLocalErrorMessage("Output Message is invalid");
			}
			outputMomNode(mom, mnr, _watch);
		}
	}
	
}
