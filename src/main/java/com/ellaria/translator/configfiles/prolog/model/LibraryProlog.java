/*
 * Holds a library's descriptive header on top of the inherited Prolog fields: identity strings, a
 * metadata holder, dependency and include lists, pluggable containers, and sets of required
 * data-source names and URLs. Both constructors leave every collection non-null. The copy
 * constructor copies lists and sets element by element but keeps the same Metadata object. Getters
 * hand out the live collections and setters store the given references, so changes made through
 * either are seen by this instance.
 */
package com.ellaria.translator.configfiles.prolog.model;

import com.zenvavio.build.VersionNumber;
import com.zenvavio.transformer.configfiles.ArtefactRole;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.NotImplementedException;

public class LibraryProlog extends Prolog
{

   private String projectKey;
   private String libraryVersion;
   private String projectStatus;
   private Metadata metadata;
   private String libraryBuild;
   private String libraryRole;
   private String libraryName;
   private String prefix;
   private String encoding;
   private String description;
   private VersionNumber minTransVersion;
   private List<ReferencedLibrary> dependencies;
   private List<ReferencedLibrary> includes;
   private List<PluggableContainer> pluggableList;
   /**
    * Sets hold each name only once; adding a name that is already present leaves the set
    * unchanged.
    */
   private Set<String> requiredDataSourceNames;
   private Set<String> requiredURLs;
   /**
    * Boxed so it can stay null, as both constructors leave it, as well as hold an explicit true or
    * false.
    */
   private Boolean dynamicURLs;
   private String selectedContent;

   /**
    * Creates an empty prolog: the collections and metadata start empty, while the strings and
    * minTransVersion stay null until set.
    */
   public LibraryProlog()
   {
      super();
      this.dynamicURLs = null;
      this.dependencies = new ArrayList<>();
      this.includes = new ArrayList<>();
      this.pluggableList = new ArrayList<>();
      this.requiredDataSourceNames = new HashSet<>();
      this.requiredURLs = new HashSet<>();
      this.metadata = new Metadata();
   }

   /**
    * Copies src on top of the Prolog copy made by super(src); a null src gives the same empty
    * state as the no-argument constructor.
    */
   public LibraryProlog(LibraryProlog src)
   {
      super(src);
      if (src == null)
      {
         this.dynamicURLs = null;
         this.dependencies = new ArrayList<>();
         this.includes = new ArrayList<>();
         this.pluggableList = new ArrayList<>();
         this.requiredDataSourceNames = new HashSet<>();
         this.requiredURLs = new HashSet<>();
         this.metadata = new Metadata();
      }

      else
      {
         this.projectKey = src.projectKey;
         this.libraryVersion = src.libraryVersion;
         this.projectStatus = src.projectStatus;
         this.libraryBuild = src.libraryBuild;
         this.libraryRole = src.libraryRole;
         this.libraryName = src.libraryName;
         this.prefix = src.prefix;
         this.encoding = src.encoding;
         this.description = src.description;
         this.minTransVersion = new VersionNumber(src.minTransVersion);
         // The Metadata object is shared, not copied, so addMetadata on the copy also adds to src.
         this.metadata = src.metadata;
         // Each dependency and include is rebuilt with the ReferencedLibrary copy constructor, so
         // the new lists can be edited without touching the lists of src.
         this.dependencies = src.getDependencies()
               .stream()
               .map(k -> new ReferencedLibrary(k))
               .collect(Collectors.toList());
         this.includes = src.getIncludes()
               .stream()
               .map(k -> new ReferencedLibrary(k))
               .collect(Collectors.toList());
         // Pluggable containers are rebuilt the same way, through their own copy constructor.
         this.pluggableList = src.getPluggableList()
               .stream()
               .map(k -> new PluggableContainer(k))
               .collect(Collectors.toList());
         this.requiredDataSourceNames = new HashSet<>(src.requiredDataSourceNames);
         this.requiredURLs = new HashSet<>(src.requiredURLs);
         this.dynamicURLs = src.dynamicURLs;
         this.selectedContent = src.selectedContent;

      }
   }

   /**
    * Appends one key/value pair to the list held by the current Metadata; if setMetadata was given
    * null, the call throws NullPointerException.
    */
   public void addMetadata(String key, String value)
   {
      getMetadata().getMetadataPropertyList().add(new Metadata.MetadataProperty(key, value));
   }

   /**
    * True only when libraryRole exactly equals the toString form of ArtefactRole.DEPLOYED_LIB or
    * ArtefactRole.ENTRY_POINT; a null role gives false, because equals with a null argument
    * returns false.
    */
   public boolean isSeparatelyDeployed()
   {
      return (ArtefactRole.DEPLOYED_LIB.toString().equals(libraryRole)
            || ArtefactRole.ENTRY_POINT.toString().equals(libraryRole));
   }

   /**
    * Always throws, so string concatenation or logging that calls toString on this object fails at
    * run time.
    */
   @Override
   public String toString()
   {
      throw new NotImplementedException("Library Prolog to string is not implemented");
   }

   public String getProjectKey()
   {
      return projectKey;
   }

   public String getLibraryVersion()
   {
      return libraryVersion;
   }

   public String getProjectStatus()
   {
      return projectStatus;
   }

   public Metadata getMetadata()
   {
      return metadata;
   }

   public String getLibraryBuild()
   {
      return libraryBuild;
   }

   public String getLibraryRole()
   {
      return libraryRole;
   }

   public String getLibraryName()
   {
      return libraryName;
   }

   public String getPrefix()
   {
      return prefix;
   }

   public String getEncoding()
   {
      return encoding;
   }

   public String getDescription()
   {
      return description;
   }

   public VersionNumber getMinTransVersion()
   {
      return minTransVersion;
   }

   /**
    * Returns the live list, so adding to it changes this prolog directly.
    */
   public List<ReferencedLibrary> getDependencies()
   {
      return dependencies;
   }

   public List<ReferencedLibrary> getIncludes()
   {
      return includes;
   }

   public List<PluggableContainer> getPluggableList()
   {
      return pluggableList;
   }

   public Set<String> getRequiredDataSourceNames()
   {
      return requiredDataSourceNames;
   }

   public Set<String> getRequiredURLs()
   {
      return requiredURLs;
   }

   public Boolean getDynamicURLs()
   {
      return dynamicURLs;
   }

   public String getSelectedContent()
   {
      return selectedContent;
   }

   public void setProjectKey(String projectKey)
   {
      this.projectKey = projectKey;
   }

   public void setLibraryVersion(String libraryVersion)
   {
      this.libraryVersion = libraryVersion;
   }

   public void setProjectStatus(String projectStatus)
   {
      this.projectStatus = projectStatus;
   }

   public void setMetadata(Metadata metadata)
   {
      this.metadata = metadata;
   }

   public void setLibraryBuild(String libraryBuild)
   {
      this.libraryBuild = libraryBuild;
   }

   public void setLibraryRole(String libraryRole)
   {
      this.libraryRole = libraryRole;
   }

   public void setLibraryName(String libraryName)
   {
      this.libraryName = libraryName;
   }

   public void setPrefix(String prefix)
   {
      this.prefix = prefix;
   }

   public void setEncoding(String encoding)
   {
      this.encoding = encoding;
   }

   public void setDescription(String description)
   {
      this.description = description;
   }

   public void setMinTransVersion(VersionNumber minTransVersion)
   {
      this.minTransVersion = minTransVersion;
   }

   /**
    * Stores the given list itself, not a copy. It must not be null if this prolog is later passed
    * to the copy constructor, which streams it.
    */
   public void setDependencies(List<ReferencedLibrary> dependencies)
   {
      this.dependencies = dependencies;
   }

   public void setIncludes(List<ReferencedLibrary> includes)
   {
      this.includes = includes;
   }

   public void setPluggableList(List<PluggableContainer> pluggableList)
   {
      this.pluggableList = pluggableList;
   }

   public void setRequiredDataSourceNames(Set<String> requiredDataSourceNames)
   {
      this.requiredDataSourceNames = requiredDataSourceNames;
   }

   public void setRequiredURLs(Set<String> requiredURLs)
   {
      this.requiredURLs = requiredURLs;
   }

   public void setDynamicURLs(Boolean dynamicURLs)
   {
      this.dynamicURLs = dynamicURLs;
   }

   public void setSelectedContent(String selectedContent)
   {
      this.selectedContent = selectedContent;
   }

}
