/*
 * Represents one file inside an Archive. Every status query and update is forwarded to the parent
 * archive, so all entries of one archive share its single status and change check. Without a
 * parent, the getters return null or false and the setters do nothing.
 */
package com.zenvavio.transformer.configfiles;

public class ArchiveEntry extends SingleFileContainer
{
    // Standard Constructor
  public ArchiveEntry (Archive arch, String name)
  {
    _name = name;

    _isLibrary = true;   // For consistency with Library/Archive
  }



    // getFileName
  public String getFileName ()
  {
    return (_name);
  }

    // getFileStatus
  public FileStatus getFileStatus ()
  {
    return (_parent == null) ? null : ((Archive) _parent).getFileStatus ();
  }

    // setFileStatus
  public void setFileStatus (FileStatus newStatus)
  {
    if (_parent != null)
      ((Archive) _parent).setFileStatus (newStatus);
  }

    // getLastKnownFileStatus
  public FileStatus getLastKnownFileStatus (
      )
  {
    return (_parent == null) ? null : ((Archive) _parent).getLastKnownFileStatus ();
  }

    // setLastKnownFileStatus
  public void setLastKnownFileStatus (FileStatus newStatus)
  {
    if (_parent != null)
      ((Archive) _parent).setLastKnownFileStatus (newStatus);
  }


    // hasChangedOutside
  public boolean hasChangedOutside ()
  {
    return ((_parent != null) && ((Archive) _parent).hasChangedOutside ());
  }

    // updateStatusOnRead
  void updateStatusOnRead ()
      throws ConfigFileVanishedException
  {
    // Before a read, the archive may refresh itself. If that refresh detaches this entry,
    // getProject becomes null and the entry is reported as vanished.
    if (_parent != null)
    {
      ((Archive) _parent).checkForRefresh ();

      if (getProject () == null)
        throw (new ConfigFileVanishedException ("ArchiveEntry " + getName () + " has been deleted"));
    }
  }

}
