package com.zenvavio.transformer.tbeans;

import com.zenvavio.actionrequests.IActionRequest;
import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.configfiles.InvalidConfigFileException;
import com.zenvavio.transformer.dad.TestDefinition;
import com.zenvavio.transformer.mom.WriteMessageContentException;

import java.io.IOException;
import java.util.Map;

/**
 * This class supports independent test dispatching of test instances.
 * <P>
 * Sub classes of Test must guarantee thread safety as the Engine
 * can invoke a single instance of a Test via multiple threads.
 *
 * @see #TEST_SUCCEEDED
 * @see #TEST_FAILED
 * @see #TEST_COMPLETED
 */
public abstract class Tester extends TBean {

  /** the test was explicitly cancelled */
  public final static short TEST_CANCELLED = -1;

  /** the test succeeded
   */
  public final static short TEST_SUCCEEDED = 0;

  /** the test failed
   */
  public final static short TEST_FAILED = 1;

  /** the test has completed
   */
  public final static short TEST_COMPLETED = 2;

  /** the test encountered an execution error */
  public final static short TEST_ERRORED = 3;


  /**
   * Logging is on by default; the flag is shared by all threads using this instance.
   */
  private boolean _generateLogOutput = true;

  /**
   * Invoked to perform testing.
   * <P>
   *
   * @param owner typically the containing TB-Property
   * @param props the properties exported by other constructs as well as any local ones
   * @param request If a test should have any output payload, it may be provided here.
   * @return one of TEST_SUCCEEDED, TEST_FAILED, TEST_ERRORED or TEST_CANCELLED. Further information should be added
   * via {@link #getErrorMessage}.
   * @throws com.zenvavio.transformer.mom.WriteMessageContentException for transformation exceptions
   */
  abstract public short runTest(ConfigObject owner, Map props, IActionRequest request) throws WriteMessageContentException, IOException, InvalidConfigFileException;

  /**
   * Invoked to have the Tester reload its test data.
   */
  abstract public void refreshDataFiles();

    /**
   * @return error message to be associate with errored tests
   */
  public String getErrorMessage() {
    // Null by default; subclasses returning TEST_ERRORED should override to explain the error.
    return null;
  }

  /** Turns on log output for this Test
   */
  public final void enableLogOutput() {
    _generateLogOutput = true;
  }

  /** Turns off log output for this Test
   */
  public final void suppressLogOutput() {
    _generateLogOutput = false;
  }

  public final boolean loggingOutput() {
    return _generateLogOutput;
  }

  /**
   * @param data the current test data
   * @return 'true' if the data is different to that last used
   */
  abstract public boolean testDataChanged(Object data);


  /**
   * Validates the test data file names of the test definition.
   *
   * @param bean the Testers Test definition
   */
  abstract public void validateTestDataFileNames(TestDefinition bean);
}
