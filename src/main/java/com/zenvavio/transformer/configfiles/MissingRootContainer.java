/*
 * Stands in for a project or library root that could not be found or loaded, keeping only its file
 * name and an error message. It reports itself as a library with no contents, encoding or file
 * status, and as always changed outside. Reading, writing binary files and refreshing throw
 * UnsupportedOperationException, while upgrade settings are fixed at IGNORE.
 */
package com.zenvavio.transformer.configfiles;

import com.zenvavio.build.VersionNumber;
import com.zenvavio.transformer.RuntimeBuildInfo;

/**
 * A MissingRootContainer exists for both libraries and Transformer projects that
 * cannot be found or cannot be loaded.
 */

public class MissingRootContainer extends MultiFileContainer implements RootContainer {
		private final String fileName;
		private String errorMessage;
		/**
		 * False unless set by the three-argument constructor; it is only read back through
		 * getSkipErrorMessage.
		 */
		private boolean skipErrorMessage;

		public MissingRootContainer(String fileName, String errorMessage) {
			this.fileName = fileName;
			// Storing the message through setUnusable means getUnusableErrorMessage returns it
			// from construction on.
			setUnusable(errorMessage);
		}

		public MissingRootContainer(String fileName, String errorMessage, boolean skipErrorMessage) {
			this.fileName = fileName;
			setUnusable(errorMessage);
			this.skipErrorMessage = skipErrorMessage;
		}

		@Override
		public String getFileName() {
			return fileName;
		}

		@Override
		public boolean isLibrary() {
			return true;
		}

		@Override
		protected void findContents(ProjectFileFilter filter) throws ConfigFileIOException {
			// doesn't need to do anything here
		}

		@Override
		public void refreshContents(MultiFileContainer fresh) throws ConfigFileIOException {
			throw new UnsupportedOperationException();
		}

		@Override
		public boolean hasChangedOutside() {
			// No saved status is held to compare with, so a change is reported on every call.
			return true;
		}

		@Override
		public VersionNumber  getTransformerVersionNumber() {
			RuntimeBuildInfo info = RuntimeBuildInfo.getInstance();
			// No version is read from the missing files; the version of the running build is
			// returned instead.
			return info.getTransformerVersionNumber();
		}

		@Override
		public UpgradeAction getUpgradeBehaviour() {
			return UpgradeAction.IGNORE;
		}

		@Override
		public void setUpgradeBehaviour(UpgradeAction behaviour) {
			// do nothing...
		}

		@Override
		public String getEncoding() {
			return null;
		}

		@Override
		public FileStatus getFileStatus(String fileName) {
			return null;	// we just don't know...
		}

		@Override
		public void setUnusable(String errorMessage) {
			this.errorMessage = errorMessage;
		}

		@Override
		public String getUnusableErrorMessage() {
			return errorMessage;
		}

		public boolean getSkipErrorMessage() {
			return skipErrorMessage;
		}

		@Override
		public byte[] readBinaryFile(String fileName) {
			throw new UnsupportedOperationException();
		}

		@Override
		public FileStatus writeBinaryFile(String fileName, byte[] bytes) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void finished() {
		}
}
