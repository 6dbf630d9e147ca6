package com.zenvavio.transformer.configfiles;

import com.zenvavio.transformer.dad.HasProject;
import com.zenvavio.transformer.util.NamedNestedMapElement;

public interface PhysicalContainer extends HasProject, NamedNestedMapElement {
	/**
	 * @return the name of the underlying file or directory.
	 */
	String getFileName();

	/**
	 * @return a flag to indicate whether the object can be used for designs, or is
	 * merely a supporting file such as a stylesheet or output file.
	 */
	boolean isLibrary();

	/**
	 * @return the status of the underlying file or directory.
	 */
	FileStatus getFileStatus();

	/**
	 * Implementations may refuse a status that changes the file name.
	 */
	void setFileStatus(FileStatus newStatus);

	/**
	 * @return the last known status of the underlying file or directory.
	 */
	FileStatus getLastKnownFileStatus();

	/**
	 * Record the last known status of the underlying file or directory.
	 * @param newStatus
	 */
	void setLastKnownFileStatus(FileStatus newStatus);

	/**
	 * @return true if the underlying file or directory has changed outside
	 * the application.
	 */
	boolean hasChangedOutside();

	/**
	 * @return the root container holding this container.
	 */
	RootContainer getRootContainer();

	/**
	 * @return reference to implement {@link HasProject}.
	 */
	@Override
	Project getProject();

}
