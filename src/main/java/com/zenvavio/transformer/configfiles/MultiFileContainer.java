package com.zenvavio.transformer.configfiles;

import com.zenvavio.transformer.dad.HasProject;
import com.zenvavio.transformer.util.Comparators;
import com.zenvavio.transformer.util.NestedMap;
import com.zenvavio.transformer.util.NestedMapElement;

/**
 * A <code>MultiFileContainer</code> represents a container of multiple
 * physical files or containers, such as a directory.
 * <p>
 * It is a branch of a {@link NestedMap}; its leaves are {@link SingleFileContainer}s
 * and its branches are further <code>MultiFileContainer</code>s. The root of
 * such a structure must be a {@link RootContainer}.
 *
 * @see ConfigFileGroup
 * @see ConfigObject
 * @see ConfigFile
 */
public abstract class MultiFileContainer extends NestedMap implements PhysicalContainer {
	private ConfigFileGroup cfg = null;

	/**
	 * The name of this container.
	 * 
	 * @see #getName()
	 */
	protected String name = null;

	/**
	 * The status of the file or directory corresponding to this container.
	 */
	protected FileStatus fstatus = null;

	/**
	 * The last known status of the file or directory. It is set whenever
	 * {@link #fstatus} is set, and may also be set on its own.
	 */
	protected FileStatus lastKnownFstatus = null;

	/**
	 * A flag to indicate whether the object can be used for designs, or is
	 * merely a supporting file such as a stylesheet or output file.
	 */
	protected boolean isLibrary;

	/**
	 * Children are kept case-sensitively, so names differing only in case are distinct entries;
	 * the meaning of the boolean flag is not settled here.
	 */
	protected MultiFileContainer() {
		super(true, Comparators.CASE_SENSITIVE);
	}


	public void setConfigFileGroup(ConfigFileGroup cfg) {
		this.cfg = cfg;
	}

	public ConfigFileGroup getConfigFileGroup() {
		return cfg;
	}

	@Override
	public void removedFromParent() {
		// A container still in a group must be emptied first; one with no group may be detached
		// with contents.
		if (!isEmpty() && cfg != null) {
			throw new IllegalStateException("Attempt to remove non-empty MultiFileContainer");
		}
		// The group is captured and cleared before the parent unlink, so anything reacting to the
		// removal sees this container detached from its group.
		ConfigFileGroup myCfg = this.cfg;
		this.cfg = null;
		super.removedFromParent();
		if (myCfg != null) {
			Project proj = myCfg.getProject();
			if (proj != null) {
				// With a project, the project handles the cleanup; otherwise the group is unlinked
				// directly, but only if it still points here.
				proj.multiFileContainerRemoved(myCfg, this);
			}
			else if (myCfg.getContainer() == this) {
				myCfg.setContainer(null);
			}
		}
	}


	@Override
	public Project getProject() {
		// A parent that is not a HasProject, including no parent, yields null rather than an
		// error.
		NestedMap parent = getParent();
		return parent instanceof HasProject ? ((HasProject) parent).getProject() :
			null;
	}


	@Override
	public String getName() {
		return name;
	}

	/**
	 * Set the name of this container.
	 * 
	 * @param xName - the new name.
	 */
	public void setName(String xName) {
		this.name = xName;
	}

	/**
	 * @return the status of the file or directory underlying the container.
	 */
	@Override
	public FileStatus getFileStatus() {
		return fstatus;
	}

	/**
	 * Set the status of the file or directory associated with this item; also
	 * sets the last known status.
	 * @param newStatus
	 * @throws IllegalArgumentException if a status is already set and the new
	 * status has a different name.
	 */
	@Override
	public void setFileStatus(FileStatus newStatus) {
		// Only a status change that would alter the file name is refused; the first status may
		// have any name. A null newStatus with a status already set fails on getName.
		if (fstatus != null && !newStatus.getName().equals(getFileName())) {
			throw new IllegalArgumentException("Name of file or directory cannot be changed from " + getFileName() + " to "
					+ newStatus.getName());
		}
		fstatus = newStatus;
		setLastKnownFileStatus(newStatus);
	}

	/**
	 * Record the last known state of the file or directory.
	 * @param newStatus
	 */
	@Override
	public void setLastKnownFileStatus(FileStatus newStatus) {
		lastKnownFstatus = newStatus;
	}

	/**
	 * The last known state of the file/directory.
	 * @return <code>null</code> if none is recorded.
	 */
	@Override
	public FileStatus getLastKnownFileStatus() {
		return lastKnownFstatus;
	}

	/**
	 * @return the name of the associated file or directory, or <code>null</code>
	 * if there is no file status.
	 */
	@Override
	public String getFileName() {
		if (fstatus == null) {
			return null;
		}
		return fstatus.getName();
	}

	/**
	 * @return a flag to indicate whether the object can be used for designs, or is
	 * merely a supporting file such as a stylesheet or output file.
	 */
	@Override
	public boolean isLibrary() {
		return isLibrary;
	}

	/**
	 * @return the topmost <code>MultiFileContainer</code> ancestor of this container.
	 * @throws IllegalStateException if that ancestor is not a {@link RootContainer}.
	 */
	@Override
	public RootContainer getRootContainer() {
		MultiFileContainer rootContainer = this;
		NestedMap parent;
		// Climbs while parents are MultiFileContainers, so the answer is the highest such
		// ancestor, possibly this container itself.
		while ( (parent = rootContainer.getParent()) instanceof MultiFileContainer) {
			rootContainer = (MultiFileContainer) parent;
		}
		if (!(rootContainer instanceof RootContainer)) {
			StringBuilder sb = new StringBuilder();
			sb.append("RootContainer for '").append(this).
			append("' with file status '").append(getFileStatus()).
			append("' is not a RootContainer instance '").append(rootContainer).
			append("'");
			throw new IllegalStateException(sb.toString());
		}
		return (RootContainer) rootContainer;
	}

	/**
	 * Find the contents of the container, which might be files, or subdirectories
	 * or both.
	 * @param filter file filter to use to reject files.
	 * @throws ConfigFileIOException
	 */
	protected abstract void findContents(ProjectFileFilter filter) throws ConfigFileIOException;

	/**
	 * Refresh the contents of this container from the passed
	 * <code>MultiFileContainer</code>.
	 * @param newContainer - a newly read incarnation of the container.
	 * @throws ConfigFileIOException
	 */
	public abstract void refreshContents(MultiFileContainer newContainer)
	throws ConfigFileIOException;

	/**
	 * Make the content for every container and file in this branch.
	 * This is the <code>MultiFileContainer</code> equivalent of
	 * {@link SingleFileContainer#makeContent()}.
	 */
	public void makeContents() {
		recurse(new ContentMaker());
	}
	/**
	 * Asks the project, if there is one, to make the {@link ConfigFileGroup}
	 * for this container.
	 */
	public void makeContent() {
		// Without a project this does nothing, so a detached branch gets no group made.
		Project p = getProject();
		if (p != null) {
			p.makeConfigFileGroup(this);
		}
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(100);
		sb.append(getClass().getSimpleName()).append("{").append(getName());
		sb.append(", isLibrary=").append(isLibrary).append("}");
		return sb.toString();
	}

	/**
	 * Moves files, and folders not already present, from a visited branch into
	 * the destination container and makes their content.
	 */
	class ContentAdder extends Recursion {
		private MultiFileContainer _destination;

		ContentAdder(MultiFileContainer destination) {
			_destination = destination;
		}

		@Override
		public boolean branchPreCallback(NestedMap origin, NestedMap branch) {
			// Iterate backwards, as elements are removed from the branch
			for (int i = branch.size()-1; i >= 0; i--) { 
				NestedMapElement child = branch.get(i);
				if (child instanceof SingleFileContainer) {
					SingleFileContainer newFile = (SingleFileContainer) child;
					// The file is removed from its old branch before being put in the destination,
					// so it never has two parents.
					branch.remove(i);
					_destination.put(newFile);
					newFile.makeContent();
				}
				else if (child instanceof MultiFileContainer) {
					MultiFileContainer newFolder = (MultiFileContainer) child;
					MultiFileContainer existingFolder = (MultiFileContainer) _destination.get(newFolder.getName());
					// A folder whose name already exists in the destination stays in the visited
					// branch; its contents are not merged here.
					if (existingFolder == null) {
						branch.remove(i);
						_destination.put(newFolder);
						// Only newly moved folders get their whole subtree made; moved single
						// files get only their own content.
						newFolder.recurse(new ContentMaker());
					}
				}
			}
			return true;
		}
	}

	/**
	 * Makes the content of every container and file visited.
	 */
	class ContentMaker extends Recursion {
		
		@Override
		public void leafCallback(NestedMap origin, NestedMapElement value) {
			// The cast assumes every leaf is a SingleFileContainer; any other leaf throws
			// ClassCastException.
			SingleFileContainer file = (SingleFileContainer) value;
			file.makeContent();
		}


		@Override
		public boolean branchPreCallback(NestedMap origin, NestedMap branch) {
			// Each branch makes its own group before its children are visited.
			MultiFileContainer folder = (MultiFileContainer) branch;
			folder.makeContent();
			return true;
		}
		
	}

}
