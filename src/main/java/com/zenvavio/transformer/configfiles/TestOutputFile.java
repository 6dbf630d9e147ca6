package com.zenvavio.transformer.configfiles;

/**
 * This class represents a PhysicalFile containing the output of a test run.
 * Its constructor sets the given FileStatus and name.
 * 
 */
public class TestOutputFile extends PhysicalFile {
	
	/**
	 * Constructor for test output files.
	 * 
	 * @param fileStatus
	 *            the status of the file wrapped by this container.
	 * @param name
	 *            the name of this container.
	 * 
	 * @throws ConfigFileIOException
	 */
	public TestOutputFile(FileStatus fileStatus, String name)
			throws ConfigFileIOException {
		// Test output is never treated as library content.
		_isLibrary = false;
		// The status must be set before the name, matching the order this constructor relies on.
		setFileStatus(fileStatus);
		setName(name);
	}
}
