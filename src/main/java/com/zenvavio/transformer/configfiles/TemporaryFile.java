package com.zenvavio.transformer.configfiles;

import com.zenvavio.interfaces.Finishable;

/**
 * This class is a container for file data that is not to be stored for a
 * significant period of time.
 * 
 */
class TemporaryFile extends SingleFileContainer implements Finishable {

  /**
   * All temporary files are named "TemporaryFile"
   */
  private static final String TEMP_FILE_NAME = "TemporaryFile";

  /**
   * This static FileStatus object is used to mark all Temporary Files as being
   * unsaved.
   */
  private static final FileStatus TEMP_FILE_STATUS = FileStatus.makeNewUnsavedFileStatus(TEMP_FILE_NAME,
      FileType.FILE);

  /**
   * The project in which this Temporary File is being managed
   */
  private Project _project;

  /**
   * Constructor
   * 
   * @param project The Project instance that manages this instance
   */
  TemporaryFile(Project project) {
    // The project is held only until finished() is called; after that getProject() returns null.
    _project = project;
  }

  /**
   * Accessor for _project
   * 
   * @return _project
   */
  @Override
  public Project getProject() {
    // Returns null once finished() has run.
    return _project;
  }

  /**
   * Reading a Temporary File into a string is not supported.
   * 
   * @throws ConfigFileIOException
   * @throws ConfigFilePermissionException
   * @throws ConfigFileVanishedException
   */
  public String readFile() throws ConfigFileIOException, ConfigFilePermissionException, ConfigFileVanishedException {
    // Temporary files have no backing store to read from, so every read attempt fails at runtime
    // rather than returning empty content.
    throw new UnsupportedOperationException();
  }

  /**
   * Reading a Temporary File into a byte array is not supported.
   * 
   * @throws ConfigFileIOException
   * @throws ConfigFilePermissionException
   * @throws ConfigFileVanishedException
   */
  @Override
  public byte[] readBinaryFile() throws ConfigFileIOException, ConfigFilePermissionException,
      ConfigFileVanishedException {
    // Same rule as readFile: binary reads are refused, never answered with an empty array.
    throw new UnsupportedOperationException();
  }

  /**
   * Accessor for static TEMP_FILE_NAME
   * 
   * @return TEMP_FILE_NAME
   */
  @Override
  public String getFileName() {
    // Every instance reports the same name, so the name cannot tell two temporary files apart.
    return TEMP_FILE_NAME;
  }

  /**
   * Accessor for TEMP_FILE_STATUS. All Temporary Files are marked as unsaved,
   * so we always return TEMP_FILE_STATUS.
   * 
   * @return TEMP_FILE_STATUS
   */
  @Override
  public FileStatus getFileStatus() {
    // One shared status object is returned for every instance; because setters refuse changes, it
    // stays marked unsaved.
    return TEMP_FILE_STATUS;
  }

  /**
   * Modifier for the FileStatus object. For temporary files there must be no
   * change to the FileStatus, so we throw an UnsupportedOperationException.
   * 
   * @param newStatus the status of the file wrapped by this container.
   */
  @Override
  public void setFileStatus(FileStatus newStatus) {
    // The status is fixed by design; callers that try to update it after a save or load get an
    // exception.
    throw new UnsupportedOperationException();
  }

  /**
   * Always returns TEMP_FILE_STATUS, as all Temporary Files are marked as
   * unsaved.
   */
  @Override
  public FileStatus getLastKnownFileStatus() {
    return TEMP_FILE_STATUS;
  }

  /**
   * For temporary files there must be no change to the FileStatus, so we
   * throw an UnsupportedOperationException.
   */
  @Override
  public void setLastKnownFileStatus(FileStatus newStatus) {
    // Refused for the same reason as setFileStatus, keeping both status views identical.
    throw new UnsupportedOperationException();
  }

  /**
   * We always return false, as Temporary Files cannot change outside the JVM.
   * 
   * @return false
   */
  @Override
  public boolean hasChangedOutside() {
    // There is no outside file, so checks for external modification never trigger reloads or
    // prompts.
    return false;
  }

  /**
   * Event handler to process the prescribed action once a read is completed.
   */
  @Override
  void updateStatusOnRead() throws ConfigFileVanishedException {
    // There is no need to update the FileStatus on reading.
  }

  /* (non-Javadoc)
   * @see com.zenvavio.interfaces.Finishable#finished()
   */
  @Override
  public void finished() {
    // Drops the project reference; any later getProject() call yields null.
    _project = null;
  }
}
