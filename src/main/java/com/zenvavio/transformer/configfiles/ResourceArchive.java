package com.zenvavio.transformer.configfiles;

import com.ellaria.translator.earmarking.EarmarkInformation;
import com.zenvavio.util.FileUtils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

/*
 * A base class for archives whose "files" are Java resource objects rather
 * than files on disk.  The _FILE_LIST resource is used to list the contents
 * of the archive; subclasses supply the specifics of looking up resources.
 */
public abstract class ResourceArchive extends Archive {

   // --- constructor ---

   protected ResourceArchive(String prefix, FileStatus dummyFileStatus) {
      // The resources carry no file metadata, so every entry reports this one shared status;
      // getFileStatus(String) hands it back for any entry that is present.
      setFileStatus(dummyFileStatus);  /* a dummy file status will do */
      setPrefix(prefix);
   }


   /**
    * implementing subclass must return the resource as a URL
    */
   protected abstract URL getResource(String resourceName);


   /**
    * implementing subclass must return the resource as an InputStream
    */
   protected abstract InputStream getResourceAsStream(String resourceName);


   protected abstract String getResourceTypeAsString();


   /**
    * Checks for the _FILE_LIST, which must exist in order for the ResourceArchive
    * type to work (the file list is used to list the contents).  If the return
    * value is false then the container is made unusable.
    */
   public boolean fileListFound() {
      // Only the presence of the list is tested here, so a list that exists but is empty still
      // counts as found and just gives an archive with no entries.
      URL url = getResource(Archive.prependPrefix("_FILE_LIST", getPrefix()));
      return url != null;
   }


   /**
    * Returns null when the file list exists, so callers can take a non-null result to mean the
    * archive cannot be used.
    */
   public String getMissingFileListErrorMessage() {
      if (fileListFound()) {
         return null;
      }
      StringBuilder sb = new StringBuilder();
      sb.append("Project file list");
      String name = getName();
      if (name != null) {
         sb.append(" for ").append(name);
      }
      sb.append(" could not be loaded from the ").append(getResourceTypeAsString())
        .append(".  Missing resource : ").append(prependPrefix("_FILE_LIST"));

      return sb.toString();
   }

   // --- implementation of the abstract methods from the parent class ---
   @Override
   public void findContents(ProjectFileFilter filter) throws ConfigFileIOException {
      // Each line of _FILE_LIST becomes one entry; the bookkeeping names are skipped so they never
      // appear as archive contents.
      getArchiveContents().stream()
                          .forEach(s-> {
                                   /*
                                    * There are three entries in the _FILE_LIST file which are not really
                                    * part of the archive contents.  They should not therefore appear here.
                                    */
                                   if ( ! s.equals("_FILE_LIST")  && ! s.equals("_HASHED_FILE_LIST") && ! s.equals("Prolog")) {
                                      ArchiveEntry ent = new ArchiveEntry(this, s);
                                      put(ent);
                                   }
                                   });
   }


   @Override
   public EarmarkInformation.ArtifactContentProvider getArtifactContentProvider() {
      // Unlike findContents, Prolog is kept here because it is part of the artifact content; only
      // the two list files are dropped.
      return getArchiveContents().stream()
            .filter(s -> !"_FILE_LIST".equals(s) && !"_HASHED_FILE_LIST".equals(s))
            // .tra files, the Prolog and TBEANS entries are looked up with the prefix prepended
            .map(s -> s.endsWith(".tra") || s.equals("Prolog") || s.startsWith(GroupName.TBEANS.getShortName()) ?  prependPrefix(s) : s)
            .map(s -> {
               // Names that are not remapped are looked up exactly as listed, without the prefix;
               // a missing resource gives null and is filtered out instead of failing.
               try (InputStream is = getResourceAsStream(s)) {
                  return is == null ? null : new AbstractMap.SimpleEntry<>(s, FileUtils.readBytes(is));
               }
               catch (IOException e) {
                  // An IOException inside the lambda cannot be thrown as a checked exception, so
                  // it is rethrown as ConfigFileIOException.
                  throw new ConfigFileIOException("Problem getting InputStream for, " + s);
               }
            }).filter(Objects::nonNull)
            .collect(Collectors.toMap(Map.Entry::getKey, e -> e::getValue, (a, b) -> a,
                  EarmarkInformation.ArtifactContentProvider::new));
   }


   @Override
   public String getArtifactName() {
      return getPrefix();
   }


   private List<String> getArchiveContents() {
      List<String> archiveContentNames = new ArrayList<>();
      // readBinaryFile adds the prefix itself, so the bare name is passed here.
      byte[] fileListBytes = readBinaryFile("_FILE_LIST");
      if (fileListBytes == null) {
         // readBinaryFile throws rather than returning null, so this is not expected to be reached
         throw new ConfigFileIOException(getMissingFileListErrorMessage());
      }
      try (InputStream is = new ByteArrayInputStream(fileListBytes);
           BufferedReader br = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
         // Every line is kept as listed, blank lines included, and the file is decoded as UTF-8
         // whatever the archive encoding is.
         for (String line = br.readLine(); line != null; line = br.readLine()) {
            String entryName = line;
            archiveContentNames.add(entryName);
         }
      }
      catch (IOException e) {
         throw new ConfigFileIOException(e);
      }
      return archiveContentNames;
   }


   @Override
   void checkForRefresh() {
      // there is no checking for refresh needed for this archive type
   }


   @Override
   public void refreshContents(MultiFileContainer fresh) {
      // Resource contents are fixed for the life of the archive, so a refresh is never supported.
      throw new UnsupportedOperationException();
   }


   @Override
   public boolean hasChangedOutside() {
      return false;
   }


   @Override
   public FileStatus getFileStatus(String fileName) {
      ArchiveEntry e = (ArchiveEntry) get(fileName);
      // A name not in the entry map gives null, even if a resource of that name exists.
      return e == null ? null : getFileStatus();
   }


   @Override
   public byte[] readBinaryFile(String fileName) {
      String resourceName = prependPrefix(fileName);
      try (InputStream is = getResourceAsStream(resourceName)) {
         if (is == null) {
            // A missing resource is reported as an exception and never as a null result.
            throw new ConfigFileIOException("Could not find the following expected file in the resource: " + resourceName);
         }
         return FileUtils.readBytes(is);
      }
      catch (IOException e) {
         throw new ConfigFileIOException("Problem reading the file " + resourceName, e);
      }
   }
   
   @Override public void finished() {
    // nothing to do.
   }

}
