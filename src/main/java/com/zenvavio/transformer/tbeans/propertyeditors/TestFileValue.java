package com.zenvavio.transformer.tbeans.propertyeditors;

import com.zenvavio.logging.DefaultApplicationLogEntry;
import com.zenvavio.logging.IApplicationLogEntry;
import com.zenvavio.transformer.configfiles.ConfigFile;
import com.zenvavio.transformer.configfiles.ConfigFileWriter;
import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.configfiles.FileChangedEvent;
import com.zenvavio.transformer.configfiles.Project;
import com.zenvavio.transformer.configfiles.SmartReference;
import com.zenvavio.transformer.configfiles.TransformerEnv;
import com.zenvavio.transformer.dad.TestDefinition;
import com.zenvavio.transformer.util.NestedMapException;

import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * String used to hold a relative path to and abstract name of a file used as input for a test or as the expected
 * output of a transform.
 */
public class TestFileValue extends SmartReference {
	private static final Logger LOGGER = LoggerFactory.getLogger(TestFileValue.class);

	// this field is set when there is an error in configFileForName()
	private String _resolutionErrorMsg;

	private boolean _isInBuild = false;

	/**
	 * @param owner
	 * @param nameString
	 */
	public TestFileValue(ConfigObject owner, String nameString) {
		super(owner, nameString);
	}


	/**
	 * @param owner
	 * @param nameString
	 * @param isInBuild
	 */
	public TestFileValue(ConfigObject owner, String nameString, boolean isInBuild) {
		super(owner, nameString);
		_isInBuild = isInBuild;
	}


	/**
	 * @see com.zenvavio.transformer.configfiles.SmartReference#isValid()
	 */
	public boolean isValid() {
		// Getting past a state-6 check needs no recorded resolution error; otherwise the inherited
		// validity rules apply.
		if (getState() == NAME_NOT_RESOLVED && _resolutionErrorMsg == null) {
			return !isUnusable();
		}
		return super.isValid();
	}

	/**
	 * @see com.zenvavio.transformer.util.ValidationAdvice#getValidationMessage()
	 */
	public String getValidationMessage() {
		if (_resolutionErrorMsg != null)
			return _resolutionErrorMsg;
		// State 6 with a usable file counts as valid, so no message is returned.
		if (getState() == NAME_NOT_RESOLVED && !isUnusable())
			return null;
		return super.getValidationMessage();
	}

	/**
	 * @return the File for the container of the resolved config file, or null if there is none.
	 */
	public File getAbsoluteFile() {
		ConfigFile cf = getConfigFile();
		if (cf != null && cf.getContainer() != null) {
			return new File(cf.getContainer().getFileName());
		}
		return null;
	}

	/**
	 * @see com.zenvavio.transformer.configfiles.SmartReference#configFileForName()
	 */
	public ConfigFile configFileForName() {
		// Cleared on every resolution so a message from an earlier attempt is not reported against
		// a later one.
		_resolutionErrorMsg = null;
		TestDefinition testDef = getContainingTestDefinition();
		// Resolution needs a containing TestDefinition and a state other than 8 or 10; otherwise
		// null is returned with no message.
		if (testDef != null && !hasNoResolvableFileName()) {
			ConfigFile tempFile = null;
			Project p = testDef.getProject();
			// In the build case the test output folder is used instead of the test data folder.
			String logicalTestDataFolderName = _isInBuild ? testDef.getLogicalTestOutputDataFolderName()
					: testDef.getLogicalTestDataFolderName();
			File f = new File(toString());
			// The name is checked as a path relative to the working directory; a directory gives a
			// message and no file.
			if (f.isDirectory()) {
				_resolutionErrorMsg = "File " + toString() + " is a directory. Please select a file";
				return null;
			}
			try {
				if (_isInBuild) {
					tempFile = p.configFileForTestOutput(testDef, toString());
				} else {
				    tempFile = p.configFileForData(logicalTestDataFolderName, toString());
				}
			} catch (IOException ioe) {
				_resolutionErrorMsg = "Exception when locating data file: " + toString() + " for parent "
						+ logicalTestDataFolderName + " Error was " + ioe.getMessage();
				IApplicationLogEntry ale = new DefaultApplicationLogEntry(_resolutionErrorMsg);
				TransformerEnv.logError(ale);
			} catch (NestedMapException nme) {
				_resolutionErrorMsg = "Error when locating data file: " + toString() + " for parent "
						+ logicalTestDataFolderName + ". Error was " + nme.getMessage();
				
			}
			// Null when lookup threw; the reason is then held in _resolutionErrorMsg.
			return tempFile;
		}
		return null;
	}

	/**
	 * @return true if it is pointless trying to resolve this TestFileValue to a
	 *         ConfigFile.
	 */
	public boolean hasNoResolvableFileName() {
		switch (getState()) {
		case NAME_INVALID:
		case NULL_REFERENCE:
			return true;
		default:
			return false;
		}
	}

	/**
	 * Creates a new ConfigFile for this name in the test data or test output location.
	 */
	public ConfigFile makeNewConfigFile(ConfigFileWriter requestor) throws IOException {
		// Same preconditions as configFileForName, but a failure throws instead of returning null.
		TestDefinition testDef = getContainingTestDefinition();
		if (testDef == null) {
			throw new IllegalStateException("Cannot create file when no TestDefinition");
		}
		if (hasNoResolvableFileName()) {
			throw new IllegalStateException("Cannot create file named " + toString());
		}
		Project p = testDef.getProject();
		ConfigFile cf;
		if (_isInBuild) {
			cf = p.makeNewTestOutputConfigFileForData(testDef, toString(), requestor);
		} else {
			String logicalTestDataFolderName = testDef.getLogicalTestDataFolderName();
		    cf = p.makeNewConfigFileForData(logicalTestDataFolderName, toString(), requestor);
		}
		return cf;
	}

	/**
	 * @see com.zenvavio.transformer.configfiles.ConfigFileListener#fileChanged(com.zenvavio.transformer.configfiles.FileChangedEvent)
	 */
	public void fileChanged(FileChangedEvent event) {
		String wassup = event.getPropertyName();
		TestDefinition testDef = getContainingTestDefinition();
		if (testDef == null) {
			super.fileChanged(event);
		} else if ("ContentChanged".equals(wassup)) {
			testDef.dataChanged(event);
		} else if ("Missing".equals(wassup)) {
			resolveName();
		} else if ("ProjectClosed".equals(wassup) || "Modified".equals(wassup)
				|| "OpenForWrite".equals(wassup)) {
			return; // do nothing
		} else {
			// don't know what the cause was - treat it like
			// a change of name
			LOGGER.error("TestFileValue received unexpected ConfigFile event type: "
					+ wassup);
			super.fileChanged(event);
		}
	}

	/**
	 * Returns the root object of the containing object if it is a TestDefinition, otherwise null.
	 */
	public TestDefinition getContainingTestDefinition() {
		// Assumes the owner passed to the constructor is not null.
		ConfigObject rootObject = getContainingObject().getRootObject();
		return rootObject instanceof TestDefinition ? (TestDefinition) rootObject : null;
	}

	public boolean isInBuild() {
		return _isInBuild;
	}
}
