/*
 * Base class for a container that holds a single file inside a NestedMap tree. It tracks its
 * parent, relative name, name, library flag and content. Reads go through the root container found
 * via the parents, and writes go through TransformerEnv. refreshContent compares a fresh file
 * status against the stored one. It then decides whether the file vanished, appeared, changed on
 * disk or changed write permission. When the content is a ConfigFile, its ContainerStatusListeners
 * are asked to settle conflicts or are notified.
 */
package com.zenvavio.transformer.configfiles;

import com.zenvavio.transformer.dad.HasProject;
import com.zenvavio.transformer.util.LazyList;
import com.zenvavio.transformer.util.NestedMap;

public abstract class SingleFileContainer implements PhysicalContainer {
  protected NestedMap _parent = null;
  protected boolean _isLibrary;
  protected Object _content = null;
  protected String _name = null;
  protected String _relativeName = null;

  public String toString() {
    StringBuilder sb = new StringBuilder(100);
    sb.append(this.getClass().getSimpleName());
    sb.append("{");
    sb.append(_name);
    sb.append(", isLibrary=");
    sb.append(_isLibrary);
    sb.append("}");
    return sb.toString();
  }

  public Project getProject() {
    // The project comes only from a parent that implements HasProject; a detached container, or
    // one under any other parent, has none.
    return (_parent instanceof HasProject) ? ((HasProject)_parent).getProject() : null;
  }

  public NestedMap getParent() {
    return _parent;
  }

  public void attachedToParent(NestedMap aParent, String aRelativeName) {
    _parent = aParent;
    _relativeName = aRelativeName;
  }

  public String getRelativeName() {
    // A detached container reports this placeholder text rather than null.
    if (_parent == null)
      return "no parent";
    return _relativeName;
  }

  public void removedFromParent() {
    _parent = null;
    _relativeName = null;
  }

  public String getName() {
    return _name;
  }

  public void setName(String xName) {
    _name = xName;
  }

  public boolean isLibrary() {
    return _isLibrary;
  }

  /**
   * Resolves recursively: a MultiFileContainer parent forwards the question up its own chain, and
   * any other parent, or none, yields null.
   */
  public RootContainer getRootContainer() {
    if (_parent instanceof RootContainer)
      return (RootContainer)_parent;
    if (_parent instanceof MultiFileContainer)
      return ((MultiFileContainer)_parent).getRootContainer();
    return null;
  }

  /**
   * Content is built by the owning Project; with no project nothing happens.
   */
  public void makeContent() {
    Project p = getProject();
    if (p != null)
      p.makeConfigFile(this);
  }

  public Object getContent() {
    return _content;
  }

  public void setContent(Object content) {
    _content = content;
  }

  public byte[] readBinaryFile() throws ConfigFileIOException, ConfigFilePermissionException,
      ConfigFileVanishedException {
    // The status is updated before the read so that a file gone from disk raises
    // ConfigFileVanishedException first.
    updateStatusOnRead();
    return getRootContainer().readBinaryFile(getFileName());
  }

  public void writeBinaryFile(byte[] bytes) throws ConfigFilePermissionException, ConfigFileIOException {
    // Captured before being overwritten, because the loop below depends on whether this file was
    // new and unsaved before the write.
    FileStatus oldStatus = getFileStatus();
    FileStatus newStatus = TransformerEnv.writeBinaryFile(getFileName(), bytes);
    setFileStatus(newStatus);

    //the parent status is checked after setting this new status
    while (oldStatus.isNewUnsaved()) {
      //new file so update parent
      NestedMap map = getParent();
      // Only a Directory parent has its status re-read from TransformerEnv; any other parent ends
      // the loop.
      if (map instanceof Directory) {
        Directory d = (Directory)map;
        FileStatus parentStatus = d.getFileStatus();
        d.setFileStatus(TransformerEnv.getFileStatus(parentStatus.getName()));
        // The next check uses the parent's status from before this refresh.
        oldStatus = parentStatus;
      } else
        break;
    }
  }

  /**
   * Implemented by subclasses to bring the status up to date before a read.
   */
  abstract void updateStatusOnRead() throws ConfigFileVanishedException;

  void refreshContent(FileStatus freshStatus) {
    //update file dates
    FileStatus existingStatus = getFileStatus();
    // The last known status is recorded in every case, whereas setFileStatus below runs only on
    // some paths.
    setLastKnownFileStatus(freshStatus);
    Object content = getContent();
    ConfigFile configFile = (content instanceof ConfigFile) ? (ConfigFile)content : null;

    // A null fresh status means the file no longer exists on disk.
    if (freshStatus == null) {
      fileVanished();
    } else if (existingStatus.isNewUnsaved()) {
      fileAppeared();
    } else if (configFile != null) {
      //check if being modified simultaneously
      if (existingStatus.getMTime() != freshStatus.getMTime())
        if (configFile.isOpen()) {
          // The modification times differ on an open file: if it is not saveable it is simply
          // re-read from disk.
          if (!configFile.isSaveable()) {
            readNoThrow(configFile);
          } else {
            //changed both here and outside the application
            modifiedFileChanged();
          }
        } else {
          // Closed content with a changed time just adopts the fresh status.
          setFileStatus(freshStatus);
        }
      else
        setFileStatus(freshStatus);

      //check for change of content to read-only
      Boolean newWritePermission = null;
      // This applies only to a writable-to-read-only change on a non-library file. Saveable
      // content gets a warning plus modifiedFileWriteRevoked, and no writePermissionChanged.
      if (!existingStatus.isReadOnly() && freshStatus.isReadOnly() && !isLibrary()) {
        if (configFile.isSaveable()) {
          TransformerEnv.printWarning("Unsaved file " + existingStatus.getName() + " has become read-only");
          Object o = configFile.getContainerStatusListeners();
          // The listener holder may contain nothing, in which case size is zero and no listener is
          // called.
          int count = LazyList.size(o);
          for (int i = 0; i < count; i++) {
            ContainerStatusListener listener = (ContainerStatusListener)LazyList.get(o, i);
            listener.modifiedFileWriteRevoked(configFile);
          }
        } else
          newWritePermission = Boolean.FALSE;
      } else if (existingStatus.isReadOnly() && !freshStatus.isReadOnly())
        newWritePermission = Boolean.TRUE;

      // Set to FALSE or TRUE only on a real permission flip; every listener is then told once.
      if (newWritePermission != null) {
        Object o = configFile.getContainerStatusListeners();
        int count = LazyList.size(o);
        for (int i = 0; i < count; i++) {
          ContainerStatusListener listener = (ContainerStatusListener)LazyList.get(o, i);
          listener.writePermissionChanged(configFile, newWritePermission);
        }
      }

    } else {
      //we are closed therefore we create new content
      setFileStatus(freshStatus);

      // For example, stored mtime 1000 against fresh 2000 rebuilds the content; equal times keep
      // it.
      if (existingStatus.getMTime() != freshStatus.getMTime())
        makeContent();
    }
  }

  /**
   * If the unsaved content has no undo history, the outside file is read in. Otherwise the first
   * listener picks which copy wins.
   */
  private void fileAppeared() {
    //new file has appeared outside of app
    FileStatus existingStatus = getFileStatus();
    Object content = getContent();
    if (content instanceof ConfigFile) {
      ConfigFile configFile = (ConfigFile)content;
      if (!configFile.canUndo()) {
        readNoThrow(configFile);
        return;
      }
      //conflict of new unsaved file with new file
      TransformerEnv.printWarning("A file with the same name as new unsaved file " + existingStatus.getName()
          + " has been created outside the application");
      Object o = configFile.getContainerStatusListeners();
      // Without listeners the unsaved content is kept as is.
      if (o != null) {
        // Only the first listener is consulted for the decision.
        ContainerStatusListener listener = (ContainerStatusListener)LazyList.get(o, 0);
        short decision = listener
            .conflictingNewFileAppeared(configFile);
        switch (decision) {
        case ContainerStatusListener.USE_OUTSIDE_CONTENTS:
          readNoThrow(configFile);
          break;
        case ContainerStatusListener.USE_TRANSFORMER_CONTENTS:
          break;
        default:
          // Any value other than the two known decisions is rejected.
          throw new IllegalStateException("Invalid return value from ContainerStatusListener: " + decision);
        }
      }
    }
  }

  /**
   * Same decision flow as fileAppeared, but for an open file changed both in memory and on disk.
   */
  private void modifiedFileChanged() {
    //unsaved file has been modified outside of app
    FileStatus existingStatus = getFileStatus();
    Object content = getContent();
    if (content instanceof ConfigFile) {
      ConfigFile configFile = (ConfigFile)content;
      TransformerEnv.printWarning("Unsaved file " + existingStatus.getName()
          + " has been modified outside the application");
      Object o = configFile.getContainerStatusListeners();
      if (o != null) {
        ContainerStatusListener listener = (ContainerStatusListener)LazyList.get(o, 0);
        short decision = listener
            .modifiedFileChanged(configFile);
        switch (decision) {
        case ContainerStatusListener.USE_OUTSIDE_CONTENTS:
          readNoThrow(configFile);
          break;
        case ContainerStatusListener.USE_TRANSFORMER_CONTENTS:
          break;
        default:
          throw new IllegalStateException("Invalid return value from ContainerStatusListener: " + decision);
        }
      }
    }
  }

  void fileVanished() {
    //check to see if is new unsaved, folder etc.
    FileStatus existingStatus = getFileStatus();
    // A new unsaved file has no disk copy, so it returns early and is not removed from the
    // project.
    if (existingStatus.isNewUnsaved()) {
      //nothing to do really...
      return;
    }

    Object content = getContent();
    if (content instanceof ConfigFile) {
      ConfigFile configFile = (ConfigFile)content;
      if (!configFile.canCloseWithoutWarning())
        TransformerEnv.printWarning("Open file " + getName() + " has been deleted outside the application");
      Object o = configFile.getContainerStatusListeners();
      if (o != null) {
        int size = LazyList.size(o);
        int offset;
        // For content open for write, the first listener may recreate it. USE_TRANSFORMER_CONTENTS
        // resets the status to new unsaved, saves and returns before the project removal.
        // USE_OUTSIDE_CONTENTS sets offset 1 so that listener is not notified again.
        if (configFile.isOpenForWrite()) {
          //give chance to recreate
          ContainerStatusListener listener = (ContainerStatusListener)LazyList
              .get(o, 0);
          short decision = listener.recreatableFileDisappeared(configFile);
          switch (decision) {
          case ContainerStatusListener.USE_OUTSIDE_CONTENTS:
            offset = 1;
            break;
          case ContainerStatusListener.USE_TRANSFORMER_CONTENTS:
            //save again as a new unsaved file
            setFileStatus(FileStatus.makeNewUnsavedFileStatus(existingStatus.getName(), existingStatus.getType()));
            configFile.save();
            return;
          default:
            throw new IllegalStateException("Invalid return value from ContainerStatusListener: " + decision);
          }
        } else
          offset = 0;

        // The remaining listeners, from offset onward, are told the file disappeared.
        for (int i = offset; i < size; i++) {
          ContainerStatusListener listener = (ContainerStatusListener)LazyList.get(o, i);
          listener
              .fileDisappeared(configFile);
        }
      }
    }

    // Removal happens for every case not recreated above, including content that is not a
    // ConfigFile.
    Project p = getProject();
    if (p != null)
      p.removeConfigFile(this);
  }

  /**
   * Re-reads and ignores the file vanishing in the meantime.
   */
  static void readNoThrow(ConfigFile cf) {
    try {
      cf.read();
    } catch (ConfigFileVanishedException e) {
      //do nothing
    }
  }
}
