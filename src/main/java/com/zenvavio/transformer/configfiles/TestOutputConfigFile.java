package com.zenvavio.transformer.configfiles;

import com.zenvavio.transformer.dad.TestDefinition;

/**
 * ConfigFile holding the output of a test.
 * 
 */
public class TestOutputConfigFile extends ConfigFile {

  /**
   * The fully qualfied name of the test definition that produced this output
   */
  private String _testDefinitionName;

  /**
   * The name of this test file
   */
  private String _name;

  /**
   * Package-private constructor, which must be passed the SingleFileContainer
   * instance that is the container.
   */
  TestOutputConfigFile(SingleFileContainer xPhys, String name, TestDefinition td) {
    // The test definition name is captured as a string now, so later changes to td do not affect
    // it.
    super(xPhys);
    _testDefinitionName = td.getName().toString();
    _name = name;
  }

  /**
   * The closing of a test output file also removes it from
   * the project.
   */
  @Override
  protected synchronized void close() {
    // The superclass close runs first, so removal from the project happens on an already closed
    // file.
    super.close();

    Project p = getProject();
    // A container with no project is simply closed without any removal.
    if (p != null) {
      p.removeConfigFile(getContainer());
    }
  }

  /**
   * Return our name
   * 
   * @return String holding name
   */
  @Override
  public String getName() {
    return _name;
  }

  /**
   * Return the test definition name
   * 
   * @return String holding test definition name
   */
  public String getTestDefinitionName() {
    return _testDefinitionName;
  }

  /**
   * There is no reason to warn about closing test output files.
   * 
   * @return true.
   */
  @Override
  public boolean canCloseWithoutWarning() {
    // Since closing discards the output from the project, no unsaved-changes prompt is given.
    return true;
  }
}
