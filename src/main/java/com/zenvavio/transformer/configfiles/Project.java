package com.zenvavio.transformer.configfiles;

import com.ellaria.translator.configfiles.MetadataFile;
import com.ellaria.translator.configfiles.prolog.model.LibraryProlog;
import com.ellaria.translator.configfiles.prolog.model.Prolog;
import com.ellaria.translator.dad.Metadata;
import com.ellaria.translator.licensing.IRuntimeLicenceControl;
import com.ellaria.translator.licensing.RuntimeLicenceControl;
import com.ellaria.translator.util.ProjectCreationException;
import com.ellaria.translator.util.ProjectUtils;
import com.ellaria.translator.util.ProjectWriter;
import com.zenvavio.actionrequests.IActionRequest;
import com.zenvavio.build.VersionNumber;
import com.zenvavio.database.DataSources;
import com.zenvavio.environment.TraceEnv;
import com.zenvavio.interfaces.Finishable;
import com.zenvavio.preferences.TracePreferences;
import com.zenvavio.transformer.RuntimeBuildInfo;
import com.zenvavio.transformer.caller.ForeseenRuntimeException;
import com.zenvavio.transformer.configfiles.configfilegroups.ExternalDataGroup;
import com.zenvavio.transformer.configfiles.configfilegroups.ProjectGroup;
import com.zenvavio.transformer.dad.HasProject;
import com.zenvavio.transformer.dad.LookupTable;
import com.zenvavio.transformer.dad.MessageDefinitionGroup;
import com.zenvavio.transformer.dad.ProjectActionsReferenceMap;
import com.zenvavio.transformer.dad.ProjectProperties;
import com.zenvavio.transformer.dad.Property;
import com.zenvavio.transformer.dad.PropertySet;
import com.zenvavio.transformer.dad.TBeanInfo;
import com.zenvavio.transformer.dad.TableEntry;
import com.zenvavio.transformer.dad.TestDefinition;
import com.zenvavio.transformer.dad.smartreferences.DefinitionGroupReference;
import com.zenvavio.transformer.logging.TApplicationLogEntry;
import com.zenvavio.transformer.plugin.DataSourcesFactory;
import com.zenvavio.transformer.plugin.IRootContainerProvider;
import com.zenvavio.transformer.plugin.PluggableConstantProvider;
import com.zenvavio.transformer.plugin.PluggableLookupProvider;
import com.zenvavio.transformer.util.Comparators;
import com.zenvavio.transformer.util.LazyList;
import com.zenvavio.transformer.util.NestedMap;
import com.zenvavio.transformer.util.NestedMapElement;
import com.zenvavio.transformer.util.NestedMapEvent;
import com.zenvavio.transformer.util.NestedMapListener;
import com.zenvavio.transformer.util.NestedMapRecursion;
import com.zenvavio.util.Environment;
import com.zenvavio.util.FileUtils;
import com.zenvavio.util.StringUtils;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Project
{
   /**
    * Logger details for this class.
    */
   private static final Logger    LOGGER = LoggerFactory.getLogger(Project.class);

   /**
    * A single {@link ProjectWriter} used when the metadata file has to be created.
    */
   private static final ProjectWriter WRITER = new ProjectWriter();

   /**
    * Event types for <code>PropertyChangeEvent</code>s published by the <code>Project</code>
    */
   public enum EventType
   {
      BULK_CHANGE_IN_PROGRESS
   };

   @Deprecated
   public static final String COMS = GroupName.COMPONENTS.toString();
   @Deprecated
   public static final String CTYS = GroupName.COMPONENT_TYPES.toString();
   @Deprecated
   public static final String MSGS = GroupName.MESSAGE_DEFINITIONS.toString();
   @Deprecated
   public static final String MAPS = GroupName.MAPPING_DEFINITIONS.toString();
   @Deprecated
   public static final String MSG_GROUPS = GroupName.MESSAGE_DEFINITION_GROUPS.toString();
   @Deprecated
   public static final String MAP_GROUPS = GroupName.MAPPING_DEFINITION_GROUPS.toString();
   @Deprecated
   public static final String RULE_GROUPS = GroupName.RULE_DEFINITION_GROUPS.toString();
   @Deprecated
   public static final String CONDITIONS = GroupName.NAMED_CONDITION_DEFINITIONS.toString();
   @Deprecated
   public static final String ENRICHMENTS = GroupName.ENRICHMENT_DEFINITIONS.toString();
   @Deprecated
   public static final String RULE_SETS = GroupName.RULE_SETS.toString();
   @Deprecated
   public static final String ENRICHMENT_RULE_SETS = GroupName.ENRICHMENT_RULE_SETS.toString();
   @Deprecated
   public static final String VALIDATION_RULE_SETS = GroupName.VALIDATION_RULE_SETS.toString();

   private static final String PROJECTDIR_KEY = "Project Directory";
   public static final String PROJECTFILE_KEY = "Project Properties";
   public static final String METADATA_FILE_KEY = "Metadata";
   public static final String EXTERNAL_DATA_GROUP_KEY = "ExternalDataGroup";
   public static final String TEST_OUTPUT_FILES_KEY = "TestOutputFiles";

   /** The project file extension (with leading dot). */
   public static final String PROJECT_EXTENSION = ".tpj";

   private static final String STDLIB = "stdlib";
   private static final String STDLIB_PROJECT_KEY = "com.zenvavio.transformer.stdlib";
   public static final String STDLIB_PREFIX = StringUtils.replace(STDLIB_PROJECT_KEY, ".", "/");

   private static final String CURRENCYLIB = "currencylib";
   private static final String CURRENCYLIB_PROJECT_KEY = "com.zenvavio.transformer.currencylib";
   public static final String CURRENCYLIB_PREFIX = StringUtils.replace(CURRENCYLIB_PROJECT_KEY, ".", "/");


   public static final String CAMELLIB_PREFIX = "com/ellaria/translator/camellib";
   public static final String CAMELLIB = "camelllib";

   // BASKET_CASE is used to encode file and folder names which have case
   // information. When we attempt to save data to an archive at a case insensitive
   // logical location (such as when a new object with a name which only differs
   // in case from some other existing object, and the library does not have
   // a case sensitive organisation) we encode both names so that they can be kept
   // separate.
   private static final String BASKET_CASE = ".case_";

   /**
    * @deprecated Use constant from GroupName
    */
   @Deprecated
   public static final String SCHEMAS_DIRECTORY = GroupName.SCHEMAS.toString();

   /** A decision maker that will reject both project and library upgrades. */
   public static final UpgradeDecisionMaker REJECT = new RejectionDecisionMaker();

   // Project lifecycle states

   private boolean                     closed        = true;

   // project file cache

   private final ProjectGroup  projectGroup;
   private final Map<NestedMapElement, List<PhysicalContainer>> overrides = new HashMap<>();
   private final RootContainers        rootContainers = new RootContainers();
   private final ProjectEarmarkHandler projectEarmarkHandler;
   private Map<String,IRootContainerOpener> rootContainerOpeners;
   private final IRootContainerOpener mainRootContainerOpener;
   private final AsNeededFilesContainer externalDataFilesContainer = new AsNeededFilesContainer(EXTERNAL_DATA_GROUP_KEY);
   private final AsNeededFilesContainer testOutputDataFilesContainer = new AsNeededFilesContainer(TEST_OUTPUT_FILES_KEY);

   /** The file filter for the files to open */
   private ProjectFileFilter filter;
   private RootDirectory         projectDirectory = null;

   // project properties

   private ProjectPropertiesFile propertiesFile;
   private ConfigFile            projConfig;
   private ProjectProperties     propertiesObject;

   // metadata
   private MetadataFile          metadataFile;
   private ConfigFile            metadataConfig;
   private Metadata              metadataObject;

   // the dataSources associated with this project when it is opened
   private DataSourcesPool          dataSourcesPool;
   private DataSourcesFactory dataSourcesFactory;

   // pluggable components
   private PluggableLookupProvider  pluggableLookups;
   private PluggableConstantProvider  pluggableConstants;

   // action reference information for project.

   private ProjectActionsReferenceMap actionsReferenceMap = null;

   private boolean reResolveOnNewFile = true;
   private boolean maintainReferences = false;
   private boolean requestMaintainReferences = false;
   private List<ProjectListener> listeners;
   private final List<PropertyChangeListener> stateListeners = new ArrayList<>();
   private final Object keepOpenForReferenceView = new Object();

   private final ClassLoader parentClassLoader;
   // classLoader used for TBean execution
   private URLClassLoader urlLoader;
   private TBeanClassLoader tbeanLoader;

   /** Indicates if a bulk change is in progress. */
   private boolean bulkChangeInProgress = false;

   
   private Project(ProjectProperties props, ClassLoader parentClassLoader, IRootContainerOpener mainContainerOpener)
   {
      // Resolve running environment.
      TransformerEnv.initialize();

      closed = true;
      propertiesObject = props;

      projConfig = null;
      propertiesFile = null;

      metadataFile = null;
      metadataConfig = null;
      metadataObject = new Metadata();
      metadataObject.setProject(this);
      
      // A null parent loader falls back to the loader of this class, and a null opener falls back
      // to the .tpj-based opener.
      this.parentClassLoader = parentClassLoader == null ? this.getClass().getClassLoader() : parentClassLoader;

      this.mainRootContainerOpener = mainContainerOpener == null ? new TpjContainersOpener() : mainContainerOpener;


      projectGroup = new ProjectGroup(TraceEnv.get(ConfigFileGroupDefinition.class), this);
      projectEarmarkHandler = new ProjectEarmarkHandler(rootContainers);
   }

   public Project(ProjectProperties props, boolean immediateOpen)
   {
      this(props, null, null);

      // ensure the project reference in the structure is correctly set.
      propertiesObject.setProject(this);

      if (immediateOpen)
      {
         this.open();
      }
   }

   /**
    * Creates and opens a new Project from project properties that have been initialised.
    * @param props the project properties that have been initialised but the Project not yet opened.
    */
   public Project(ProjectProperties props)
   {
      this(props, true);
   }

   /**
    * Creates and opens a <code>Project</code> based on an existing project properties file.
    * @param propertiesFileName  the path of an existing project properties file
    * @throws ConfigFileStructureException if the structure of the project properties file or
    * of the metadata file is invalid.
    */
   public Project(String propertiesFileName)
         throws ConfigFileStructureException
   {
      this(propertiesFileName, true);
   }

   /**
    * Creates a <code>Project</code> based on an existing project properties file. If <code>immediateOpen</code> is true,
    * opens the project.
    * @param propertiesFileName  the path of an existing project properties file
    * @param immediateOpen true if the project is to be opened immediately (normal case), false if open is deferred
    * @throws ConfigFileStructureException if the structure of the project properties file or
    * of the metadata file is invalid.
    */
   public Project(String propertiesFileName, boolean immediateOpen)
         throws ConfigFileStructureException
   {
      // The constructor order matters: the properties file is registered and read before the
      // metadata file, whose path comes from its directory.
      this(null, null, null);

      // put the properties file in container

      propertiesFile = new ProjectPropertiesFile(getFileStatus(propertiesFileName));
      rootContainers.put(propertiesFile);
      projConfig = new ConfigFile(propertiesFile);
      projConfig.setType(ConfigType.getType(ProjectProperties.class));

      // try to open the configfile from which the properties object will be initialised
      // register it as the project config file

      projConfig.openWithoutListening(this);
      projectGroup.put(Project.PROJECTFILE_KEY, projConfig);

      ConfigFileStructureException se = projConfig.getStructureException();
      if (se != null)
      {
         throw se;
      }

      // retrieve the object from the opened properties file

      propertiesObject = (ProjectProperties)projConfig.getObject();

      // Try to open a metadata.tra file if it exists.
      String projectDir = FileUtils.getParentPath(propertiesFileName);
      // concat assumes getParentPath returns the directory with a trailing separator.
      String metadataFileName = projectDir.concat(MetadataFile.METADATA_FILENAME);
      FileStatus metadataFileStatus;
      try
      {
         metadataFileStatus = getFileStatus(metadataFileName);

      }
      catch (InvalidProjectPropertiesFileNameException e)
      {
         // file didn't exist, try creating it. If it exists but is unreadable, this will
         // still fail
         try
         {
            ProjectUtils.createMetadataFile(projectDir, WRITER);
            metadataFileStatus = getFileStatus(metadataFileName);
         }
         catch (ProjectCreationException ignore)
         {
            // report the original exception.
            throw e;
         }
      }
      metadataFile = new MetadataFile(metadataFileStatus);
      rootContainers.put(metadataFile);
      metadataConfig = new ConfigFile(metadataFile);
      metadataConfig.setType(ConfigType.getType(Metadata.class));

      // try to open the configfile from which the metadata object will be initialised
      // register it as the metadata config file

      metadataConfig.openWithoutListening(this);
      projectGroup.put(Project.METADATA_FILE_KEY, metadataConfig);

      se = metadataConfig.getStructureException();
      if (se != null)
      {
         throw se;
      }

      // update any reserved properties in the metadata object from the project properties.
      metadataObject = (Metadata)metadataConfig.getObject();
      // Reserved metadata values are overwritten from the project properties.
      if (metadataObject != null)
      {
         metadataObject.updateReservedPropertyValuesByProjectProperties(propertiesObject);
      }
      
      if (immediateOpen)
      {
         this.open();
      }

   }

   /**
    * Gets the file status of the specified path 
    * @param filePath the path of a file [required]
    * @return the FileStatus of the specified path
    * @throws InvalidProjectPropertiesFileNameException if the path does not exist, is not readable or is a directory
    */
   private static FileStatus getFileStatus(String filePath) throws InvalidProjectPropertiesFileNameException
   {
       // A null status, meaning unreadable or missing, and a directory are both rejected with the
       // same exception type.
       FileStatus fileStatus = Optional.ofNullable(TransformerEnv.getFileStatus(filePath))
               .orElseThrow(() -> new InvalidProjectPropertiesFileNameException(MessageFormat.format("Project properties file ''{0}'' cannot be read.", filePath)));
       if (fileStatus.isDirectory())
       {
           throw new InvalidProjectPropertiesFileNameException(MessageFormat.format("''{0}'' is a directory name, not a file name.", filePath));
       }
       return fileStatus;
   }
   
   /**
    * The Project constructor for a project inside a library.
    * @param projectKey project key for this project
    * @param mainContainerId main container id
    * @param rootContainerProvider root container provider that would provide all the root
    * containers.
    * @param parentClassLoader classLoader that would act as a parent to the classLoader
    * for this project.
    */
   public Project(String projectKey, String mainContainerId, IRootContainerProvider rootContainerProvider, ClassLoader parentClassLoader)
   {
      this(new ProjectProperties(), parentClassLoader, rootContainerProvider.getRootContainerOpener("Main", mainContainerId, null));
      propertiesObject.setProjectKey(projectKey, null);
      propertiesObject.setProject(this);
   }
   
   /**
    * Returns this <code>Project</code>'s top-level <code>ConfigFileGroup</code>.
    * @return The top-level group of the <code>Project</code>'s <code>ConfigFileGroup</code>s
    */
   public ProjectGroup getProjectGroup()
   {
      return projectGroup;
   }

   /**
    * Returns this <code>Project</code>'s project properties file container.
    * @return The project properties file container, or null if there is none.
    */
   public PhysicalFile getPropertiesFileContainer()
   {
      return propertiesFile;
   }

   /**
    * Returns this <code>Project</code>'s project properties {@link ConfigFile}.
    * @return The project properties <code>ConfigFile</code> of this <code>Project</code>.
    */
   public ConfigFile getProjectFile()
   {
      return (ConfigFile)getProjectGroup().get(PROJECTFILE_KEY);
   }

   /**
    * Returns this <code>Project</code>'s {@link MetadataFile}.
    * @return The <code>Metadata file</code> of this <code>Project</code>.
    */
   public PhysicalFile getMetadataFileContainer()
   {
      return metadataFile;
   }

   /**
    * Returns this <code>Project</code>'s the {@link ConfigFile} for its
    * metadata.tra.
    * @return The <code>ConfigFile</code> that contains the metadata object.
    */
   public ConfigFile getMetadataFile()
   {
      return (ConfigFile)getProjectGroup().get(METADATA_FILE_KEY);
   }

   /**
    * Returns this <code>Project</code>'s metadata object.
    * @return The <code>Metadata</code> of the <code>Project</code>.
    */
   public Metadata getMetadata()
   {
      return metadataObject;
   }

   /**
    * Gets the root containers for this <code>Project</code>.
    * 
    * <p>
    * The map includes &ltBranch ID> -> &ltRoot Container> mappings for:
    * <ul>
    *   <li>The built-in <code>Project</code> directory ("Project Directory" -> &ltRoot Directory>)
    *   <li>All libraries (i.e. MultiFileContainers e.g. "stdlib" -> &ltArchive>)
    * </ul>
    * 
    * @return A collection of the root containers corresponding to the built-in Project Directory and libraries.
    */
   public NestedMap getFileContainers()
   {
      return rootContainers;
   }

   public List<RootContainerDefinitionOpener> getRootContainerOpeners() 
   {
      List<RootContainerDefinitionOpener> l = new ArrayList<>();
      for (IRootContainerOpener irco : rootContainerOpeners.values())
      {
         if (irco instanceof RootContainerDefinitionOpener)
         {
            l.add((RootContainerDefinitionOpener)irco);
         }
      }
      return l;
   }
   
   public IRootContainerOpener getRootContainerOpener(String rootContainerName) 
   {
      return rootContainerOpeners.get(rootContainerName);
   }
   
   public String getReleaseStatusLibraryError() 
   {
      for (Map.Entry<String, IRootContainerOpener> entry : rootContainerOpeners.entrySet())
      {
         RootContainerKeyAndVersionDetails versionDetails = 
                 RootContainerKeyAndVersionDetails.fromRootContainerOpener(entry.getValue(), entry.getKey());
         
         versionDetails.checkTopLevel(ProjectReleaseStatus.RELEASED, null);
         
         if (versionDetails.error != null)
         {
            return versionDetails.getErrorMessage();
         }
      }
      return null;
   }
   public Directory getProjectDirectory()
   {
      return projectDirectory;
   }

   /**
    * Gets the <code>ProjectProperties</code> object for
    * this project.
    * @return the project properties for this project
    */
   public ProjectProperties getProperties()
   {
      return propertiesObject;
   }

   /**
    * @return the build directory for the project or null if a build directory is not specified
    * in the project properties
    *
    */
   public String getBuildDirectory()
   {
      Property p = propertiesObject.getProjectProperty("buildDirectory");
      return p == null ? null : ((DiskFileLocator)p.getValue()).getAbsolutePath();
   }

   /**
    * Gets the data sources property.
    * @return the data sources property.
    */
   public Property getDataSourcesProperty()
   {
      PropertySet ps = getProperties().dgetPropertySet();
      int idx = ps.indexForName("dataSourcesFile");
      return ps.getEffectiveProperty(idx);
   }
   
   /**
    * @return the data sources file for the project
    */
   public String getDataSourcesFileName()
   {
      Property p = this.getDataSourcesProperty();
      return ((DiskFileLocator)p.getValue()).getAbsolutePath();
   }

   /**
    * Sets the DataSourcesFactory for this Project. This method shall only be 
    * used on unopened projects.
    * 
    * @param factory The DataSourcesFactory to associate with this project.
    */
   public synchronized void setDataSources(DataSourcesFactory factory)
   {
      if (!closed)
      {
         throw new IllegalStateException("Cannot setDataSources when Project is open");
      }
      dataSourcesFactory = factory;
   }   

   /**
    * Sets the DataSources for this Project. This method shall only be used on 
    * unopened projects.
    * 
    * @param dataSources The DataSources to associate with this project.
    */
   public synchronized void setDataSources(DataSources dataSources)
   {
      if (closed)
      {
         if (dataSources == null)
         {
            dataSourcesPool = null;
         }
         else
         {
            dataSourcesPool = new DataSourcesPool(dataSources);
         }
      }
      else
      {
         throw new IllegalStateException("Cannot setDataSources when Project is open");
      }
   }

   public synchronized DataSourcesPool getDataSourcesPool()
   {
      return this.dataSourcesPool;
   }

   /**
    * Set the PluggableLookupProvider and should be only used on unopened projects
    * @param lookups  the Pluggable lookup provider.
    */
   public void setPluggableLookupProvider(PluggableLookupProvider lookups)
   {
      this.pluggableLookups = lookups;
   }

   /**
    * @return the pluggable lookup provider.
    */
   public PluggableLookupProvider getPluggableLookupProvider()
   {
      return pluggableLookups;
   }


   /**
    * Sets the PluggableConstantProvider and should be only used on unopened projects
    * @param v  the Pluggable constants provider.
    */
   public void setPluggableConstantProvider(PluggableConstantProvider v)
   {
      this.pluggableConstants = v;
   }

   /**
    * @return the pluggable constant provider.
    */
   public PluggableConstantProvider getPluggableConstantProvider()
   {
      return this.pluggableConstants;
   }
   
   /**
    * Gets the parent classLoader used by this project.
    * @return ClassLoader
    */
   public ClassLoader getParentClassLoader()
   {
      return parentClassLoader;
   }

   /**
    * Get's the URLClassLoader for this Project.
    * @return URLClassLoader
    */
   URLClassLoader getURLClassLoader()
   {
      return urlLoader;
   }
   /**
    * Returns the actions reference map, building it if it does not already exist.
    * @return the action reference map
    */
   public synchronized ProjectActionsReferenceMap getActionsReferenceMap()
   {
      if (actionsReferenceMap == null)
      {
         actionsReferenceMap = new ProjectActionsReferenceMap(this);
      }
      return actionsReferenceMap;
   }

   /**
    * @return true if project is has a project directory and the upgrade behaviour is not temp
    */
   public boolean isEditable()
   {
      return getProjectDirectory() != null && propertiesFile.getUpgradeBehaviour() != UpgradeAction.TEMPORARY_UPGRADE;
   }

   /**
    * Determines if the project's .tpj file is read-only.
    * @return true if and only if the project has a .tpj file and that file is read-only
    */
   public boolean isReadOnly()
   {
      ConfigFile cf = propertiesObject.getConfigFile();
      return cf != null && cf.isReadOnly();
   }

   /**
    * Returns the message definition group of the built-in schema of schemas.
    *
    * @return the message definition group of the built-in schema of schemas
    * or <dfn>null</dfn> if not found.
    */
   public MessageDefinitionGroup getSchemaForSchemasMDG()
   {
      ConfigFileGroup cfg = DefinitionGroupReference.configFileGroupForName(getProjectGroup(), "W3C_SchemaForSchemas");
      if (cfg == null)
      {
         return null;
      }
      else
      {
         return (MessageDefinitionGroup)cfg.getPropertiesFile().getObject();
      }
   }

   /**
    * Returns the message definition group for the inbuilt Xml message definition group.
    *
    * @return the message definition group for the inbuilt Xml message definition group
    * or <dfn>null</dfn> if not found.
    */
   public MessageDefinitionGroup getInbuiltXmlMDG()
   {
      ConfigFileGroup cfg = DefinitionGroupReference.configFileGroupForName(getProjectGroup(), "InbuiltXml");
      if (cfg == null)
      {
         return null;
      }
      else
      {
         return (MessageDefinitionGroup)cfg.getPropertiesFile().getObject();
      }
   }

   /**
    * Returns the message definition group for the inbuilt Json message definition group.
    *
    * @return the message definition group for the inbuilt Json message definition group
    * or <dfn>null</dfn> if not found.
    */
   public MessageDefinitionGroup getInbuiltJsonMDG()
   {
      ConfigFileGroup cfg = DefinitionGroupReference.configFileGroupForName(getProjectGroup(), "InbuiltJson");
      if (cfg == null)
      {
         return null;
      }
      else
      {
         return (MessageDefinitionGroup)cfg.getPropertiesFile().getObject();
      }
   }

   /**
    * Returns the absolute path of the schemas directory for the root containing this properties file. This directory
    * may or may not exist. The path is formed by applying an operating system-specific name separator
    * character to the path of the files directory.
    *
    * @return the path of the file's schemas directory
    */
   public String getSchemasDirectory()
   {
      String projectDir = getProjectDirectory().getFileName();
      File f = new File(projectDir, GroupName.SCHEMAS.toString());
      return f.getAbsolutePath();
   }

   /**
    * Returns the schema location for the MDG
    *
    * @param mdgName the name of the MDG
    * @return the schema location, if one is present
    */
   public String getSchemaLocation(String mdgName)
   {
      return getSchemaLocation(mdgName, true);
   }

   public String getSchemaLocation(String mdgName, boolean convertRelativePath)
   {
      String location = propertiesObject.getSchemaLocation(mdgName);
      if (location == null)
      {
         return null;
      }
      // remove any file scheme prefix, or invalid chars
      try
      {
         // A file URI becomes its raw path. Any other scheme is returned unchanged, and a string
         // that is not a URI is treated as a path.
         URI uri = new URI(location);
         if (uri.getScheme() != null && !"file".equals(uri.getScheme()))
         {
            // Not a file: return it unchanged
            return location;
         }
         // For a file, use the raw path of the URI.
         location = uri.getRawPath();
         // For Windows, a Path starting with a '/' is invalid. Best guess is to remove that part.
         if (location.startsWith("/") && Environment.isWindowsEnvironment())
         {
            location = location.substring(1);
         }
         if (uri.isAbsolute())
         {
            return location;
         }
      }
      catch (Exception e)
      {
         //Not a URI: try making it a file
      }

      // Relative locations are resolved against the schemas folder. The URI raw path, when it
      // parses, replaces that absolute path.
      if (convertRelativePath && !FileUtils.isAbsoluteSystemPath(location))
      {
         File schemaFile = new File(getSchemasDirectory(), location);
         String sf = schemaFile.getAbsolutePath();
         try
         {
            URI uri = new URI(location);
            // For a file, use the raw path of the URI.
            sf = uri.getRawPath();
            // For Windows, a Path starting with a '/' is invalid. Best guess is to remove that part.
            if (location.startsWith("/") && Environment.isWindowsEnvironment())
            {
               sf = sf.substring(1);
            }
         }
         catch (Exception e)
         {
            // If we can't make a URI, use the path resolved against the schemas directory
         }
         return sf;
      }
      
      // Not changed
      return location;
   }

   /**
    * Sets the location of the schema for the MDG in the project properties, saving the .tpj file if there is one.
    *
    * @param mdgName the name of the MDG
    * @param schemaLocation the schema location to be set
    * @param updater used to update only the ConfigFiles which have actually changed
    */
   public void setSchemaLocation(String mdgName, String schemaLocation, ConfigUpdater updater)
   {
      ConfigFile cf = propertiesObject.getConfigFile();
      // When there is a .tpj file it is opened for write and saved, which needs the updater's
      // writer.
      if (cf != null && updater == null)
      {
         throw new IllegalArgumentException("updater must not be null when the project has a .tpj file");
      }
      ConfigFileWriter writer = updater == null ? null : updater.getWriter();
      if (cf != null)
      {
         cf.openWithoutListening(writer);
         cf.openForWrite(writer);
      }

      propertiesObject.setSchemaLocation(mdgName, schemaLocation, updater);

      if (cf != null)
      {
         cf.save();
         cf.closeWithoutListening(writer);
      }

   }

   /**
    * Removes the location of the schema for the MDG from the project properties, saving the .tpj file if there is one.
    *
    * @param mdgName the name of the MDG
    * @param updater used to update only the ConfigFiles which have actually changed
    */
   public void removeSchemaLocation(String mdgName, ConfigUpdater updater)
   {
      ConfigFile cf = propertiesObject.getConfigFile();
      ConfigFileWriter writer = updater.getWriter();
      if (cf != null)
      {
         cf.openWithoutListening(writer);
         cf.openForWrite(writer);
      }

      propertiesObject.removeSchemaLocation(mdgName, updater);

      if (cf != null)
      {
         cf.save();
         cf.closeWithoutListening(writer);
      }
   }

   /**
    * Turns on (or off) the where-used reference map.
    * @param turnOn reference maintenance state required
    * @param action an optional action to report progress to
    */
   public void setMaintainReferences(boolean turnOn, IActionRequest action)
   {
      // maintainReferences records the latest request, while requestMaintainReferences records the
      // state that was actually applied. When they agree there is nothing to do, so repeated calls
      // cost nothing.
      maintainReferences = turnOn;
      if (turnOn == requestMaintainReferences)
      {
         // no change in actual state
         return;
      }

      // The recursion reads getMaintainReferences, so the flag must already be set before this
      // call.
      changeWhereUsedReferenceMaintenance(action);

      if (turnOn)
      {
         // rebuild the map
         getActionsReferenceMap().rebuildMap();
      }
      else
      {
         // drop the map.
         getActionsReferenceMap().clear();
      }

      requestMaintainReferences = turnOn;
   }

   /**
    * Opens or closes the ConfigFiles that relate to ConfigObjects according to the
    * current reference maintenance setting.
    */
   private void changeWhereUsedReferenceMaintenance(IActionRequest act)
   {
      projectGroup.recurse(new OpenOrCloseForReferenceView(act));
   }


   /**
    * return true if action association is enabled.
    * @return true if action association is enabled;
    * false otherwise
    */
   public boolean getMaintainReferences()
   {
      return maintainReferences;
   }

   /**
    * Opens this project and all associated libraries.
    * Note that a Project can only be opened once.
    */
   public final void open()
   {
      open(null, REJECT, true, false);
   }

   /**
    * Opens this project and all associated libraries.
    * Note that a Project can only be opened once.
    * @param action An optional action to report progress to
    * @param udm The UpgradeDecisionMaker to use if there are any resources which
    * were saved by older versions of Transformer
    * @param throwErrorForMissingContainers Whether to throw an exception if a library
    * is missing or unusable.
    * @param forUpgrade true if the Project is only opened in order to be upgraded; the design
    * time objects are then not built.
    * @throws LibraryException {@link MissingContainerException} or other exceptions
    * when the UpgradeHandler blocks the upgrade.
    * @throws IllegalStateException if the Project is already open
    */
   public final synchronized void open(IActionRequest action, UpgradeDecisionMaker udm,
         boolean throwErrorForMissingContainers, boolean forUpgrade)
   {
      // open is one-shot. Calling it again without close throws, and setDataSources is refused
      // from here on.
      if (!closed)
      {
         throw new IllegalStateException("Project already open");
      }

      // make sure a licence control is registered
      TraceEnv.putIfNotSet(IRuntimeLicenceControl.class, new RuntimeLicenceControl());

      // populate the project group

      projectGroup.autoPopulate();
      propertiesObject.setProject(this);
      tbeanLoader = new TBeanClassLoader(this);

      setupUrlClassLoader();

      // create the file filter from the preferences

      TracePreferences prefs = TraceEnv.get(TracePreferences.class);
      String filterList = prefs == null ? TransformerEnv.getDefaultFileFilter() : prefs.getStringPref("file_filter", TransformerEnv.getDefaultFileFilter());
      filter = new ProjectFileFilter(filterList);

      // check whether the project was created by an older version of transformer.

      if (projConfig != null)
      {
         Prolog projectProlog = projConfig.getProlog();
         VersionNumber propsVersion = projectProlog.getTransformerVersionNumber();
         if (RuntimeBuildInfo.upgradeRequired(propsVersion))
         {
            // the decision maker may throw an exception to block the upgrade
            UpgradeAction upgradeBehaviour = udm.shouldUpgradeProject(propertiesFile,
               "Properties file " + propertiesFile.getFileName());
            propertiesFile.setUpgradeBehaviour(upgradeBehaviour);
         }
      }
      // Instantiate the references in the properties file.
      // This step instantiates references only so that we have the references
      // for the project root and all libraries before opening any of the libraries.

      propertiesObject.instantiateAllReferences();
      metadataObject.instantiateAllReferences();

      rootContainerOpeners = new LinkedHashMap<>();

      List<IRootContainerOpener> ircos = new ArrayList<>();

      ircos.add(mainRootContainerOpener);
      
      mainRootContainerOpener.open();
      mainRootContainerOpener.addTransitiveDependencies(ircos);
      Map<String, RootContainerKeyAndVersionDetails> resolvedProjectKeys = new LinkedHashMap<>();
      
      ProjectReleaseStatus mainReleaseStatus = 
              ProjectReleaseStatus.getStatusForString(mainRootContainerOpener.getProjectStatus());

      // The list grows while it is being walked. Transitive dependencies were added before the
      // loop, and built-in libraries are added at the last index, so the size is read again on
      // each pass. Index 0 is always the main container.
      for (int i = 0; i < ircos.size(); i++)
      {
         IRootContainerOpener irco = ircos.get(i);
         irco.open();

         // as long as we have the container: open it, find its contents and verify the version requirements
         MultiFileContainer mfc = irco.getContainer();
         if (mfc != null)
         {
            RootContainer mfcAsRoot = (RootContainer)mfc;
            String libName = mfc.getName();
            String legend = getTitle(libName);
            if (action != null)
            {
               action.updateMessage("Opening " + legend);
            }

            // Insertion order into rootContainers decides precedence: earlier means higher. The
            // main container is therefore put first, followed by dependencies in discovery order.
            rootContainerOpeners.put(libName, irco);
            rootContainers.put(mfc);
            projectEarmarkHandler.registerLibrary(mfc.getRelativeName());

            if (irco instanceof RootContainerDefinitionOpener && irco.getRootContainerDefinition() != null)
            {
               DiskFileLocator dfl = irco.getRootContainerDefinition().getLocalConfigServerDefinition();
               if (dfl != null && !dfl.isValid())
               {
                  mfcAsRoot.setUnusable(dfl.getValidationMessage());
               }
            }

            // The version check runs only while the container is still usable, so an earlier, more
            // specific unusable reason is not overwritten.
            if (mfcAsRoot.isUsable() && mfc instanceof Archive && !checkLibraryVersion((Archive)mfc))
            {
               mfcAsRoot.setUnusable("This library is incompatible with this version of Translator");
            }

            // verify the dependency version requirements before opening the library

            if (mfcAsRoot.isUsable())
            {
               RootContainerKeyAndVersionDetails versionDetails = 
                       RootContainerKeyAndVersionDetails
                               .fromRootContainerOpener(irco, libName);
               
               // Version details resolved so far are shared across libraries, so later libraries
               // are checked against keys already resolved.
               versionDetails.checkTopLevel(mainReleaseStatus, resolvedProjectKeys);
               String versionError = versionDetails.getErrorMessage();
               if (versionError != null)
               {
                  mfcAsRoot.setUnusable(versionError);
               }
            }
            
            if (mfcAsRoot.isUsable())
            {
               openLibrary(action, mfc, udm);
            }

            // The container can still become unusable inside openLibrary on an IO error, so this
            // is tested again after opening.
            if (!mfcAsRoot.isUsable())
            {
               if (throwErrorForMissingContainers)
               {
                  throw new MissingContainerException(legend + " (" + mfc.getFileName() + ") is missing or unusable: "
                     + mfcAsRoot.getUnusableErrorMessage());
               }
               // A missing root directory is reported as an error, while a missing library is only
               // a warning.
               if (i == 0)
               {
                  TransformerEnv.printError(legend + " is missing or unusable.");
               }
               else
               {
                  TransformerEnv.printWarning(legend + " is missing or unusable.\n" + mfcAsRoot.getUnusableErrorMessage());
               }
            }
            else if (mfcAsRoot.getWarningMessage() != null)
            {
               TransformerEnv.printWarning(legend + " contains warnings.\n" + mfcAsRoot.getWarningMessage());
            }
         }
         // after the last opener, add the built-in libraries if they have not been loaded yet
         if (i == ircos.size() -1)
         {
            // A library that is already loaded under the same name is not added again. This lets a
            // project or library supply its own copy in place of the classpath one.
            if (rootContainers.get(STDLIB) == null)
            {
               ircos.add(new ClasspathArchiveOpener(STDLIB, STDLIB_PREFIX));
            }
            else if (rootContainers.get(CURRENCYLIB) == null)
            {
               ircos.add(new ClasspathArchiveOpener(CURRENCYLIB, CURRENCYLIB_PREFIX));
            }
         }
      }

      NestedMapElement rc = rootContainers.get(PROJECTDIR_KEY);
      if (rc instanceof RootDirectory && ((RootDirectory)rc).isUsable())
      {
         projectDirectory = ((RootDirectory)rc);
      }
      // make sure that we have containers for external data and test outputs.
      rootContainers.put(externalDataFilesContainer);
      ConfigFileGroup edfCfg = (ConfigFileGroup)projectGroup.get(GroupName.EXTERNAL_DATA_FILES);
      edfCfg.setContainer(externalDataFilesContainer);
      externalDataFilesContainer.setConfigFileGroup(edfCfg);
      rootContainers.put(testOutputDataFilesContainer);
      ConfigFileGroup toutCfg = (ConfigFileGroup)projectGroup.get(GroupName.TEST_OUTPUT);
      toutCfg.setContainer(testOutputDataFilesContainer);
      testOutputDataFilesContainer.setConfigFileGroup(toutCfg);

      if (action != null)
      {
         // check for cancellation
         action.checkForCancellation();

         // report progress: starting organising folders
         action.updateMessage("Organising folders");
      }

      // A pool supplied before open is kept. Otherwise the explicitly set factory is used, falling
      // back to the environment's factory, which must then be registered.
      if (dataSourcesPool == null)
      {
         DataSourcesFactory factory = this.dataSourcesFactory == null ? TraceEnv.get(DataSourcesFactory.class) : this.dataSourcesFactory;
         this.setDataSources(factory.getDataSources(this));
      }

      // The project is marked open before pruning and building, because the later steps and
      // callers may look at isClosed.
      closed = false;

      // Remove empty and new unsaved directories after Libraries have been made, NOT before.
      getProjectGroup().prune();

      if (action != null)
      {
         // check for cancellation
         action.checkForCancellation();

         // report progress: starting building project
         action.updateMessage("Building project");
      }

      if (!forUpgrade)
      {
         buildDesignTime();
      }

      if (action != null)
      {
         // check for cancellation
         action.checkForCancellation();
      }

      // Library marks are set after design time is built, so every library and override file
      // already sits in the group tree.
      markLibraryConfigFileGroups();

      preLoadStdLib();
      
   }

   private void preLoadStdLib()
   {
      ConfigFileGroup deciders = (ConfigFileGroup)projectGroup.getBranch(GroupName.GLOBAL.toString())
                                                              .getBranch(GroupName.FUNCTIONS)
                                                              .get(GroupName.DECIDERS);
      for (String name : deciders.getNames())
      {
         ConfigFile cf = (ConfigFile)deciders.get(name);
         cf.openWithoutListening(null);
         ConfigObject co = Objects.requireNonNull(cf.getObject());
         co.instantiateAllReferences();
      }
   }
   /**
    * Sets up a URLClassLoader with the project properties 'externalLibraries' external libraries as well as the
    * 'libraries' foreign jars and Java classes. The classloader is used by classes under {@link TBeanInfo}.
    */
   private void setupUrlClassLoader()
   {
      Set<URI> uris = new HashSet<>();

      //get "externalLibraries" external libraries
      Property externalLibs = propertiesObject.getProjectProperty("externalLibraries");
      if (externalLibs != null)
      {
         LookupTable libraries = (LookupTable)externalLibs.getValue();
         for (int i = 0; i < libraries.getTableEntryCount(); i++)
         {
            addToClassLoader(libraries.getTableEntry(i), uris);
         }
      }

      //get "libraries" entries
      Property libs = propertiesObject.getProjectProperty("libraries");
      if (libs != null)
      {
         LookupTable libraries = (LookupTable)libs.getValue();
         for (int i = 0; i < libraries.getTableEntryCount(); i++)
         {
            addToClassLoader(libraries.getTableEntry(i), uris);
         }
      }

      // URIs are collected into a set, so a jar reached through several dependencies is added
      // once. A URI that fails to convert gives a null entry.
      urlLoader = new URLClassLoader(uris.stream().map(uri->{try {return uri.toURL();} catch(MalformedURLException e){return null;}})
                                          .toArray(URL[]::new), parentClassLoader);
   }

   /**
    * Adds a table entry to the URLClassLoader URIs.
    * <p>A disk file locator is added with its transitive dependencies; for a root container
    * definition only the transitive dependencies of its local config server definition are added.</p>

    * @param entry This is a table entry whose out value is a DiskFileLocator or a RootContainerDefinition
    * @param uris The set of URIs to populate.
    */
   private void addToClassLoader(final TableEntry entry, Set<URI> uris)
   {
      Object value = entry.getOut();
      if (value instanceof DiskFileLocator)
      {
         addDiskFileLocatorToClassLoader(entry.getIn(), (DiskFileLocator)value, uris);
      }
      else if (value instanceof RootContainerDefinition)
      {
         addTransitiveDependenciesToClassLoader(((RootContainerDefinition) value).getLocalConfigServerDefinition(), uris);
      }
   }

   private void addDiskFileLocatorToClassLoader(Object name, DiskFileLocator dfl, Set<URI> uris)
   {
      dfl.setProject(this);
      if (dfl.isValid())
      {
         String libPath = dfl.getAbsolutePath();
         if (libPath != null)
         {
            File f = new File(libPath);
            try
            {
               // This call only checks that the URI converts to a URL, and the URI is added only
               // if it does.
               f.toURI().toURL();
               uris.add(f.toURI());
            }
            catch (MalformedURLException e)
            {
               TransformerEnv.displayException("MalformedURL in external library " + libPath, e, true);
            }
            addTransitiveDependenciesToClassLoader(dfl, uris);
         }
         else
         {
            TransformerEnv.printWarning("Could not load external library: " + name);
         }
      }
      else
      {
         TransformerEnv.printWarning("Could not load external library. " + dfl.getValidationMessage() + " : " + name);
      }
   }

   /**
    * Puts the transitive dependencies of a disk file locator on the URLClassLoader classpath
    * @param dfl the disk file locator.
    * @param uris The set of URIs to populate.
    */
   private void addTransitiveDependenciesToClassLoader(final DiskFileLocator dfl, Set<URI> uris)
   {
      if (dfl != null)
      {
         List<RootContainerDefinitionOpener> dependencies = Optional.ofNullable(dfl.getTransitiveDependencies())
                                                                    .orElse(Collections.emptyList());
         dependencies.stream().forEach(dep -> addTransitiveDependencyToClassLoader(dep, uris));
      }
   }

   /**
    * Adds a transitive dependency from a maven file locator.
    * @param rcd the opener for the transitive dependency.
    * @param uris The set of URIs to populate.
    */
   private void addTransitiveDependencyToClassLoader(final RootContainerDefinitionOpener rcd, Set<URI> uris)
   {
      DiskFileLocator dfl = rcd.getRootContainerDefinition().getLocalConfigServerDefinition();
      if (dfl != null)
      {         
         // Translator libraries are opened as root containers, not put on the class path, but
         // their own dependencies are still followed.
         if (!ProjectUtils.isTranslatorLib(rcd))
         {
            addDiskFileLocatorToClassLoader(dfl.getPathValue(), dfl, uris);
         }
         addTransitiveDependenciesToClassLoader(dfl, uris);
      }
   }

   /**
    * Returns the title to use for the container in messages.
    * 
    * @param libName The name of the container - can be "Project Directory" for the built-in root directory
    * @return The name to use for the container: "Project Directory" -> "Root Directory", "&lt;Archive name>" => "Library '&lt;Archive name>'"
    */
   private String getTitle(String libName)
   {
      return PROJECTDIR_KEY.equals(libName) ? "Root Directory" : "Library '" + libName + "'";
   }
   
   /**
    * @return the project earmark handler
    */
   public ProjectEarmarkHandler getProjectEarmarkHandler()
   {
      return projectEarmarkHandler;
   }

   private DiskFileLocator buildDiskFileLocator()
   {
      Property p = propertiesObject.getProjectProperty("buildDirectory");
      if (p != null)
      {
         DiskFileLocator diskFileLocator = (DiskFileLocator)p.getValue();
         return diskFileLocator;
      }
      return null;
   }

   private void openLibrary(IActionRequest action, MultiFileContainer libC,
                            UpgradeDecisionMaker udm) throws LibraryException
   {
      if (action != null)
      {
         action.checkForCancellation();
      }

      try
      {
         libC.findContents(filter);
         if (libC instanceof Archive)
         {
            Archive libCArchive = (Archive)libC;
            libCArchive.initializeEarmarkingInformationLoading();
         }
      }
      catch (ConfigFileIOException e)
      {
         TApplicationLogEntry ale = new TApplicationLogEntry(
            "The library {} used in this project is corrupt." +
               " Please correct errors before continuing to use this project.\n" +
               "Error is '{}'",
            libC.getName(),
            e.getMessage());

         TransformerEnv.logError(ale);

         RootContainer libAsRoot = (RootContainer)libC;
         libAsRoot.setUnusable("IO error reading library: " + e.getMessage());
         return;
      }
      if (projectGroup.getContainer() == null)
      {
         projectGroup.setContainer(libC);
      }
      libC.setConfigFileGroup(projectGroup);
      libC.makeContents();
      RootContainer libCAsRoot = (RootContainer)libC;
      // if version mismatch, ask the decision maker about the upgrade
      VersionNumber projVersion = libCAsRoot.getTransformerVersionNumber();
      boolean requiredUpgrade = RuntimeBuildInfo.upgradeRequired(projVersion);
      if (requiredUpgrade)
      {
         UpgradeAction upgradeBehaviour = udm
            .shouldUpgradeLibrary(libCAsRoot, libC.getName());
         libCAsRoot.setUpgradeBehaviour(upgradeBehaviour);
      }
   }
   
   private boolean checkLibraryVersion(Archive arc)
   {
      
      LibraryProlog prolog = arc.getProlog();
      // the archive may have no prolog
      if (prolog != null)
      {
         String vrn = prolog.getLibraryVersion();
         String libName = prolog.getLibraryName();
         VersionNumber minTrans = prolog.getMinTransVersion();
         if (minTrans != null)
         {
            RuntimeBuildInfo info = RuntimeBuildInfo.getInstance();
            VersionNumber currentVersion = info.getTransformerVersionNumber();
            // strictCompare returns less than 0 when the running version is below the library's
            // minimum, and the library is then refused.
            if (currentVersion.strictCompare(minTrans) < 0)
            {
               TransformerEnv
                     .printWarning(
                           "Library " + libName + " requires a later version of Translator " + minTrans + " than the current version " + currentVersion);
               return false;
            }    
         }
         if (StringUtils.isNotBlank(vrn))
         {
            try 
            {
               VersionNumber vn = new VersionNumber(vrn);
               LibraryVersions vers = LibraryVersions.getVersions();
               if (!vers.hasLibraryInformation(libName))
               {
                  // no minimum version is known for this library
                  return true;
               }
               else 
               {
                  VersionNumber minLib = vers.getMinimumLibraryVersion(libName);
                  // A library with no known minimum, or a version at or above it by minor compare,
                  // is accepted.
                  if (minLib == null || vn.minorCompare(minLib) >= 0)
                  {
                     // compliant with current expectation of library version
                     return true;
                  }
                  else 
                  {
                     TransformerEnv.printWarning("Library " + libName + " (Version = " + vn + ") has a earlier version than the minimum allowed = " + minLib + ". The library will not be included in the project.");
                     return false;
                  }
               }
            }
            catch (VersionNumber.ParseException e)
               
            {
               TransformerEnv.displayException("Exception checking version of " + arc.getFileName(), e, false);
               return false;               
            }
          
         }
      }
      return true;
   }
   
   /**
    * Closes the project if it is still open.
    */
   @Override
   protected void finalize() throws Throwable
   {
      if (!isClosed())
      {
         close();
      }

      super.finalize();
   }

   /**
    * Closes this project, finishing all its ConfigFiles and containers.
    * @throws IllegalStateException if the project is already closed
    */
   public synchronized void close()
   {
      if (closed)
      {
         throw new IllegalStateException("Project already closed");
      }

      if (actionsReferenceMap != null)
      {
         actionsReferenceMap.finished();
         actionsReferenceMap = null;
      }
      if (listeners != null)
      {
         listeners.clear();
      }

      if (dataSourcesPool != null)
      {
         dataSourcesPool.closeDataSourcesPool();
      }

      projectGroup.recurse(new FinishConfigFilesRecursion());
      if (urlLoader != null)
      {
         closeUrlLoader();
      }
      // close the propertiesFile ConfigFile
      if (projConfig != null)
      {
         projConfig.closeWithoutListening(this);
      }
      // Notify containers that the project has finished
      rootContainers.recurse(new FinishContainersRecursion());
      closed = true;
   }

   /**
    * True when project is closed.
    * @return true if this Project is closed
    * false otherwise
    */
   public synchronized boolean isClosed()
   {
      return closed;
   }

   /**
    * Refreshes all the data files in the project. Can be a slow operation, as all data files
    * must be reparsed.
    */
   public synchronized void updateDataFiles()
   {
      projectGroup.recurse(new UpdateDataFilesRecursion());
   }

   /**
    * Loads a Java class by name
    * @param className a class name; should include the package name,
    * if any (e.g., "com.acme.Foo$Bar")
    * @return the loaded class
    */
   public synchronized Class loadClass(String className)
         throws ClassNotFoundException, ForeseenLinkageException
   {
      try
      {
         return tbeanLoader.loadClass(className);
      }
      catch (LinkageError e)
      {
         throw new ForeseenLinkageException(e);
      }
   }

   /**
    * Refresh all the files in this project from the disk. Can be a slow operation, as all
    * files have to be recreated.
    * @throws ConfigFileIOException if a file could not be read or is not a valid file
    */
   public synchronized void refreshFiles()
         throws ConfigFileIOException
   {
      beginBulkChange();
      try
      {
      int rootContainerCount = rootContainers.size();
      for (int i = 0; i < rootContainerCount; i++)
      {
         Object o = rootContainers.get(i);
         // The properties and metadata files are not refreshed here. They are not
         // MultiFileContainers and would fail the cast below.
         if (o == propertiesFile || o == metadataFile)
         {
            continue;
         }
         if (o == externalDataFilesContainer || o == testOutputDataFilesContainer)
         {
               NestedMap nestedMap = (NestedMap)o;
               // Iteration runs from the end because refreshContent may remove the entry and
               // shrink the map.
               int size = nestedMap.size() -1;
               // We iterate in reverse order, because, in some cases the nestedMap will remove
               // and recurse which changes the size of the map.
               for (int j = size; j >= 0; j--)
               {
                  PhysicalFile existing = (PhysicalFile)nestedMap.get(j);
                  FileStatus f = TransformerEnv.getFileStatus(existing.getRelativeName());
                  existing.refreshContent(f);
               }
               continue;
         }
         refreshOneContainer((MultiFileContainer)rootContainers.get(i));
      }

      markLibraryConfigFileGroups();
      }
      finally
      {
         endBulkChange();
      }
      // When we reload, drop all DTs so that we don't keep references
      TBeanInfo.dropInstances(this);
      tbeanLoader = new TBeanClassLoader(this);
   }

   /**
    * Refresh the files for a single multi file container.
    * @param container The existing MultiFileContainer which will be replaced by reading
    * the contents of the file.
    * @throws ConfigFileIOException if a file could not be read or is not a valid file
    */
   public synchronized void refreshFiles(MultiFileContainer container)
         throws ConfigFileIOException
   {
      if (rootContainers.indexOfElement(container) == -1)
      {
         throw new IllegalArgumentException(container.getName()
            + " is not the root directory or a library");
      }
      beginBulkChange();
      try
      {
         refreshOneContainer(container);
      }
      finally
      {
         endBulkChange();
      }

   }

   /**
    * Refresh a single root container
    * @param existing object representing a fully-opened root container
    */
   private void refreshOneContainer(MultiFileContainer existing)
   {
      if (!existing.hasChangedOutside())
      {
         // no refresh required
         return;
      }

      IRootContainerOpener irco = rootContainerOpeners.get(existing.getName());
      RootContainer existingAsRoot = (RootContainer)existing;
      // make new instance 
      irco.reopen();
      MultiFileContainer fresh = irco.getContainer();
      if (fresh == null)
      {
         // no refresh possible
         return;
      }

      RootContainer freshAsRoot = (RootContainer)fresh;
      fresh.setName(existing.getName());
      fresh.findContents(filter);
      // An unusable container that has become usable is welded to the project group. One that is
      // still missing is left as it is.
      if (!existingAsRoot.isUsable())
      {
         if (freshAsRoot.isUsable())
         {
            // previously missing - now available
            rootContainers.put(fresh);
            // weld the group to the new container
            fresh.setConfigFileGroup(projectGroup);
            fresh.makeContents();
         }
         // still not found.
         return;
      }

      if (!freshAsRoot.isUsable())
      {
         // previously present - now removed
         existing.willRemove(this);
         existing.refreshContents(fresh);
         rootContainers.put(fresh);

         return;
      }
      // just had to refresh the existing content
      existing.refreshContents(fresh);
   }


   /**
    * Make the ConfigFileGroup object required. If a group already exists at the same logical
    * location, the container with the higher precedence is welded to the group and the other
    * one is placed on the override stack.
    * @param container the container of the ConfigFileGroup to be made
    * @return the ConfigFileGroup associated with the container
    */
   public synchronized ConfigFileGroup makeConfigFileGroup(MultiFileContainer container)
   {
      // find or make the parent ConfigFileGroup
      ConfigFileGroup parentGroup = null;
      NestedMap parentMap = container.getParent();
      if (parentMap instanceof MultiFileContainer)
      {
         MultiFileContainer parentCon = (MultiFileContainer)parentMap;
         parentGroup = parentCon.getConfigFileGroup();
         if (parentGroup == null)
         {
            parentGroup = makeConfigFileGroup(parentCon);
         }
      }
      // A container whose ancestors are not welded to any group gets no group, and callers must
      // handle null.
      if (parentGroup == null)
      {
         return null;
      }

      // find, or create the ConfigFileGroup object

      // ConfigFileGroup objects are kept under the logical name

      String mykey = getLNameFromPName(parentGroup, container.getRelativeName(), false);
      ConfigFileGroup cfg = (ConfigFileGroup)parentGroup.getBranch(mykey);
      if (cfg == null)
      {
         cfg = (ConfigFileGroup)parentGroup.createBranch(mykey);
         parentGroup.put(mykey, cfg);
         // weld this new ConfigFileGroup to the container
         cfg.setContainer(container);
      }
      else if (cfg.getContainer() == null)
      {
         cfg.setContainer(container);
      }
      else
      {
         // the group is already welded to a container.
         // check the precedence of this container
         int newPrecedence = getPrecedence(container);
         int existingPrecedence = getPrecedence(cfg.getContainer());
         // A lower index means higher precedence. The displaced container goes onto the group's
         // override stack.
         if (newPrecedence < existingPrecedence)
         {
            overrideConfigFileGroup(cfg.getContainer(), cfg);

            cfg.setContainer(container);
         }
         else
         {
            overrideConfigFileGroup(container, cfg);
         }
      }
      container.setConfigFileGroup(cfg);
      return cfg;
   }

   /**
    * Closes the URLClassLoader by calling its close() method via reflection.
    */
   private void closeUrlLoader()
   {
      try
      {
         // The loader is closed by reflection, and any failure is ignored.
         final Method close = urlLoader.getClass().getDeclaredMethod("close");
         close.invoke(urlLoader);
      }
      catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException e)
      {
      }
   }

   /**
    * A static method which contains the methodology for determining
    * a logical file/folder name from a physical file/folder name,
    * given the ConfigFileGroup which contains the item.
    *
    * @param parent ConfigFileGroup containing the item
    * @param relativePName physical folder or file name
    * @param childIsFile true if the target item is an actual ConfigFile
    * @return the logical name of the item
    */
   private static String getLNameFromPName(ConfigFileGroup parent, String relativePName, boolean childIsFile)
   {
      String lName = relativePName;

      if (childIsFile)
      {
         lName = ConfigType.stripSuffix(lName);
      }
      lName = dropCaseSpecificEncoding(lName);

      // Short physical folder names of system-defined groups map back to their full GroupName.
      // getCanonicalPNameFromLName does the reverse mapping, so the two must stay in step.
      if (!childIsFile && parent.ownsSystemDefinedFolderNames())
      {
         GroupName sn = GroupName.forShortName(relativePName);
         if (sn != null)
         {
            lName = sn.toString();
         }
      }

      // a physical file with the same name as the parent is the parent's properties file

      if (childIsFile &&
         lName.equalsIgnoreCase(parent.getRelativeName()) &&
         parent.getDefinition().getFilesOption().allowsPropertiesFile())
      {
         lName = parent.getPropertiesName();
      }

      return lName;
   }


   /**
    * A static method which contains the methodology for determining
    * a canonical physical file/folder name from a logical file/folder name,
    * given the ConfigFileGroup which will contain the item.
    * @param parent The ConfigFileGroup containing the item
    * @param childLName logical file name of the logical folder name
    * @param childIsFile true if the item should be an actual ConfigFile
    * @return transformer canonical, platform-independent physical name
    */
   static String getCanonicalPNameFromLName(ConfigFileGroup parent,
      String childLName, boolean childIsFile)
   {
      boolean contentHasType = false;
      String pName = childLName;
      if (!childIsFile && parent.ownsSystemDefinedFolderNames())
      {
         GroupName gn = GroupName.forName(childLName);
         if (gn != null)
         {
            pName = gn.getShortName();
         }
      }

      boolean isOpaque = false;

      if (childIsFile)
      {
         ConfigFileGroupDefinition cfgd = parent.getDefinition();
         if (parent.isAPropertiesFile(childLName) && cfgd.getFilesOption().allowsPropertiesFile())
         {
            pName = parent.getRelativeName();
            contentHasType = true;
         }
         else
         {
            ConfigType ct = cfgd.getConfigTypeForUserFiles();
            contentHasType = (ct != null);
            // A user-file type whose config class is Object is treated as opaque, and its physical
            // name keeps whatever extension it already has.
            isOpaque = contentHasType && ct.getConfigClass() == Object.class;
         }
      }

      String pNameWithoutExtension = pName;
      // Typed, non-opaque content is stored as .tra. Source and class files keep their own
      // extension.
      if (contentHasType && !isOpaque && !pName.endsWith(".tra") &&
         !pName.endsWith(".class") && !pName.endsWith(".java"))
      {
         pName = ConfigType.stripSuffix(pName) + ".tra";
      }

      // If the parent group owns a case sensitive logical key space, and there
      // is no name which is equal to childLName, but one which has the same
      // case-blind spelling, then we must encode the physical file name to record
      // case information.
      if (parent.getComparator() == Comparators.CASE_SENSITIVE)
      {
         Object matchingChildren = parent.getAll(childLName, String.CASE_INSENSITIVE_ORDER);
         boolean mangle;
         // getAll returns a lazy list. Its size is 0 when no name is in the way, 1 when a single
         // element (not wrapped in a list) is in the way, and more when several case variants
         // exist.
         switch (LazyList.size(matchingChildren))
         {
            case 0:
               // we don't have to, because no-one is in the way
               mangle = false;
               break;
            case 1:
               // we don't have to if the object occupying this case-blind
               // space is exactly the same.
               NestedMapElement existingChild = (NestedMapElement)matchingChildren;
               int comparison = parent.getComparator().compare(childLName,
                  existingChild.getRelativeName());
               // If the only occupant has exactly the same spelling, it is this same item, and its
               // plain name can be kept.
               mangle = comparison != 0;
               break;
            default:
               // we must mangle: there are several objects occupying
               // the same case-blind name.
               mangle = true;
               break;
         }
         if (mangle)
         {
            // The encoding is applied to the name before ".tra" was forced on, and ".tra" is added
            // back afterwards, so the case letters never cover the extension.
            pName = caseEncodeFolderOrFileName(pNameWithoutExtension);
            if (contentHasType)
            {
               pName = pName + ".tra";
            }
         }
      }

      return pName;
   }


   /**
    * Takes a '/'-delimited logical path and returns
    * a physical file pathname for the file or folder at that logical location.
    * The value returned starts with the root directory and uses '/' as separator.
    *
    * @param logicalPath absolute logical path of the object
    * @param addressesFile true if the ultimate name refers to a configfile
    * @return the transformer canonical physical path of the specified item
    */
   public synchronized String getPPathFromLPath(String logicalPath, boolean addressesFile)
   {
      ConfigFileGroup pathGroup = getProjectGroup();
      Directory rootDir = getProjectDirectory();
      if (rootDir == null)
      {
         throw new IllegalStateException("cannot make new ConfigFiles without root directory");
      }
      String rootPath = StringUtils.replace(rootDir.getFileName(), "\\", "/");

      StringBuilder sb = new StringBuilder();
      sb.append(rootPath);
      
      ConfigFileGroup createdGroup = null;

      // The loop condition ptr > 0 makes a leading '/' part of the final name. Groups created
      // along the way are pruned again afterwards if they stay empty.
      for (int ptr = logicalPath.indexOf('/'); ptr > 0; ptr = logicalPath.indexOf('/'))
      {
         // each step takes the next logical directory level from the logical path
         String logicalKey = logicalPath.substring(0, ptr);
         logicalPath = logicalPath.substring(ptr + 1);

         ConfigFileGroup childGroup = (ConfigFileGroup)pathGroup.get(logicalKey);
         if (childGroup == null)
         {
            childGroup = pathGroup.childConfigFileGroup(logicalKey);
            pathGroup.put(logicalKey, childGroup);
            if (createdGroup == null)
            {
               createdGroup = childGroup;
            }
         }
         sb.append('/');
         
         PhysicalContainer container = childGroup.getContainer();
         // A container in the project root gives the real physical name. Otherwise the canonical
         // name that would be created there is used.
         if (container != null && rootDir.equals(container.getRootContainer()))
         {
            sb.append(container.getRelativeName());
         }
         else
         {
            sb.append(childGroup.getCanonicalRelativePName());
         }
         pathGroup = childGroup;
      }

      if (StringUtils.isNotBlank(logicalPath))
      {
         sb.append('/');
         NestedMapElement child = pathGroup.get(logicalPath);
         
         String canonicalPName;
         PhysicalContainer container;
         if (child instanceof ConfigFile)
         {
            // there is already a file at that logical location.

            if (!addressesFile)
            {
               throw new IllegalArgumentException("childIsFile is false" +
                  " but childLName addresses a ConfigFile");
            }

            ConfigFile cf = (ConfigFile)child;
            
            // this is not a new ConfigFile, so return its existing physical name
            canonicalPName = cf.getCanonicalRelativePName();
            container = cf.getContainer();
         }
         else if (child instanceof ConfigFileGroup)
         {
            // there is already a ConfigFileGroup at that logical location.
            if (addressesFile)
            {
               throw new IllegalArgumentException("childIsFile is true" +
                  " but childLName addresses a ConfigFileGroup");
            }
            // this is not a new ConfigFileGroup, so return its existing physical name

            ConfigFileGroup cfg = (ConfigFileGroup)child;
            canonicalPName = cfg.getCanonicalRelativePName();
            container = cfg.getContainer();
         }         
         else if (child == null)
         {
            // return what would be the item's new physical name
            canonicalPName = getCanonicalPNameFromLName(pathGroup, logicalPath, addressesFile);
            container = null;
         }
         else
         {
            throw new IllegalArgumentException("Unexpected child type "
               + child.getClass().getName());
         }
         if (container != null && rootDir.equals(container.getRootContainer()))
         {
            sb.append(container.getRelativeName());
         }
         else
         {
            sb.append(canonicalPName);
         }
      }
      
      if (createdGroup != null)
      {
         // If any new groups have been created, remove the empty ones again.
         getProjectGroup().prune();
      }
      
      return sb.toString();
   }

   /**
    * Notification called by the <code>MultiFileContainer</code> when an overridden container has been removed.
    *
    * @param cfg the group the container belongs to
    * @param container the container that has been removed
    */
   void multiFileContainerRemoved(ConfigFileGroup cfg, MultiFileContainer container)
   {
      List<PhysicalContainer> stack = overrides.get(cfg);
      if (cfg.getContainer() == container)
      {
         MultiFileContainer waiter = null;
         // When the welded container goes, the next container on the stack (highest precedence)
         // takes its place. If the stack is empty the group is left with no container.
         if (stack != null && !stack.isEmpty())
         {
            waiter = (MultiFileContainer)stack.get(0);
            stack.remove(0);
         }
         cfg.setContainer(waiter);
      }
      else
      {
         // the container being removed is not currently welded to the
         // configFileGroup. Remove it from the stack.
         if (stack != null)
         {
            stack.remove(container);
         }
      }
   }

   /**
    * Finds out whether a container is the only container of its ConfigFileGroup.
    * @param container the container
    * @return true if the container is welded to its group and the group has no overrides
    */
   boolean isOnlyContainerForGroup(MultiFileContainer container)
   {
      ConfigFileGroup cfGroup = container.getConfigFileGroup();
      if (cfGroup == null)
      {
         String message = container.getFileName() + " has no ConfigFileGroup!";
         TransformerEnv.printWarning(message);
         return false;
      }
      if (cfGroup.getContainer() != container)
      {
         return false;
      }
      // check the override stack

      List<PhysicalContainer> stack = overrides.get(cfGroup);
      return stack == null || stack.isEmpty();
   }

   /**
    * Place the container on the override stack of the
    * configFileGroup <code>cfg</code> according to its precedence.
    * @param container the multifile container to be added to the set
    *    of overrides for that configfile group
    * @param cfg the ConfigFileGroup which is being overridden
    */
   private void overrideConfigFileGroup(MultiFileContainer container, ConfigFileGroup cfg)
   {
      // Same ordered-stack rule as overrideFile, applied to folder containers.
      List<PhysicalContainer> stack = overrides.computeIfAbsent(cfg, k -> new ArrayList<>());

      int thisPrecedence = getPrecedence(container);

      // write the container to the stack in precedence order.
      int i;
      for (i = 0; i < stack.size(); i++)

      {
         PhysicalContainer existing = stack.get(i);
         if (thisPrecedence < getPrecedence(existing))
         {
            break;
         }
      }
      stack.add(i, container);
   }

   /**
    * Return a ConfigFile which is not in the project e.g. as temporary storage for UI bean data.
    * @param requestor the requestor that will provide the data, needed to authenticate the handle
    * @return the newly created ConfigFile. It will not be part of the Project
    */
   public ConfigFile makeTempConfigFile(ConfigFileWriter requestor)
   {
      SingleFileContainer container = new TemporaryFile(this);
      ConfigFile temp = new ConfigFile(container);
      temp.openWithoutListening(requestor);
      temp.openForWrite(requestor);
      return temp;
   }

   /**
    * Make the ConfigFile object for a container and install it in the ConfigFileGroup hierarchy.
    * If a ConfigFile already exists at the same logical location, the container with the higher
    * precedence provides the content and the other one is placed on the override stack.
    * @param container the container of the ConfigFile to be made
    */
   public synchronized void makeConfigFile(SingleFileContainer container)
   {
      // make the ConfigFile object.

      ConfigFile cf = new ConfigFile(container);

      // find or make the parent ConfigFileGroup
      ConfigFileGroup parentCfg;

      NestedMap nm = container.getParent();
      if (nm instanceof MultiFileContainer)
      {
         MultiFileContainer parentCon = (MultiFileContainer)nm;
         parentCfg = parentCon.getConfigFileGroup();
         if (parentCfg == null)
         {
            parentCfg = makeConfigFileGroup(parentCon);
         }
      }
      else
      {
         parentCfg = projectGroup;
      }

      String relativePName = container.getRelativeName();
      if (parentCfg == null)
      {
         FileStatus parentFS = container.getRootContainer().getFileStatus();
         File f = new File(parentFS.getName());
         String message;
         if (!f.exists())
         {
            // Files are refreshed before throwing, so that the tree is consistent with the disk
            // again after the failed attempt.
            refreshFiles();
            message = "Unable to open root directory ".concat(parentFS.getName()).concat(" - does not exist");
         }
         else
         {
            refreshFiles();
            message = "Can't create new ConfigFile '" + container.getFileStatus().getName()
               + System.lineSeparator() + "Please check that the file is accessible";
         }
         throw new IllegalStateException(message);
      }

      // find or make the ConfigFileGroup object

      for (int ptr = relativePName.indexOf('/'); ptr > 0; ptr = relativePName.indexOf('/'))
      {
         // each step takes the next directory level
         String nextLevelPName = relativePName.substring(0, ptr);
         relativePName = relativePName.substring(ptr + 1);

         String nextLevelLName = getLNameFromPName(parentCfg, nextLevelPName, false);
         ConfigFileGroup nextLevelGroup = (ConfigFileGroup)parentCfg.get(nextLevelLName);
         if (nextLevelGroup == null)
         {
            nextLevelGroup = parentCfg.childConfigFileGroup(nextLevelLName);
            parentCfg.put(nextLevelLName, nextLevelGroup);
         }
         parentCfg = nextLevelGroup;
      }

      // ConfigFile objects are kept under the logical name.
      // At this point, we have a parent group and a new configfile to add to it.
      String relativeLName = getLNameFromPName(parentCfg, relativePName, true);
      Object o = parentCfg.get(relativeLName);
      if (o instanceof ConfigFile)
      {
         ConfigFile existing = (ConfigFile)o;
         SingleFileContainer existingContainer = existing.getContainer();
         int existingPrecedence = getPrecedence(existingContainer);
         int newPrecedence = getPrecedence(container);
         // find out where we must be placed in the disposition of files
         if (newPrecedence < existingPrecedence)
         {
            LOGGER.info("logical file " + relativeLName + " in " +
               existingContainer.getRootContainer().getFileName() +
               " is being overridden by new file in " +
               container.getRootContainer().getFileName());

            overrideFile(existingContainer, existing);
            container.setContent(existing);
            try
            {
               // The ConfigFile object is kept and only its container is swapped, so existing
               // references to it stay valid.
               existing.setContainer(container);
            }
            catch (ConfigFileVanishedException e)
            {
               // This ConfigFile is not attached to a parent. It must just have removed itself.
            }
         }
         else
         {
            String thisId = container.getRootContainer().getName() + " (" + container.getRootContainer().getFileName() + ")";
            String existingId = existingContainer.getRootContainer().getName() + " (" + existingContainer.getRootContainer().getFileName() + ")";
            LOGGER.info("logical file " + relativeLName + " in " + thisId + " ignored - already loaded from " + existingId);
            overrideFile(container, existing);
         }
      }
      else
      {
         parentCfg.put(relativeLName, cf);
         container.setContent(cf);
      }
   }

   /**
    * Make a new ConfigFile. As well as installing the new file in the ProjectGroup, this method will
    * open it with the requestor.
    * @param name Name of ConfigFile
    * @param requestor used to open the new ConfigFile.
    * @return the new ConfigFile
    */
   public synchronized ConfigFile makeNewConfigFile(String name, ConfigFileWriter requestor)
   {
      if (projectDirectory == null)
      {
         throw new IllegalStateException("cannot make new ConfigFile without root directory");
      }
      String strippedName = ConfigType.stripSuffix(name);

      if (projectGroup.get(strippedName) != null)
      {
         throw new IllegalArgumentException("Can't make new ConfigFile '" + strippedName
            + System.lineSeparator() + "File already exists in the project");
      }
      return attachNewPhysicalFileToConfigFile(strippedName, requestor);
   }

   /**
    * Attach a new physical file to a new ConfigFile. As well as installing the new file in the ProjectGroup, this method will
    * open it with the requestor.
    * @param name Name of ConfigFile
    * @param requestor used to open the new ConfigFile.
    * @return the new ConfigFile
    */
   public synchronized ConfigFile attachNewPhysicalFileToConfigFile(String name, ConfigFileWriter requestor)
   {

      ConfigFileGroup pathGroup = projectGroup;
      Directory pathCon = projectDirectory;
      String target = name;
      while (true)
      {
         int ptr = target.indexOf('/');  // logical name separator
         if (ptr == -1)
         {
            // no more logical directories in the supplied name
            break;
         }

         // directory level in which the file must be placed

         String mykey = target.substring(0, ptr);
         target = target.substring(ptr + 1);

         // find or make the parent ConfigFileGroup

         ConfigFileGroup childGroup = (ConfigFileGroup)pathGroup.get(mykey);
         if (childGroup == null)
         {
            childGroup = pathGroup.childConfigFileGroup(mykey);
            pathGroup.put(mykey, childGroup);
         }

         // find or make the parent physical container

         MultiFileContainer childCon = childGroup.getContainer();
         // A group may be welded to a container in another root, such as a library. New files
         // always go into the project directory, so a matching branch is created there.
         if (childCon == null || childCon.getParent() != pathCon)
         {
            String childPName = childGroup.getCanonicalRelativePName();
            childCon = (MultiFileContainer)pathCon.createBranch(childPName);
            pathCon.put(childPName, childCon);
            makeConfigFileGroup(childCon);
         }
         pathGroup = childGroup;
         pathCon = (Directory)childCon;
      }
      // so the file should be placed inside pathCon, logically under pathGroup.
      String childPName = getCanonicalPNameFromLName(pathGroup, target, true);
      String filePName = projectDirectory.fullKey(pathCon.getFileName(), childPName);

      // Ensure that a file with the new name does not already exist in the FS
      if (TransformerEnv.getFileStatus(filePName) != null)
      {
         throw new IllegalStateException("Can't make new ConfigFile '" + filePName
            + "' - file already exists on disk");
      }


      // create the new file

      FileStatus newFileStatus = FileStatus.makeNewUnsavedFileStatus(filePName, FileType.FILE);
      PhysicalFile physicalFile = new PhysicalFile(projectDirectory, newFileStatus);
      pathCon.put(childPName, physicalFile);
      makeConfigFile(physicalFile);
      // If a higher-precedence file already holds this logical name, the new file was only put on
      // the override stack, and creating it is refused.
      if (physicalFile.getContent() instanceof OverriddenFile)
      {
         throw new IllegalStateException("Can't make new ConfigFile '" + name +
            "' - file with same logical name already exists in the project");
      }
      ConfigFile cf = (ConfigFile)physicalFile.getContent();

      cf.openWithoutListening(requestor);
      // While reference maintenance is on, new files are also held open by the reference-view
      // owner. During a bulk change this is skipped, and endBulkChange reopens them by recursion.
      if (maintainReferences && !bulkChangeInProgress)
      {
         // keep the new file open to maintain the reference map.
         cf.openWithoutListening(keepOpenForReferenceView);
      }
      cf.openForWrite(requestor);
     
      if (reResolveOnNewFile)
      {
         reResolveReferencesOnNewFile(cf);
      }
      return cf;
   }

   /**
    * Resolves any references in the open files that may now refer to a newly added file.
    * @param cf recently created ConfigFile
    */
   private void reResolveReferencesOnNewFile(ConfigFile cf)
   {
      ReferenceResolutionRequest rrr = new ReferenceResolutionRequest.NewFile(cf);
      getProjectGroup().reResolveAllReferencesInOpenFiles(rrr);               
   }
   
   /**
    * Find the configFile of the specified name or return null. Used in circumstances where the
    * configFile is being used as a data file.
    * @param logParentName ProjectGroup relative logical ConfigFileGroup name in which fileName resides
    * @param fileName project or absolute name of file
    * @return the existing configFile or null if it doesn't exist
    * @throws IOException if a canonical path cannot be determined
    */
   public synchronized ConfigFile configFileForData(String logParentName, String fileName)
      throws IOException
   {
      ConfigFile cf = resolveConfigFileForData(logParentName, fileName, null);
      return cf;
   }

   /**
    * Create the ConfigFile of the specified name. Used in circumstances where the
    * ConfigFile represents a logically named data file.
    * @param logParentName ProjectGroup relative logical ConfigFileGroup name in which fileName resides
    * @param fileName project or absolute name of file
    * @param requestor to authenticate the new ConfigFile
    * @return the newly created configFile
    * @throws IllegalArgumentException if ConfigFile already exists
    * @throws NullPointerException if resolution fails
    * @throws IOException if a canonical path cannot be determined
    */
   public synchronized ConfigFile makeNewConfigFileForData(String logParentName, String fileName,
      ConfigFileWriter requestor) throws IOException
   {
      // Resolving first without a writer finds an existing file without creating anything. Only if
      // it is absent is the call repeated with the writer, which allows creation.
      ConfigFile cf = resolveConfigFileForData(logParentName, fileName, null);
      if (cf != null)
      {
         throw new IllegalArgumentException("ConfigFile named " + cf.getName() + " already exists");
      }
      cf = resolveConfigFileForData(logParentName, fileName, requestor);
      if (cf == null)
      {
         throw new NullPointerException("Configuration File cannot be determined");
      }
      cf.openWithoutListening(requestor);
      cf.openForWrite(requestor);

      if (reResolveOnNewFile)
      {
         reResolveReferencesOnNewFile(cf);
      }
      return cf;
   }

   /**
    * Gets (or creates) the ConfigFile representing the data file associated with
    * a file name and optional logical parent name.
    * @param logParentName ProjectGroup relative logical ConfigFileGroup name in which fileName resides
    * @param fileName project or absolute name of file. If absolute, this is used without further validation.
    * @param newFileWriter to authenticate the new ConfigFile if required. If null,
    * a new file will not be created.
    * @return the associated ConfigFile, or null if it does not exist and is not created.
    * A newly created ConfigFile has empty content and has not been opened.
    */
   private synchronized ConfigFile resolveConfigFileForData(String logParentName,
      String fileName, ConfigFileWriter newFileWriter) throws IOException
   {
      String absoluteName;
      if (new File(fileName).isAbsolute())
      {
         absoluteName = fileName;
      }
      else
      {
         // A leading separator is treated as a file-system path, not as a project-relative logical
         // one.
         if (fileName.indexOf("\\") == 0 || fileName.indexOf("/") == 0)
         {
            // filename starts with a path separator: use it as a file path
            File f = new File(fileName);
            absoluteName = f.getAbsolutePath();
         }
         else
         {
            // replace native path separators with '/', if necessary, as used by the translator
            fileName = fileName.replace('\\', '/');

            // if we can work out the location in the config file tree then the
            // ConfigFile might already be loaded in the Project.
            String logicalTarget;
            int index = fileName.indexOf('/');
            // A name with an inner '/' is taken as a path from the project root, while a bare name
            // is placed under logParentName. A leading "./" is stripped.
            if (index > 0)
            {
               // if filename starts with './', it's root relative
               if (fileName.startsWith("./"))
               {
                  logicalTarget = fileName.substring(2);
               }
               else
               {
                  // the path has more than one level, so use it as it stands.
                  logicalTarget = fileName;
               }
            }
            else
            {
               logicalTarget = projectGroup.fullKey(logParentName, fileName);
            }

            Object targetObj = projectGroup.get(logicalTarget);
            if (targetObj instanceof ConfigFile)
            {
               return (ConfigFile)targetObj;
            }
            // there's no ConfigFile at the logical location given, so fall through.
            // Identify the physical file location, creating the containers as we go.
            if (projectDirectory == null)
            {
               throw new IllegalStateException("cannot make new configfile without root directory");
            }
            
            ConfigFileGroup pathGroup = projectGroup;
            Directory pathCon = projectDirectory;
            for (int ptr = logicalTarget.indexOf('/'); ptr != -1; ptr = logicalTarget.indexOf('/'))
            {
               // each step takes the next directory level from the path
               String physicalKey = logicalTarget.substring(0, ptr);
               String logicalKey = getLNameFromPName(pathGroup, physicalKey, false);
               logicalTarget = logicalTarget.substring(ptr + 1);
               ConfigFileGroup childGroup = (ConfigFileGroup)pathGroup.get(logicalKey);
               if (childGroup == null)
               {
                  // there is no ConfigFileGroup to associate with this ConfigFile
                  if (newFileWriter == null)
                  {
                     // not allowed to create a ConfigFileGroup
                     return null;
                  }
                  childGroup = pathGroup.childConfigFileGroup(logicalKey);
                  pathGroup.put(logicalKey, childGroup);
               }

               MultiFileContainer childCon = childGroup.getContainer();
               if (childCon == null || childCon.getParent() != pathCon)
               {                                 // no parent, or wrong parent
                  physicalKey = childGroup.getCanonicalRelativePName();
                  childCon = (MultiFileContainer)pathCon.createBranch(physicalKey);
                  pathCon.put(physicalKey, childCon);
                  makeConfigFileGroup(childCon);
               }
               pathGroup = childGroup;
               pathCon = (Directory)childCon;
            }


            File f = new File(pathCon.getFileName() + "/" + logicalTarget);
            absoluteName = f.getCanonicalPath();
         }
      }

      // If the file is inside the project directory, complete the folders
      // that are a part of its name
      Directory pathDir = projectDirectory;
      // Use the canonical names
      String projDir = new File(projectDirectory.getFileName()).getCanonicalPath();
      PhysicalFile physicalFile;
      // This is a plain string-prefix test on canonical paths. Files below the project directory
      // are placed in the directory tree, and all others become external data files.
      if (absoluteName.startsWith(projDir))
      {
         // The path represents a physical path that begins
         // inside the directory represented by pathDir.
         String physicalTarget = absoluteName.substring(projDir.length() + 1);
         // replace native path separators with '/', if necessary, as used by the translator
         physicalTarget = physicalTarget.replace('\\', '/');
         NestedMapElement nme = pathDir.get(physicalTarget);

         if (nme != null && !(nme instanceof PhysicalFile))
         {
            // the name addresses something other than a file
            return null;
         }
         physicalFile = (PhysicalFile)nme;
         if (physicalFile == null)
         {
            // there is no file at the physical location given
            if (newFileWriter == null)
            {
               // not allowed to create a new file
               return null;
            }
            while (true)
            {
               int ptr = physicalTarget.indexOf('/');  // physical name separator
               if (ptr == -1)
               {
                  // no more directories in the supplied name
                  break;
               }

               // directory level in which the file must be placed

               String mykey = physicalTarget.substring(0, ptr);
               physicalTarget = physicalTarget.substring(ptr + 1);

               // find or make the directory

               Directory maybeDir = (Directory)pathDir.get(mykey);
               if (maybeDir == null)
               {
                  maybeDir = (Directory)pathDir.createBranch(mykey);
                  pathDir.put(mykey, maybeDir);
                  makeConfigFileGroup(maybeDir);
               }
               pathDir = maybeDir;
            }

            FileStatus newFileStatus = FileStatus.makeNewUnsavedFileStatus(absoluteName, FileType.FILE);
            physicalFile = new PhysicalFile(projectDirectory, newFileStatus);
            // Now store the new ConfigFile Object in the ConfigFileGroup hierarchy.
            pathDir.put(physicalTarget, physicalFile);
            ConfigFile newCf = new ConfigFile(physicalFile);

            newCf.provideEmptyContent();
            ConfigFileGroup cfg = pathDir.getConfigFileGroup();
            if (cfg == null)
            {
                cfg = makeConfigFileGroup(pathDir);
            }
            cfg.put(physicalFile.getRelativeName(), newCf);
            physicalFile.setContent(newCf);
          }
      }
      else
      {
         ExternalDataGroup exDF = (ExternalDataGroup)projectGroup
            .getBranch(GroupName.EXTERNAL_DATA_FILES.toString());

         ExternalDataConfigFile edcf = exDF.getByFileName(absoluteName);
         if (edcf != null)
         {
            return edcf;
         }
         FileStatus fs = TransformerEnv.getFileStatus(absoluteName);
         if (fs == null)
         {
            if (newFileWriter == null)
            {
               // not allowed to create a new file
               return null;
            }
            // create a new file
            fs = FileStatus.makeNewUnsavedFileStatus(absoluteName, FileType.FILE);
         }

         physicalFile = new ExternalDataFile(fs);
         externalDataFilesContainer.put(physicalFile);
         ConfigFile newCf = new ExternalDataConfigFile((ExternalDataFile)physicalFile);
         newCf.provideEmptyContent();
         physicalFile.setContent(newCf);
         projectGroup.put(newCf);
      }

      return (ConfigFile)physicalFile.getContent();
   }

   /**
    * Find the test output configFile of the specified name or return null.
    * @param td TestDefinition to which the output config file belongs
    * @param fileName name of the test output file
    * @return the existing configFile, or null if it doesn't exist or no valid build directory is set
    */
   public synchronized TestOutputConfigFile configFileForTestOutput(TestDefinition td,
      String fileName)
   {
      DiskFileLocator diskFileLocator = buildDiskFileLocator();
      if (diskFileLocator != null && diskFileLocator.getValidationMessage() == null)
      {
         return resolveTestOutputData(td, fileName, null);
      }
      return null;
   }

   /**
    * Returns the TestOutput ConfigFile associated with a file in the test output directory.
    * 
    * <p>
    * If there is no such file existing in the project, and the <code>newFileWriter</code> parameter is null, null will
    * be returned: the <code>TestOutputFile</code> is not created.
    * 
    * @param td TestDefinition to which the output for the specified file belongs
    * @param fileName name of test output file
    * @param newFileWriter to authenticate the new TestOutputFile if required
    * @return the ConfigFile representing the test output, or null if it did not exist and was not being created
    */
   private TestOutputConfigFile resolveTestOutputData(TestDefinition td, String fileName,
      ConfigFileWriter newFileWriter)
   {
      // The substring(6) drops a fixed six-character prefix from the test definition's logical
      // name.
      String testOutputCFName = GroupName.TEST_OUTPUT + "/" +
         (td.getConfigFile().getName()).substring(6) +
         "/" + fileName;
      String testDefDir = td.getConfigFile().getContainer().getName();
      if (testDefDir.startsWith("Tests/") && testDefDir.endsWith(".tra"))
      {
         // This keeps the name from the '/' after "Tests" up to ".tra", so "Tests/a/t.tra" gives
         // "/a/t". The leading '/' is why nothing is inserted after TEST_OUTPUT when appending.
         String toutFileName = testDefDir.substring(5, testDefDir.length() - 4) + "/" + fileName;

         StringBuilder sb = new StringBuilder();
         String buildDir = getBuildDirectory();

         if (buildDir != null)
         {
            sb.append(StringUtils.replace(buildDir, "\\", "/")).append("/")
               .append(GroupName.TEST_OUTPUT)
               .append(toutFileName);
         }
         else
         {
            sb.append(GroupName.TEST_OUTPUT).append(toutFileName);
         }
         String absoluteName = sb.toString();
         // An existing test output file is returned when only a lookup is requested, but creating
         // it again throws.
         TestOutputConfigFile toutCF = (TestOutputConfigFile)projectGroup.get(testOutputCFName);
         if (toutCF == null)
         {
            FileStatus fs = TransformerEnv.getFileStatus(absoluteName);
            if (fs == null && newFileWriter != null)
            {
               // the file doesn't exist and we are allowed to make it
               fs = FileStatus.makeNewUnsavedFileStatus(absoluteName, FileType.FILE);
            }
            if (fs != null)
            {
               PhysicalFile physicalFile = new TestOutputFile(fs, toutFileName);
               testOutputDataFilesContainer.put(physicalFile);
               toutCF = new TestOutputConfigFile(physicalFile, testOutputCFName, td);
               toutCF.provideEmptyContent();
               physicalFile.setContent(toutCF);
               projectGroup.put(toutCF);
            }
         }
         else if (newFileWriter != null)
         {
            throw new IllegalStateException("ConfigFile named " + toutCF.getName() + " already exists");
         }
         return toutCF;

      }
      else
      {
         throw new IllegalStateException("Test Definition container name is invalid: " + testDefDir);
      }
   }

   /**
    * Create the test output ConfigFile of the specified name.
    * @param td the test definition
    * @param fileName name of file
    * @param requestor to authenticate the new ConfigFile
    * @return the newly created configFile
    */
   public synchronized TestOutputConfigFile makeNewTestOutputConfigFileForData(TestDefinition td,
      String fileName, ConfigFileWriter requestor)
   {
      DiskFileLocator diskFileLocator = buildDiskFileLocator();
      if (diskFileLocator == null)
      {
         throw new IllegalStateException("Should not be called if a build directory is not set");
      }
      if (diskFileLocator.getValidationMessage() != null)
      {
         throw new ForeseenRuntimeException(
            "Unable to make test output config file: " + diskFileLocator.getValidationMessage());
      }
      TestOutputConfigFile tout = Optional.ofNullable(resolveTestOutputData(td, fileName, requestor))
              .orElseThrow(() -> new IllegalArgumentException("Missing requestor to create a new TestOutputConfigFile."));
      tout.openWithoutListening(requestor);
      tout.openForWrite(requestor);

      if (reResolveOnNewFile)
      {
         reResolveReferencesOnNewFile(tout);
      }

      return tout;
   }

   /**
    * Takes a relative filename in the project directory, and returns
    * a logical name for that file inside the project structure.
    * Missing ConfigFileGroups along the path are created in the logical tree.
    *
    * @param fileName name of a file relative to the project directory
    * @return the logical name of the file inside the project.
    */
   public synchronized String getLPathForDataFileInProjectDirectory(String fileName)
   {
      StringBuilder sb = new StringBuilder();
      String file = fileName.replace('\\', '/');
      ConfigFileGroup pathGroup = projectGroup;
      ConfigFileGroup createdGroup = null;

      for (int ptr = file.indexOf('/'); ptr > 0; ptr = file.indexOf('/'))
      {
         // each step takes the next directory level from the path
         String physicalKey = file.substring(0, ptr);
         file = file.substring(ptr + 1);

         String logicalKey = getLNameFromPName(pathGroup, physicalKey, false);
         if (sb.length() > 0)
         {
            sb.append('/');
         }
         sb.append(logicalKey);

         ConfigFileGroup childGroup = (ConfigFileGroup)pathGroup.get(logicalKey);
         if (childGroup == null)
         {
            // there is no ConfigFileGroup with this name, so create one
            childGroup = pathGroup.childConfigFileGroup(logicalKey);
            pathGroup.put(logicalKey, childGroup);
            if (createdGroup == null)
            {
               createdGroup = childGroup;
            }
         }
         pathGroup = childGroup;
      }

      if (StringUtils.isNotBlank(file))
      {
         if (sb.length() > 0)
         {
            sb.append('/');
         }
         String logicalKey = getLNameFromPName(pathGroup, file, false);
         sb.append(logicalKey);
      }

      return sb.toString();
   }

   /**
    * Remove the container and its configFile from the project.
    * @param container the container to remove
    */
   public synchronized void removeConfigFile(SingleFileContainer container)
   {
      NestedMap parent = container.getParent();
      if (parent != null)
      {
         NestedMap.remove(container);
      }
      if (container instanceof Finishable)
      {
         ((Finishable)container).finished();
      }
      Object content = container.getContent();
      if (content instanceof ConfigFile)
      {
         ConfigFile cf = (ConfigFile)content;
         // The overrides map is keyed by the ConfigFile, so the waiting container with the highest
         // precedence is promoted and keeps the same ConfigFile object.
         List<PhysicalContainer> stack = overrides.get(cf);
         if (stack != null && !stack.isEmpty())
         {
            // promote the first overridden container
            SingleFileContainer waiter = (SingleFileContainer)stack.get(0);
            stack.remove(0);
            waiter.setContent(cf);
            try
            {
               cf.setContainer(waiter);
            }
            catch (ConfigFileVanishedException e)
            {
                // This ConfigFile is not attached to a parent. It must just have removed itself.
            }
         }
         else
         {
            projectGroup.remove(cf.getName());
            cf.sayGoodBye("Missing");
         }
      }
      else if (content instanceof OverriddenFile)
      {
         // remove the override content from our list
         ConfigFile configFile = ((OverriddenFile)content).getOverride();
         List<PhysicalContainer> stack = overrides.get(configFile);
         if (stack != null)
         {
            stack.remove(container);
         }
      }

      // must not leak empty new directories in the container tree
      while ((parent instanceof MultiFileContainer)
         && !(parent instanceof RootContainer)
         && parent.isEmpty()
         && ((MultiFileContainer)parent).getFileStatus().isNewUnsaved())
      {
         NestedMap nxt = parent.getParent();
         NestedMap.remove(parent);
         parent = nxt;
      }
   }


   /**
    * Build the design time objects of all ConfigFileGroups and open the inbuilt
    * schema for schemas definitions.
    */
   private void buildDesignTime()
   {
      projectGroup.recurse(new DTBuilder());

      ConfigFileGroup inbuiltGroups = (ConfigFileGroup)projectGroup.getBranch(GroupName.INBUILT_MESSAGE_DEFINITION_GROUPS.toString());
      ConfigFileGroup w3cSchema = (ConfigFileGroup)inbuiltGroups.getBranch("W3C_SchemaForSchemas");
      if (w3cSchema != null)
      {
         w3cSchema.recurse(new InbuiltDefinitionOpener());
      }
   }

   /**
    * Closes all the unreferenced configfiles in the project.
    */
   public synchronized void closeUnreferencedFiles()
   {
      if (projectGroup == null)
      {
         return;
      }
      
      projectGroup.recurse(new NestedMap.Recursion()
      {
         @Override
         public void leafCallback(NestedMap origin, NestedMapElement value)
         {
            if (value instanceof ConfigFile)
            {
               synchronized (value)
               {
                  ConfigFile cf = (ConfigFile)value;
                  // A file that no requestor holds open but that still has loaded content is fully
                  // closed.
                  if (!cf.isOpen() && !cf.isFullyClosed())
                  {
                     cf.closeFully();
                  }
               }
            }
         }
      });

      // remove fully closed external files.
      NestedMap externalDataFiles = projectGroup.getBranch(GroupName.EXTERNAL_DATA_FILES);
      // Iteration runs in reverse because removeConfigFile removes entries from this branch.
      for (int i = externalDataFiles.size() - 1; i >= 0; i--)
      {
         ExternalDataConfigFile e = (ExternalDataConfigFile)externalDataFiles.get(i);
         if (e.isFullyClosed())
         {
            removeConfigFile(e.getContainer());
         }
      }
   }

   /**
    * Returns level of precedence of root container containing a container. Level is an ordered integer,
    * with highest precedence given by 0.
    * The precedence is determined by the index within the rootContainers map. Smaller index has higher precedence.
    * @param container file associated with a configuration.
    * @return the precedence based on the order of loading the root containers.
    */
   private int getPrecedence(PhysicalContainer container)
   {
      PhysicalContainer rootContainer = container.getRootContainer();
      // Precedence is the index of the root container in rootContainers, and a lower index wins. A
      // file whose root is not registered throws, so containers must be put before files are made.
      for (int i = rootContainers.size() - 1; i >= 0; i--)
      {
         if (rootContainers.get(i) == rootContainer)
         {
            return i;
         }
      }
      throw new IllegalArgumentException("File " + container.getFileName()
         + " in root container " + rootContainer + " named " + rootContainer.getFileName()
         + " does not belong to the project");
   }

   /**
    * Mark the container as overridden and put it on the override stack of the ConfigFile
    * according to its precedence.
    * @param container the physical file being overridden
    * @param cf the ConfigFile which overrides it
    */
   private void overrideFile(SingleFileContainer container, ConfigFile cf)
   {
      container.setContent(new OverriddenFile(cf));

      // The stack is kept in ascending precedence order, and equal precedence goes after existing
      // entries. Index 0 is the next container promoted when the current one is removed, as in
      // removeConfigFile and multiFileContainerRemoved.
      List<PhysicalContainer> stack = overrides.computeIfAbsent(cf, k -> new ArrayList<>());

      int thisPrecedence = getPrecedence(container);

      // write the container to the stack in precedence order.
      int i;
      for (i = 0; i < stack.size(); i++)
      {
         SingleFileContainer existing = (SingleFileContainer)stack.get(i);
         if (thisPrecedence < getPrecedence(existing))
         {
            break;
         }
      }
      stack.add(i, container);
   }


   /**
    * Get the <code>ConfigFile</code> with the specified name
    *
    * @param name a variable argument lookup name for the <code>ConfigFile</code>
    * @return the <code>ConfigFile</code> specified or <dfn>null</dfn> if the <code>ConfigFile</code> is not found
    */

   public synchronized ConfigFile getConfigFile(String... name)
   {
      if (name == null || name.length == 0)
      {
         return null;
      }
      String[] path = name;
      // A single argument containing '/' is split into a path. Otherwise each argument is one
      // level and the last names the file.
      if (path.length == 1)
      {
         // a single name may be a '/'-separated path
         if (path[0].contains("/"))
         {
            path = StringUtils.split(path[0], '/');
         }
      }
      int pathCount = path.length;
      ConfigFileGroup cfg = projectGroup;
      // Every name except the last must be a group, and the last is looked up as a file inside it.
      for (int i = 0; i < pathCount - 1; i++)
      {
         if ((cfg = (ConfigFileGroup)cfg.getBranch(path[i])) == null)
         {
            return null;
         }
      }
      return cfg.configFileForName(path[pathCount - 1]);
   }

   /**
    * Get the <code>ConfigFile</code> with the specified full ProjectGroup relative key
    *
    * @param fullKey the full project relative key of the <code>ConfigFile</code>
    * @return the <code>ConfigFile</code> specified or <dfn>null</dfn> if the <code>ConfigFile</code> is not found
    */
   public ConfigFile getConfigFile(String fullKey)
   {
      if (fullKey == null)
      {
         return null;
      }
      return this.getConfigFile(new String[] {fullKey});
   }

   /**
    * Get the <code>ConfigFileGroup</code> with the specified name
    *
    * @param name a variable argument lookup name for the <code>ConfigFileGroup</code>
    * @return the <code>ConfigFileGroup</code> specified or <dfn>null</dfn> if the <code>ConfigFileGroup</code> is not found
    */
   public synchronized ConfigFileGroup getConfigFileGroup(String... name)
   {
      if (name == null || name.length == 0)
      {
         return null;
      }
      String[] path = name;
      if (path.length == 1)
      {
         // a single name may be a '/'-separated path
         if (path[0].contains("/"))
         {
            path = StringUtils.split(path[0], '/');
         }
      }
      int pathCount = path.length;
      ConfigFileGroup cfg = projectGroup;
      // Every name is walked as a group.
      for (int i = 0; i < pathCount; i++)
      {
         if ((cfg = (ConfigFileGroup)cfg.getBranch(path[i])) == null)
         {
            return null;
         }
      }
      return cfg;
   }

   /**
    * Get the run time object stored in the ConfigFile with the specified name
    *
    * @param name a variable argument lookup name for the ConfigFile
    * @return the run time <code>ConfigObject</code> specified or <dfn>null</dfn> if the <code>ConfigFile</code> is not found
    */
   public synchronized ConfigObject getRunTimeObject(String... name)
      throws ConfigFileStructureException, ConfigFileContentException
   {
      ConfigFile cf = getConfigFile(name);
      return getRunTimeObject(cf);
   }

   /**
    * Get the run time object stored in the given ConfigFile
    *
    * @param cf the configFile
    * @return the run time <code>ConfigObject</code> specified or <dfn>null</dfn> if the <code>ConfigFile</code> is null
    */
   public synchronized ConfigObject getRunTimeObject(ConfigFile cf)
      throws ConfigFileStructureException, ConfigFileContentException
   {
      if (cf == null)
      {
         return null;
      }
      // The project opens the file for itself at most once, because opening it again would add a
      // duplicate requestor.
      boolean needsOpening = true;
      for (Object requestor : cf.getNonListeningRequestors())
      {
         if (requestor == this)
         {
            needsOpening = false;
            break;
         }
      }
      if (needsOpening)
      {
         cf.openWithoutListening(this);
      }
      cf.loadRunTime();
      return cf.getObject();
   }

   /**
    * Adds a project listener.
    * @param listener a project listener object
    */
   public synchronized void addProjectListener(ProjectListener listener)
   {
      if (listeners == null)
      {
         // The group listener is registered once, when the first project listener arrives.
         listeners = new ArrayList<>();

         projectGroup.addListener(new ProjectGroupMapListener());
      }

      listeners.add(listener);
   }

   /**
    * Removes a project listener.
    * @param listener a project listener object
    */
   public synchronized void removeProjectListener(ProjectListener listener)
   {
      if (listeners == null || !listeners.contains(listener))
      {
         return;
      }

      listeners.remove(listener);
   }

   private synchronized ProjectListener[] getProjectListeners()
   {
      if (listeners == null)
      {
         return new ProjectListener[0];
      }

      // A copy of the listener array is handed out, so a listener may add or remove listeners
      // while events are being delivered.
      return listeners.toArray(new ProjectListener[listeners.size()]);
   }

   /**
    * Whether there are any project listeners.
    * @return true if at least one project listener is registered, else false
    */
   public synchronized boolean hasProjectListeners()
   {
      return (listeners != null && !listeners.isEmpty());
   }

   /**
    * Add a <code>PropertyChangeListener</code>.
    * The listener will be called when a bulk change operation begins or ends.
    * The operation type is given by {@link EventType},
    * the property new value will be true for the beginning of the bulk change
    * and false for the end.
    *
    * @param listener Listener
    */
   public synchronized void addProjectStateListener(PropertyChangeListener listener)
   {
      stateListeners.add(listener);
   }

   /**
    * Remove a <code>PropertyChangeListener</code> listener.
    * @param listener Listener
    */

   public synchronized void removeProjectStateListener(PropertyChangeListener listener)
   {
      stateListeners.remove(listener);
   }

   /**
    * This indicates several changes are about to take place and should not be notified individually.
    */
   public synchronized void beginBulkChange()
   {
      // New-file re-resolution and group listeners are held off until endBulkChange, which does
      // one re-resolution and one design-time build for the whole batch.
      reResolveOnNewFile = false;
      getProjectGroup().deactivateListeners();

      
      
      bulkChangeInProgress = true;
      PropertyChangeEvent evt = new PropertyChangeEvent(this, EventType.BULK_CHANGE_IN_PROGRESS.toString(), false, true);
      for (PropertyChangeListener l : stateListeners)
      {
         l.propertyChange(evt);
      }

   }

   /**
    * Indicate the bulk changes are completed.
    *
    */
   public synchronized void endBulkChange()
   {
      // The steps here must keep this order: references are resolved before the reference view is
      // rebuilt, and groups are pruned before design time is built. Listeners are reactivated only
      // after that, so they see the finished state.
      reResolveOnNewFile = true;

      ReferenceResolutionRequest rrr = new ReferenceResolutionRequest(ReferenceResolutionRequest.Reason.BULK_CHANGE, this);
      getProjectGroup().reResolveAllReferencesInOpenFiles(rrr);
      
      if (maintainReferences)
      {
         // maintain reference map
         projectGroup.recurse(new OpenOrCloseForReferenceView(null));
      }

      // Remove empty and new unsaved directories.
      getProjectGroup().prune();

      buildDesignTime();

      getProjectGroup().reactivateListeners();

      bulkChangeInProgress = false;
      PropertyChangeEvent evt = new PropertyChangeEvent(this, EventType.BULK_CHANGE_IN_PROGRESS.toString(), true, false);
      for (PropertyChangeListener l : stateListeners)
      {
         l.propertyChange(evt);
      }
   }

   /**
    * True when a bulk change is in progress.
    * @return true if a bulk change is in progress,
    *          false otherwise
    */
   public synchronized boolean isBulkChangeInProgress()
   {
      return bulkChangeInProgress;
   }

   /**
    * Whether the supplied configfile overrides a file located in
    * another container.
    * @param cf the configFile to check
    * @return true if the ConfigFile cf has overridden containers
    */
   public synchronized boolean isConfigFileOverridden(ConfigFile cf)
   {
      return overrides.containsKey(cf);
   }

   /**
    * Returns the containers overridden by the supplied configfile.
    * @param cf the configFile concerned
    * @return the overrides
    */
   synchronized List<PhysicalContainer> getConfigFileOverrides(ConfigFile cf)
   {
      return overrides.getOrDefault(cf, Collections.emptyList());
   }

   /**
    * Returns the name of the library associated with the supplied ConfigFile: for an overriding
    * ConfigFile the root container of the last overridden container, otherwise the library
    * containing the ConfigFile, or null if it is not part of a library.
    * @param cf the ConfigFile whose library name is being sought
    * @return the LName of the library
    */
   public synchronized String getLLibraryNameForConfigFile(ConfigFile cf)
   {
      if (cf == null)
      {
         return null;
      }
      if (isConfigFileOverridden(cf))
      {
         List<PhysicalContainer> list = overrides.get(cf);
         if (!list.isEmpty())
         {
            // For an overriding file, the library reported is the root of the last
            // (lowest-precedence) overridden container.
            SingleFileContainer container = (SingleFileContainer)list.get(list.size() - 1);
            return container.getRootContainer().getName();
         }
         return null;
      }
   
      if (cf.isPartOfLibrary())
      {
         return cf.getContainer().getRootContainer().getName();
      }
      
      return null;
   }

   /**
    * Notifies all listeners when one of the ConfigFiles' content has been changed.
    * @param e The event describing the change
    */
   synchronized void fireFileChanged(FileChangedEvent e)
   {
      if (listeners == null)
      {
         return;
      }

      ConfigFile cf = e.sourceConfigFile();
      if (cf.isTemporary())
      {
         return;
      }
      String property = e.getPropertyName();
      // Only content changes and name fits are forwarded to listeners, and temporary files are
      // never forwarded.
      if (!(property.equals("ContentChanged")
         || property.equals("FitContentToName")))
      {
         return;
      }

      ProjectListener[] eventRecipients = getProjectListeners();

      for (ProjectListener listener : eventRecipients)
      {
         listener.fileChanged(e);
      }
   }

   /**
    * Notifies all listeners when the ConfigFile's content will be changed.
    * @param e The event describing the change
    */
   synchronized void fireFileChanging(FileChangingEvent e)
   {
      if (listeners == null)
      {
         return;
      }

      ProjectListener[] eventRecipients = getProjectListeners();

      for (ProjectListener listener : eventRecipients)
      {
         listener.fileChanging(e);
      }
   }

   /**
    * Notifies all listeners when the ConfigFile's unsaved content has been discarded.
    * @param source configFile the source of the discard.
    */
   synchronized void fireDiscardUnsavedEvent(ConfigFile source)
   {
      if (listeners == null)
      {
         return;
      }

      ProjectListener[] eventRecipients = getProjectListeners();

      for (ProjectListener listener : eventRecipients)
      {
         listener.fileDiscardUnsaved(source);
      }
   }

   /**
    * Informs all listeners that the project group has changed
    * @param map the map that has changed. Listeners receive an array containing the changed map
    * and all its ancestors.
    */
   private synchronized void fireProjectGroupChanged(NestedMap map)
   {
      if (listeners == null)
      {
         return;
      }
      List<NestedMap> path = map.getAncestorsAndSelfAsList();

      for (ProjectListener listener : getProjectListeners())
      {
         listener.projectGroupChanged(path.toArray(new NestedMap[path.size()]));

      }
   }

   private static String dropCaseSpecificEncoding(String sourceString)
   {
      // Case encoding: a name segment is followed by BASKET_CASE and then one 'U' or 'l' per
      // character of that segment, so the encoded run is as long as the segment. Example:
      // "Foo.case_Ull" decodes to "Foo", and "a/Foo.case_Ull/x" decodes to "a/Foo/x".
      int basket = sourceString.indexOf(BASKET_CASE);
      if (basket == -1)
      {
         // not encoded, no overhead
         return sourceString;
      }
      StringBuilder sb = new StringBuilder(sourceString.length());
      int startPos = 0;
      final int basketLength = BASKET_CASE.length();
      do
      {
         // copy the name up to the encoding and skip the encoding, which has
         // one character per character of the name segment
         sb.append(sourceString, startPos, basket);
         // The length of the encoded run equals the length of the last segment already copied,
         // which is measured from the last '/' in the output. For "a/Foo" lastIndexOf gives 1 and
         // the length is 5 - 1 - 1 = 3.
         int lookBack = sb.lastIndexOf("/");
         int encodedLength = sb.length() - 1 - lookBack;
         startPos = basket + basketLength + encodedLength;
         basket = sourceString.indexOf(BASKET_CASE, startPos);
      }
      while (basket != -1);
      sb.append(sourceString.substring(startPos));
      return sb.toString();
   }

   /**
    * Encode a filename so that its case information can be restored: after the name,
    * {@link #BASKET_CASE} is appended followed by one 'U' or 'l' per character of the
    * last name segment, then the original suffix.
    * @param folderOrFileName name of folder or file
    * @return the case-encoded name
    */
   private static String caseEncodeFolderOrFileName(String folderOrFileName)
   {
      // Any existing encoding is removed first, so encoding the same name twice gives the same
      // result rather than stacking case runs.
      String noCase = dropCaseSpecificEncoding(folderOrFileName);
      StringBuilder sb = new StringBuilder(noCase);
      String suffix = null;
      // The suffix is split off first so that it is not encoded and can be appended again after
      // the case letters. For example, "MyMap.tra" becomes "MyMap.case_UlUll.tra".
      int ptr = sb.lastIndexOf(".");
      if (ptr != -1)
      {
         suffix = sb.substring(ptr);
         sb.delete(ptr, sb.length());
      }
      ptr = sb.length();
      sb.append(BASKET_CASE);
      // Only the last '/' segment is encoded. This matches dropCaseSpecificEncoding, which
      // measures the run back to the last '/'.
      for (int i = sb.lastIndexOf("/") + 1; i < ptr; i++)
      {
         sb.append(Character.isUpperCase(sb.charAt(i)) ? "U" : "l");
      }
      // add the physical suffix back
      if (suffix != null)
      {
         sb.append(suffix);
      }
      return sb.toString();
   }

   /**
    * Listener on the project group that forwards all structure changes to the project listeners.
    */
   private class ProjectGroupMapListener implements NestedMapListener
   {

      public void elementsInserted(NestedMapEvent e)
      {
         fireProjectGroupChange(e);
      }

      public void parentLost(NestedMapEvent e)
      {
         fireProjectGroupChange(e);
      }

      public void elementsRemoved(NestedMapEvent e)
      {
         fireProjectGroupChange(e);
      }

      public void structureChanged(NestedMapEvent e)
      {
         fireProjectGroupChange(e);
      }

      private void fireProjectGroupChange(NestedMapEvent e)
      {
         Project.this.fireProjectGroupChanged(e.getMap());
      }
   }
   
   private class AsNeededFilesContainer extends MultiFileContainer implements RootContainer
   {

      /**
       * Constructor for the as-needed files container.
       * 
       * @param name The container's name: {@link Project#EXTERNAL_DATA_GROUP_KEY} and {@link Project#TEST_OUTPUT_FILES_KEY} respectively.
       */
      AsNeededFilesContainer(String name)
      {
         // Separator '\0' means keys are not split into paths, so full file names are stored as
         // flat keys.
         setSeparator('\0'); // We will rely on the config files themselves for this.
         isLibrary = false;
         this.name = name;
      }

      @Override
      public String getFileName()
      {
         return getName();
      }

      @Override
      public boolean isLibrary()
      {
         return false;
      }

      @Override
      protected void findContents(ProjectFileFilter filter) throws ConfigFileIOException
      {
         throw new UnsupportedOperationException();
      }

      @Override
      public FileStatus getFileStatus()
      {
         throw new UnsupportedOperationException();
      }

      @Override
      public void setFileStatus(FileStatus newStatus)
      {
         throw new UnsupportedOperationException();
      }

      @Override
      public FileStatus getLastKnownFileStatus()
      {
         throw new UnsupportedOperationException();
      }

      @Override
      public void setLastKnownFileStatus(FileStatus newStatus)
      {
         throw new UnsupportedOperationException();
      }

      @Override
      public void refreshContents(MultiFileContainer fresh) throws ConfigFileIOException
      {
         throw new UnsupportedOperationException();
      }

      @Override
      public boolean hasChangedOutside()
      {
         /** Not used */
         return true;
      }

      @Override
      public RootContainer getRootContainer()
      {
         return this;
      }

      @Override
      public Project getProject()
      {
         return Project.this;
      }

      @Override
      public VersionNumber getTransformerVersionNumber()
      {
         return null;
      }

      @Override
      public UpgradeAction getUpgradeBehaviour()
      {
         return UpgradeAction.IGNORE;
      }

      @Override
      public void setUpgradeBehaviour(UpgradeAction behaviour)
      {
         throw new UnsupportedOperationException();
      }

      @Override
      public String getEncoding()
      {
         return null;
      }

      /**
       * Gets the file information for the given file.
       * @param fileName the name of the file to get information about
       * @return the file information or null if fileName is not a file
       */
      public FileStatus getFileStatus(String fileName)
      {
         return TransformerEnv.getFileStatus(fileName);
      }

      /**
       * Reads the entire contents of a binary file.
       * @param fileName the name of the file to read
       * @return the bytes read
       */
      public byte[] readBinaryFile(String fileName)
      {
         return TransformerEnv.readBinaryFile(fileName);
      }

      /**
       * Writes data to a binary file, replacing any existing contents.
       * @param fileName the name of the file to write
       * @param bytes the data to write
       * @return the file status
       */
      public FileStatus writeBinaryFile(String fileName, byte[] bytes)
      {
         return TransformerEnv.writeBinaryFile(fileName, bytes);
      }

      @Override
      public void setName(String xName)
      {
         throw new UnsupportedOperationException();
      }

      @Override
      public void setUnusable(String errorMessage)
      {
         throw new UnsupportedOperationException();
      }

      @Override
      public String getUnusableErrorMessage()
      {
         /** Not used */
         return null;
      }

      @Override
      public void finished()
      {
         // ignore
      }

      @Override
      public String toString()
      {
         return getClass().getSimpleName() + "@" + hashCode();
      }

   }


   /**
    * The map of the root containers of the project.
    */
   class RootContainers extends NestedMap implements HasProject
   {
      RootContainers()
      {
         setSeparator('\0');    // We will rely on the config files themselves for this.
      }

      /**
       * @return the owning Project
       */
      public Project getProject()
      {
         return Project.this;
      }
   }

   private static class DTBuilder extends NestedMap.Recursion
   {

      @Override
      public void branchPostCallback(NestedMap origin, NestedMap branch)
      {
         if (branch instanceof ConfigFileGroup)
         {
            ConfigFileGroup.class.cast(branch).buildDesignTime();
         }
      }
   }

   private class InbuiltDefinitionOpener extends NestedMap.Recursion
   {
      @Override
      public void leafCallback(NestedMap origin, NestedMapElement value)
      {
         ConfigFile file = (ConfigFile)value;
         if (!file.isOpen())
         {
            file.openWithoutListening(Project.this);
            ConfigObject co = file.getObject();
            if (co != null)
            {
               co.instantiateAllReferences();
            }
         }

      }
   }
   
   /**
    * Refresh the content of a data file (a ConfigFile without type) from its physical file.
    * @param file ConfigFile whose content should be refreshed
    */
   public static void refreshDataFile(ConfigFile file)
   {
      if (file.getType() == null)
      {
         try
         {
            SingleFileContainer existing = file.getContainer();
            if (existing instanceof PhysicalFile)
            {
               FileStatus f = TransformerEnv.getFileStatus(existing.getFileName());
               existing.refreshContent(f);
            }
         }
         catch (ConfigFileVanishedException e)
         {
            // Ignore files that vanished whilst refreshing.
         }
      }
   }
   
   public boolean isTestOutputInBuild()
   {
      return buildDiskFileLocator() != null;
   }

   /**
    * Closes a <code>ConfigFile</code> that was opened for the reference view.
    * @param cf ConfigFile that should be closed
    */
   public synchronized void closeFileOpenedForReferenceView(ConfigFile cf)
   {
      // Closing for the reference view is allowed only while a bulk change is in progress, when
      // endBulkChange rebuilds the view afterwards.
      if (!bulkChangeInProgress)
      {
         throw new IllegalStateException("Only close for Reference View during Bulk Change");
      }
      if (maintainReferences && cf.isOpen())
      {
         cf.closeWithoutListening(keepOpenForReferenceView);
      }
   }
   /**
    * Marks the user defined ConfigFileGroups above library or overriding ConfigFiles as library groups.
    */
   private void markLibraryConfigFileGroups()
   {
      // clear the markers first
      NestedMap.Recursion clearer = new NestedMap.Recursion()
      {
         @Override
         public boolean branchPreCallback(NestedMap origin, NestedMap branch)
         {
            ConfigFileGroup.class.cast(branch).setIsLibrary(false);
            return true;      
         }
      };
      // identify files that come from a library, and work upwards
      // to set the flag on the groups above them.
      NestedMap.Recursion setter = new NestedMap.Recursion()
      {
         @Override
         public void leafCallback(NestedMap origin, NestedMapElement value)
         {
            ConfigFile cf = (ConfigFile)value;
            NestedMap parent = cf.getParent();
            boolean setToTrueNeeded;

            if (cf.isPartOfLibrary())
            {
               setToTrueNeeded = true;
            }
            else if (cf.getProject().isConfigFileOverridden(cf))
            {
               // the file overrides a file which lives in a library.
               setToTrueNeeded = true;

            }
            else
            {
               setToTrueNeeded = false;
            }

            if (setToTrueNeeded)
            {
               while (parent instanceof ConfigFileGroup && !ConfigFileGroup.class.cast(parent).isLibrary())
               {
                  ConfigFileGroup parentCFG = ConfigFileGroup.class.cast(parent);
                  if (parentCFG.isUserDefined())
                  {
                     // only user defined groups are marked.
                     parentCFG.setIsLibrary(true);
                  }
                  parent = parentCFG.getParent();
               }
            }
         }
      };
      projectGroup.recurse(clearer);
      projectGroup.recurse(setter);
   }
   
   public static boolean isReservedLibraryName(String name)
   {
      // Reserved names are compared case-blind, and a library with such a logical name is ignored.
      return METADATA_FILE_KEY.equalsIgnoreCase(name)
               || PROJECTFILE_KEY.equalsIgnoreCase(name)
               || PROJECTDIR_KEY.equalsIgnoreCase(name)
               || EXTERNAL_DATA_GROUP_KEY.equalsIgnoreCase(name)
               || TEST_OUTPUT_FILES_KEY.equalsIgnoreCase(name);
   }
   
   private static class UpdateDataFilesRecursion extends NestedMap.Recursion
   {
      @Override
      public void leafCallback(NestedMap origin, NestedMapElement value)
      {
         final ConfigFile file = (ConfigFile)value;
         
         Project.refreshDataFile(file);
      }
   };


   /**
    * A basic upgrade decision maker that simply rejects project and library upgrades explicitly.
    */
   private static class RejectionDecisionMaker implements UpgradeDecisionMaker
   {
      /**
       * Every upgrade is rejected by throwing, so open fails on any older project or library.
       */
      public UpgradeAction shouldUpgradeProject(RootContainer container,
            String projectName) throws UpgradeException
      {
         String projVersion = "Unknown";
         RuntimeBuildInfo info = RuntimeBuildInfo.getInstance();
         VersionNumber currentVersion = info.getTransformerVersionNumber();
         try
         {
            VersionNumber versionNumber = container.getTransformerVersionNumber();
            if (versionNumber != null)
            {
               projVersion = versionNumber.toString();
            }
         }
         catch (Exception e)
         {
            // ignore
         }
         throw new UpgradeException("The Project " + projectName
            + " was created by an older version of Transformer.\n"
            + "Project version = " + projVersion
            + "\nCurrent Version = " + currentVersion.toString());
      }

      public UpgradeAction shouldUpgradeLibrary(RootContainer container, String libraryName) throws LibraryException
      {
         String projVersion = "Unknown";
         RuntimeBuildInfo info = RuntimeBuildInfo.getInstance();
         VersionNumber currentVersion = info.getTransformerVersionNumber();
         try
         {
            VersionNumber versionNumber = container.getTransformerVersionNumber();
            if (versionNumber != null)
            {
               projVersion = versionNumber.toString();
            }
         }
         catch (Exception e)
         {
            // ignore
         }
         throw new LibraryException("The Library " + libraryName
            + " was created by an older version of Transformer.\n"
            + "Library version = " + projVersion
            + "\nCurrent Version = " + currentVersion.toString());
      }

      public void displayUnsupportedLibraryWarning(Archive lib, String acceptableVersion) throws LibraryException
      {
         String libVersion = "Unknown";
         String libraryName = "Unknown";
         try
         {
            LibraryProlog p = lib.getProlog();
            libVersion = p.getLibraryVersion();
            libraryName = p.getLibraryName();
         }
         catch (Exception e)
         {
            // ignore
         }
         throw new LibraryException("The Library " + libraryName
            + " is not supported. Library version = " + libVersion
            + " Acceptable Version = " + acceptableVersion);
      }
   };

   /**
    * Recursion which finishes and empties every branch after its children have been visited.
    */
   private abstract static class BidFarewellRecursion implements NestedMapRecursion
   {

      /**
       * Children are visited first, and each branch is then finished and emptied after them.
       */
      public boolean branchPreCallback(NestedMap origin, NestedMap branch)
      {
         return true;
      }

      public void branchPostCallback(NestedMap origin, NestedMap branch)
      {
         if (branch instanceof Finishable)
         {
            ((Finishable)branch).finished();
         }
         // then remove all the children of the branch
         synchronized (branch)
         {
            branch.removeAll();
         }
      }
   }

   /**
    * BidFarewellRecursion applied to config files
    */
   private static class FinishConfigFilesRecursion extends BidFarewellRecursion
   {

      @Override
      public void leafCallback(NestedMap origin, NestedMapElement value)
      {
         ConfigFile file = (ConfigFile)value;
         file.sayGoodBye("ProjectClosed");
      }
   }
   
   /**
    * BidFarewellRecursion applied to containers
    */
   private static class FinishContainersRecursion extends BidFarewellRecursion
   {

      @Override
      public void leafCallback(NestedMap origin, NestedMapElement value)
      {
         if (value instanceof Finishable)
         {
            Finishable c = Finishable.class.cast(value);
            c.finished();
         }
      }
      
   }
   

   /**
    * Opens or closes each ConfigFile for the reference view, according to the reference maintenance setting
    */
   private class OpenOrCloseForReferenceView extends NestedMap.Recursion
   {
      private final IActionRequest action;

      private OpenOrCloseForReferenceView(IActionRequest action)
      {
         this.action = action;
      }

      @Override
      public void leafCallback(NestedMap origin, NestedMapElement value)
      {
         if (action != null)
         {
            action.checkForCancellation();
         }
         if (value instanceof ConfigFile)
         {
            ConfigFile cf = (ConfigFile)value;
            if (cf.relatesToConfigObject())
            {
               if (action != null)
               {
                  action.incrementProgress();
               }
               if (!cf.getProject().getMaintainReferences())
               {
                  if (!cf.isOpen())
                  {
                     return;
                  }
                  cf.closeWithoutListening(keepOpenForReferenceView);
               }
               else
               {
                  // A file is opened for the view only once. The view owner is a requestor in its
                  // own right and is checked so it is not added twice.
                  if (!cf.hasNonListeningRequestors()
                          || !cf.getNonListeningRequestors().contains(keepOpenForReferenceView))
                  {
                     try
                     {
                        cf.openWithoutListening(keepOpenForReferenceView);
                  
                        ConfigObject co = cf.getObject();
                        if (co != null)
                        {
                           co.instantiateAllReferences();
                        }
                     }
                     catch (ConfigFileVanishedException e)
                     {
                        // ignore files that have vanished
                     }
                  }
               }
            }
         }
      }
   }

   /**
    * Container handling for the tpj file.
    */
   private class TpjContainersOpener implements IRootContainerOpener
   {
      @Override
      public String getContainerId()
      {
         return "tpj";
      }

      @Override
      public String getProjectKey()
      {
         return Project.this.propertiesObject.getProjectKey();
      }

      @Override
      public String getProjectVersion()
      {
         return Project.this.propertiesObject.getProjectVersion();
      }

      @Override
      public String getProjectStatus()
      {
         return Project.this.propertiesObject.getProjectStatus().toString();
      }

      @Override
      public LibraryProlog getProlog()
      {
         return null;
      }

      @Override
      public RootContainerDefinition getRootContainerDefinition()
      {
         return Project.this.propertiesObject.getRootDirectoryDefinition();
      }

      @Override
      public void open()
      {
      }

      @Override
      public void reopen()
      {

      }

      @Override
      public MultiFileContainer getContainer()
      {
         RootContainerDefinition rcd = getRootContainerDefinition();
         if (rcd != null) 
         {
            // A fresh root directory is made on every call, so reopen needs no state of its own.
            MultiFileContainer rc = (MultiFileContainer)rcd.makeRootContainer(false);
            rc.setName(PROJECTDIR_KEY);
            return rc;
         }
         return null;
      }

      @Override
      public void addTransitiveDependencies(List<IRootContainerOpener> dependencyList)
      {
         
         Property libProp = Project.this.propertiesObject.getProjectProperty("libraries");

         if (libProp != null)
         {
            LookupTable libraries = (LookupTable)libProp.getValue();
            libraries.stream().forEach(te -> addTransitiveDependency(dependencyList, te));
         }

         Property extLibProp = Project.this.propertiesObject.getProjectProperty("externalLibraries");

         if (extLibProp != null)
         {
            LookupTable libraries = (LookupTable)extLibProp.getValue();
            // For external libraries, only Maven dependencies are scanned, and only their
            // translator-library dependencies become root containers.
            libraries.stream()
                    .map(te -> (DiskFileLocator) te.getOut())
                    .filter(DiskFileLocator::isMavenDependency)
                    .map(DiskFileLocator::getTransitiveDependencies)
                    .flatMap(Collection::stream)
                    .filter(ProjectUtils::isTranslatorLib)
                    .forEach(dependencyList::add);
         }
      }

      private void addTransitiveDependency(List<IRootContainerOpener> dependencyList,
             TableEntry te)
      {
         String libName = (String) te.getIn();
         // Reserved logical names would clash with the built-in root container keys, so such
         // libraries are skipped.
         if (Project.isReservedLibraryName(libName))
         {
            TransformerEnv.printWarning("Library " + libName + " has a reserved name as Logical Name and will be ignored\n");
         }
         else
         {
            RootContainerDefinition rcd = (RootContainerDefinition) te.getOut();
            dependencyList.add(new RootContainerDefinitionOpener(libName, rcd));
            DiskFileLocator locator = rcd.getLocalConfigServerDefinition();
            if (locator != null && locator.isMavenDependency()){
                locator.getTransitiveDependencies()
                .stream()
                //Check that the dependency is a translator lib before adding it to list of library dependencies to be added
                .filter(ProjectUtils::isTranslatorLib)
                .forEach(dependencyList::add);
            }
         }
      }
   }
}
