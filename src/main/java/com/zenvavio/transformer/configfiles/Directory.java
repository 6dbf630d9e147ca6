/*
 * Mirrors a directory tree on disk as nested containers keyed by paths relative to their parent.
 * findContents rebuilds it from the disk, while refreshContents reconciles it with a freshly read
 * tree: first a ContentRefresher pass over existing subdirectories, then this directory's own
 * children, then a ContentAdder pass over the fresh tree. Subdirectories and files created here
 * get their relative name and library flag from the root container.
 */
package com.zenvavio.transformer.configfiles;

import com.zenvavio.transformer.util.NestedMap;

import java.io.File;

/**
 * A container for a directory on the file system.
 * Directories can contain PhysicalFiles and Directories.
 */
public class Directory
  extends MultiFileContainer
{
  /**
   * Throws IllegalArgumentException when the status name does not start with the root's file name;
   * the library flag is copied from the root.
   */
  public Directory(Directory xRootDirectory, FileStatus xFileStatus)
  {
    this(xFileStatus);
    if (!xFileStatus.getName().startsWith(xRootDirectory.getFileName()))
      throw new IllegalArgumentException("Directory '" + xFileStatus.getName() +
                                         "'  does not belong to '" + xRootDirectory.getFileName() +"'");
    // Skips the root path and one separator: root /proj (length 5) gives offset 6, so /proj/maps/x
    // becomes maps/x, with backslashes turned into slashes.
    int offset = 1 + xRootDirectory.getFileName().length();
    String name = xFileStatus.getName().substring(offset).replace('\\','/');
    this.isLibrary = xRootDirectory.isLibrary();
    setName(name);
  }

  protected Directory(FileStatus xFileStatus, boolean xLibrary)
  {
    this(xFileStatus);
    isLibrary = xLibrary;
  }
  
  private Directory(FileStatus status)
  {
    setFileStatus(status);
    setShouldAutoDelete(false);
  }
  
  /**
   * Builds the full path of a new subdirectory, then lets the root-relative constructor turn it
   * back into a name relative to the root.
   */
  @Override protected NestedMap createBranch(String relativeName)
  {
    String subName;
    if (getRootContainer() == this)
      subName = getRootContainer().getFileName();
    else
      subName = fullKey(getRootContainer().getFileName(), getName());
    subName = fullKey(subName, relativeName);
    FileStatus fs = FileStatus.makeNewUnsavedFileStatus(subName, FileType.DIRECTORY);
    return new Directory((Directory)getRootContainer(),fs);
  }

  /**
   * Directories always return true.
   */
  @Override public boolean hasChangedOutside()
  {
    return true;
  }
  
  @Override public void refreshContents(MultiFileContainer fresh) throws ConfigFileIOException
  {
    //Recurse to mark any containers that have disappeared for removal.
    ContentRefresher contentRefresher = new ContentRefresher(fresh);
    // Runs first so missing subdirectories are marked, and each remaining one is refreshed
    // bottom-up before this directory's own children.
    recurse(contentRefresher);
    refreshExistingContents(fresh);
    //And finally, recurse to find any new containers.
    ContentAdder contentAdder = new ContentAdder(this);
    fresh.recurse(contentAdder);
  }

  private void refreshExistingContents(MultiFileContainer freshContents)
  {
    //Refresh our PhysicalFiles from 'fresh' and remove empty containers that are gone
    for (int i = size() - 1 ; i >= 0 ; i--)
    {
      // The loop runs from the end because remove(i) below shifts later indices; going backward
      // keeps every unvisited index valid.
      PhysicalContainer  child = (PhysicalContainer)get(i);
      PhysicalContainer freshChild = (PhysicalContainer)freshContents.get(child.getName());
      if (child instanceof PhysicalFile)
      {
        PhysicalFile existingSingle = (PhysicalFile)child;
        PhysicalFile freshSingle = freshChild instanceof PhysicalFile ? (PhysicalFile)freshChild : null;
        FileStatus freshStatus;
        if (freshSingle == null)
          freshStatus = null;
        else
        {
          freshStatus = freshSingle.getFileStatus();
          remove(freshSingle);
        }
        existingSingle.refreshContent(freshStatus);
      }
      else if (child instanceof MultiFileContainer)
      {
        MultiFileContainer existingMulti = (MultiFileContainer)child;
        MultiFileContainer  freshMulti = freshChild instanceof MultiFileContainer ? (MultiFileContainer)freshChild : null;
        if (freshMulti != null && freshMulti.isEmpty())
        {
          remove(freshMulti);
          freshMulti = null;
        }
        // An empty existing subcontainer with no non-empty counterpart in fresh is dropped; a
        // non-empty one stays even if fresh lacks it.
        if (freshMulti == null && existingMulti.isEmpty())
        {
          remove(i);
        }
      }
    }
    // Takes this directory's status from fresh. If fresh has none but children remain, the status
    // comes from the environment or else a new unsaved one; an empty directory missing from fresh
    // keeps its old status.
    PhysicalContainer freshDir = (PhysicalContainer)freshContents.get(getName());
    if (freshDir != null)
      setFileStatus(freshDir.getFileStatus());
    else if (!isEmpty())
    {
      FileStatus status = TransformerEnv.getFileStatus(getFileName());
      if (status == null)
        status = FileStatus.makeNewUnsavedFileStatus(getFileName(),FileType.DIRECTORY);
      setFileStatus(status);
    }
  }

  /** Destructively populates this Directory from the file system. Archives are ignored. */
  @Override protected void findContents(ProjectFileFilter filter) throws ConfigFileIOException
  {
    removeAll();
    FileStatus[] childStatuses = TransformerEnv.getDirContents(getFileName(), filter);
    for (FileStatus childStatus : childStatuses)
    {
      if (childStatus != null)
      {
        if (childStatus.isDirectory())
        {
          Directory dir = new Directory((Directory)getRootContainer(), childStatus);
          putChild(dir);
          // Recurses depth-first with the same filter, so the whole subtree is read before the
          // next sibling.
          dir.findContents(filter);
        }
        else if (childStatus.isArchive())
        {
          TransformerEnv.printWarning("Archive " + childStatus.getName() + " has been detected and is being ignored.");
        }
        else
          putChild(new PhysicalFile((Directory)getRootContainer(), childStatus));
      }
    }
  }

  /**
   * Stores the child under its file name relative to this directory.
   */
  private void putChild(PhysicalContainer child)
  {
    assert (child.getFileName().startsWith(getFileName() + File.separator)) :
                             child.getFileName() + " is not a child of " + getFileName();
    // Keys the child by the part after this path and its separator: /proj/maps with child
    // /proj/maps/a.tra gives a.tra.
    put(child.getFileName().substring(1 + getFileName().length()), child);
  }

  /**
   * Marks missing subdirectories on the way down, and on the way up undoes marks where refreshing
   * shows a directory still has content.
   */
  private class ContentRefresher extends NestedMap.Recursion
  {
    private MultiFileContainer _freshContents;
    /**
     * Holds the outermost visited branch that is the only container of its group; while it is set,
     * a missing directory also marks its auto-deleting config file group for removal.
     */
    private Directory _onlyContainer;
    
    private ContentRefresher(MultiFileContainer freshContents)
    {
      _freshContents = freshContents;
      _onlyContainer = null;
    }

    @Override public boolean branchPreCallback(NestedMap origin, NestedMap branch)
    {
      if (origin == branch)
        return true;
      Directory branchDirectory = (Directory)branch;
      if (_onlyContainer == null && getProject().isOnlyContainerForGroup(branchDirectory))
        _onlyContainer = branchDirectory;
      String branchName = branchDirectory.getName();
      Object freshContent = _freshContents.get(branchName);
      if (freshContent == null)
      {
        branchDirectory.willRemove(this);
        if (_onlyContainer != null)
        {
          ConfigFileGroup cfg = branchDirectory.getConfigFileGroup();
          if (cfg != null && cfg.shouldAutoDelete())
            cfg.willRemove(this);
        }
      }
      return true;
    }

    @Override public void branchPostCallback(NestedMap origin, NestedMap branch)
    {
      if (origin == branch)
        return;
      Directory branchDirectory = (Directory)branch;
      branchDirectory.refreshExistingContents(_freshContents);
      // A branch marked by this pass but still holding children after its refresh is unmarked,
      // along with its group if this pass marked it.
      if (branchDirectory.willBeRemovedBy() == this && !branchDirectory.isEmpty())
      {
        branchDirectory.willRemove(null);
        ConfigFileGroup cfg = branchDirectory.getConfigFileGroup();
        if (cfg != null && cfg.willBeRemovedBy() == this)
          cfg.willRemove(null);
      }
      if (_onlyContainer == branchDirectory)
        _onlyContainer = null;
    }
    
  }
}
