/*
 * Archive backed by a jar file on disk. The constructor reads the manifest to take the prefix and
 * keeps its main attributes for earmarking. findContents lists the jar through TransformerEnv,
 * strips the prefix and wraps each remaining name as an ArchiveEntry, skipping the file lists and
 * the Prolog. refreshContents merges a freshly scanned container when the modification time
 * differs. Reads go through TransformerEnv with the prefix prepended.
 */
package com.zenvavio.transformer.configfiles;

import com.ellaria.translator.earmarking.EarmarkInformation;
import com.ellaria.translator.earmarking.EarmarkingCalculationException;
import com.zenvavio.transformer.plugin.ConfigServer;

import java.io.IOException;
import java.util.Arrays;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class ArchiveFile extends Archive
{
  private Attributes attributes;

    // Standard Constructor
  public ArchiveFile( FileStatus  fileStatus)

  {
    super ();

    setFileStatus (fileStatus);
    // If the jar cannot be opened, the IOException is ignored: the prefix stays unset and
    // attributes stays null, so getManifestAttributes later throws.
    try( JarFile jar = new JarFile(getFileName())) {
    // Take the prefix from the Manifest if it declares one
      Manifest man   = jar.getManifest();
      if (man != null)
      {
        attributes               = man.getMainAttributes();
        String prefix     = attributes.getValue(PREFIX_ATTRIBUTE_NAME);

        // An empty Prefix value is treated as if none were declared.
        if ((prefix != null) && !"".equals(prefix))
          setPrefix(prefix);
      }
    }
    catch (IOException e)
    {
    }
  }


  public String getArtifactName ()
  {
     return getFileName();
  }

  public Attributes getManifestAttributes() throws EarmarkingCalculationException
  {
    if (attributes == null)
      throw new EarmarkingCalculationException(EarmarkInformation.ERR_MANIFEST_NOT_PRESENT);
    return attributes;
  }

  public EarmarkInformation.ArtifactContentProvider getArtifactContentProvider()
  {
    String archiveName = getFileName();
    // True for an entry-point library whose prefix differs from its project key. In that case the
    // project key's _FILE_LIST is excluded as well.
    boolean redirectedIncluded = ArtefactRole.ENTRY_POINT == ArtefactRole.getRoleForString(getProlog().getLibraryRole()) &&
        !getPrefix().equals(getProlog().getProjectKey());
    String[] jarFiles = TransformerEnv.getArchiveContents(archiveName);
    // Example: with prefix "p", project key "k" and entries "p/_FILE_LIST", "k/_FILE_LIST" and
    // "p/A", only "p/A" is kept when redirectedIncluded is true.
    return Arrays.stream(jarFiles)
        .filter(s -> !"_FILE_LIST".equals(StringUtils.removeStart(s,getPrefix()+"/")) &&
            !"_HASHED_FILE_LIST".equals(StringUtils.removeStart(s,getPrefix()+"/")) &&
            (!redirectedIncluded || !"_FILE_LIST".equals(StringUtils.removeStart(s,getProlog().getProjectKey()+"/"))))
        .collect(Collectors.toMap(Function.identity(),
            s -> (Supplier<byte[]>) () -> TransformerEnv.readFileFromArchive(archiveName, s) ,
            (a,b) -> a,EarmarkInformation.ArtifactContentProvider::new));

  }


    // findContents
  protected void findContents (ProjectFileFilter filter)
      throws ConfigFileIOException
  {
    String []logContentNames = TransformerEnv.getArchiveContents (getFileName ());

    for (String logContentName : logContentNames)

    {
      String           entryName = removePrefix (logContentName);

      // A null name lies outside this archive's prefix and is skipped.
      if (entryName != null)

        if (   !entryName.equals ("_FILE_LIST") &&
            !entryName.equals ("_HASHED_FILE_LIST") &&

            // Existence of Prolog file indicates library is transformer V2+
            !entryName.equals ("Prolog"))
        {
          ArchiveEntry          ent;

          ent = new ArchiveEntry (this, entryName);
          put (ent.getName (), ent);
        }
    }
  }





    // refreshContents

  /**
   *
   * Updates the content array.
   * First each existing child is looked up in the fresh content; children missing there
   * are marked as vanished, open ones are read again.
   * Afterwards all children that remain in the fresh content are added.
   */
  public void refreshContents (MultiFileContainer fresh)
      throws ConfigFileIOException
  {
    FileStatus   existingStatus = getFileStatus ();
    FileStatus   freshStatus    = fresh.getFileStatus ();

    // The same modification time means nothing changed, so the merge is skipped. A fresh container
    // without status is merged without updating this one's status.
    if (freshStatus != null)
      if (existingStatus.getMTime () == freshStatus.getMTime ())
        return;
      else
        setFileStatus (freshStatus);

    for (int i = size () - 1; i >= 0; i--)
    {
      ArchiveEntry                    existingChild, freshChild;

      existingChild = (ArchiveEntry) get (i);
      // Each match is removed from fresh, so after this loop fresh holds only new entries.
      freshChild    = (ArchiveEntry) fresh.remove (existingChild.getName ());

      if (freshChild == null)
        existingChild.fileVanished ();

      else
      {
        Object  content = existingChild.getContent ();

        if (content instanceof ConfigFile)
        {
          ConfigFile         configFile = (ConfigFile) content;

          // Open config files are re-read so they reflect the changed archive, without throwing.
          if (configFile.isOpen ())
            SingleFileContainer.readNoThrow (configFile);
        }
      }
    }

      // New entries
    for (int i = fresh.size () - 1; i >= 0; i --)
    {
      ArchiveEntry                             child;

      // Removing from the end keeps the remaining indices valid.
      child = (ArchiveEntry) fresh.remove (i);

      put (child);

      child.makeContent ();
    }
  }


    // hasChangedOutside
  public boolean hasChangedOutside ()
  {
    FileStatus   statusQuo = getFileStatus ();
    FileStatus   statusNow = TransformerEnv.getFileStatus (getName ());

    // If the file exists, it has changed when no status was recorded or the modification time
    // differs. If the file is gone, it has changed only when a status had been recorded.
    if (statusNow != null)
      return ((statusQuo == null) ||
          (statusQuo.getMTime () != statusNow.getMTime ()));

    return (statusQuo != null);
  }


    // getFileStatus
  public FileStatus getFileStatus (String fileName)
  {
    // Refreshes first so the lookup sees the current entries; each found entry reports the
    // archive's own status.
    checkForRefresh ();

    ArchiveEntry     entry = (ArchiveEntry) get (fileName);

    return (entry == null) ? null : getFileStatus ();
  }


    // readBinaryFile
  public byte[] readBinaryFile (String fileName)
  {
    // Names are given without the prefix: "Prolog" with prefix "lib/a" reads "lib/a/Prolog".
    return (TransformerEnv.readFileFromArchive (getFileName (), prependPrefix (fileName)));
  }


    // checkForRefresh
  void checkForRefresh ()
  {
    ConfigServer   cs = TransformerEnv.getConfigServer ();
    Project        p  = getProject ();

    // Only refresh when attached to a project and the config server asks for it
    if ((p != null) &&
        (cs.archiveRequiresRefresh (this)))

      p.refreshFiles (this);
  }

  @Override
  public void finished() {
    // Releases the config server's cached resources once work on the archive is finished.
    ConfigServer cs = TransformerEnv.getConfigServer();
    cs.releaseCachedResources();
  }
}
