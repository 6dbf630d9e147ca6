package com.zenvavio.transformer.configfiles;

import com.zenvavio.util.FileUtils;

/**
 * A <code>SingleFileContainer</code> which is backed by a physical file and knows its
 * status.
 */
public class PhysicalFile extends SingleFileContainer {

	/**
	 * The status of the file corresponding to this container.
	 */
	private FileStatus _fstatus = null;

	/**
	 * The last known status of the file. It is set whenever {@link #_fstatus}
	 * is set, and may also be set on its own.
	 */
	private FileStatus _lastKnownFstatus = null;
	
	/**
	 * The status of which a notification was last given.
	 * @see #_lastKnownFstatus
	 */
	private FileStatus _lastNotifiedFstatus = null;
	
	/**
	 * Creates a file belonging to the supplied root directory.
	 * @param xRootDirectory - the directory containing this file.
	 * @param xFileStatus
	 */
	public PhysicalFile(Directory xRootDirectory, FileStatus xFileStatus) {
		// The status must lie under the root directory, or the name cut below would be wrong.
		assert xFileStatus.getName().startsWith(xRootDirectory.getFileName()) ||
		FileUtils.isFileInDir(xFileStatus.getName(), xRootDirectory.getFileName()) :
			"File " + xFileStatus.getName() + " does not belong to " + xRootDirectory.getFileName();
		
		_isLibrary = xRootDirectory.isLibrary();
		setFileStatus(xFileStatus);
		// The name is relative to the root directory
		int offset = xRootDirectory.getFileName().length() + 1; // skip the separator
		String name = xFileStatus.getName().substring(offset);
		// always use '/' as the separator
		name = name.replace('\\', '/');
		setName(name);
	}

	/**
	 * Creates a file without a status; the status is set later.
	 */
	public PhysicalFile() {
		super();
	}
	
	/**
	 * Set the status of the file; also sets the last known status.
	 * @param newStatus - status of file.
	 */
	@Override
	public void setFileStatus(FileStatus newStatus) {
		// Only checked with assertions on, unlike MultiFileContainer which always throws.
		assert _fstatus == null || newStatus.nameIsSame(getFileName()) :
			"Name of file or directory cannot be changed from " + getFileName() + " to " + newStatus.getName();
		_fstatus = newStatus;
		setLastKnownFileStatus(newStatus);
	}

	/**
	 * @return the status of the file underlying the `ConfigFile`.
	 */
	@Override
	public FileStatus getFileStatus() {
		return _fstatus;
	}

	@Override
	public void setLastKnownFileStatus(FileStatus newStatus) {
		_lastKnownFstatus = newStatus;
	}

	@Override
	public FileStatus getLastKnownFileStatus() {
		return _lastKnownFstatus;
	}
	
	/**
	 * Records the last known file status as the last notified one.
	 */
	public void setLastNotifiedFileStatus() {
		_lastNotifiedFstatus = _lastKnownFstatus;
	}
	
	public void setLastNotifiedFileStatus(FileStatus newStatus) {
		_lastNotifiedFstatus = newStatus;
	}
	
	public FileStatus getLastNotifiedFileStatus() {
		return _lastNotifiedFstatus;
	}
	
	/**
	 * @return the name of the corresponding file, or <code>null</code> if there
	 * is no file status.
	 */
	@Override
	public String getFileName() {
		if (_fstatus == null) {
			return null;
		}
		return _fstatus.getName();
	}
	
	/**
	 * @return true if the file now exists and the stored status is missing, new and
	 * unsaved, or has a different modification time; or if the file no longer
	 * exists although a saved status is stored.
	 */
	@Override
	public boolean hasChangedOutside() {
		FileStatus statusQuo = getFileStatus();
		FileStatus statusNow = getRootContainer().getFileStatus(getFileName());
		if (statusNow != null) {
			// Any mtime difference counts, earlier or later; a new unsaved status counts as
			// changed once the file exists.
			return statusQuo == null || statusQuo.isNewUnsaved() ||
			statusQuo.getMTime() != statusNow.getMTime();
		}
		else { // status now does not exist...
			// A vanished file that was never saved is not a change.
			return statusQuo != null && !statusQuo.isNewUnsaved();
		}
	}

	/**
	 * When a time comes to retrieve a file, the current status must be known and
	 * recorded, as retrieval must be stopped without further ado if it has vanished.
	 * @throws ConfigFileVanishedException 
	 */
	@Override
	void updateStatusOnRead() throws ConfigFileVanishedException {
		FileStatus newStatus = getRootContainer().getFileStatus(getFileName());
		if (newStatus != null) {
			setFileStatus(newStatus);
		}
		else {
			// Clears the last known status but keeps the stored one, whose isNewUnsaved flag
			// decides whether to report.
			setLastKnownFileStatus(null);
			String s = null;
			if (!getFileStatus().isNewUnsaved()) {
				fileVanished();
				s = "file '" + getFileName() + "' has been deleted outside the application";
				TransformerEnv.printWarning(s);
			}
			// Thrown even for a new unsaved file, then with a null message and no warning.
			throw new ConfigFileVanishedException(s);
		}
	}

}
