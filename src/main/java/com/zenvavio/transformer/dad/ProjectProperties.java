/*
 * Holds a project's settings as a property set built from a bundled XML template of property
 * definitions, and offers typed getters and setters over it. The constructor loads the template.
 * The first design-time pass builds the property set, resets disk locators and loads the
 * schema-locations table. The second pass checks the project key, version and Maven coordinates,
 * and marks any bad value unusable. Lookups try the built property set first and then the raw
 * property list. Schema-location methods rely on the cached table, which is set in the first build
 * pass and cleared on unbuild.
 */
package com.zenvavio.transformer.dad;

import com.zenvavio.transformer.configfiles.ConfigFile;
import com.zenvavio.transformer.configfiles.ConfigFileStructureException;
import com.zenvavio.transformer.configfiles.ConfigUpdater;
import com.zenvavio.transformer.configfiles.DiskFileLocator;
import com.zenvavio.transformer.configfiles.GroupName;
import com.zenvavio.transformer.configfiles.ProjectKeyAndVersionUtils;
import com.zenvavio.transformer.configfiles.ProjectReleaseStatus;
import com.zenvavio.transformer.configfiles.RootContainerDefinition;
import com.zenvavio.transformer.tbeans.propertyeditors.LookupTableEditor;
import com.zenvavio.transformer.util.NestedMap;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Optional;
import java.util.function.Function;

public class ProjectProperties extends PropertyValueSet
{
	public static final String SOURCE_WORD = "Source";
	public static final String DESTINATION_WORD = "Destination";
	/**
	 * These names are the keys used to look up definitions in the template and values in the
	 * property set.
	 */
	public static final String LIBRARIES_PROPERTY = "libraries";
	public static final String EXTERNAL_LIBRARIES_PROPERTY = "externalLibraries";
	public static final String ROOT_DIR_PROPERTY = "rootDirectory";
	public static final String BUILD_DIR_PROPERTY = "buildDirectory";
	public static final String MAVEN_GROUP_ID = "mavenGroupId";
	public static final String MAVEN_ARTIFACT_ID = "mavenArtifactId";
	public static final String DATA_SOURCES_PROPERTY = "dataSourcesFile";
	public static final String SCHEMA_LOCATIONS_PROPERTY = "schemaLocations";
	public static final String PREFERENCES_PROPERTY = "project-preferences";
	public static final String VERSION_CONTROL_ID_PROPERTY = "versionControl";
	public static final String PROJECT_KEY = "projectPrefix";
	public static final String PROJECT_VERSION = "projectVersion";
	public static final String PROJECT_STATUS = "projectStatus";
	public static final String PROJECT_DESCRIPTION = "projectDescription";
	public static final String LIBRARY_BUILD_PROPERTY = "libraryBuild";
	public static final String LIBRARY_NAME_PROPERTY = "libraryName";
	public static final String SERVICE_BUILDER_PROPERTY = "serviceBuilder";

	public static final String INCLUDE_LIBRARIES_PROPERTY = "includeLibraries";
	public static final String SELECTED_GROUPS_PROPERTY = "selectedGroups";
	public static final String IMAGE_REFERENCE_PROPERTY = "imageReference";


	public static final String GENERATE_MSG_PROFILES_PROPERTY = "generateContainerMsgParseProfiles";
	public static final String GENERATE_MAP_PROFILES_PROPERTY = "generateContainerMappingProfiles";
	public static final String GENERATE_SERVICEOPERATION_PROFILES_PROPERTY = "generateContainerServiceOperationProfiles";
	public static final String CUSTOM_PROFILES_PROPERTY = "generateContainerCustomProfiles";
	
	public static final String IS_FOR_MYSTANDARDS = "isForMyStandards";

	/**
	 * Loaded once by the constructor. makeRootDirectoryMandatory can still change it until the
	 * property set is made.
	 */
	private final PropertyDefinitionSet propertyDefinitions;
	/**
	 * Either the table already stored under the schema-locations property or a fresh one that is
	 * not yet attached to any property; null outside a build.
	 */
	private LookupTable schemaLocations;
	/**
	 * Reads the template line by line and joins the lines without separators, so line breaks in
	 * the XML are dropped. Any read or structure error becomes an IllegalStateException, so a bad
	 * template makes construction fail.
	 */
	public ProjectProperties()
	{
		final Class<?> thisClass = ProjectProperties.class;
		final String loadPath = "/com/zenvavio/transformer/templates/ProjectProperties.xml";
		InputStream in = thisClass.getResourceAsStream(loadPath);
		try (BufferedReader br = new BufferedReader(new InputStreamReader(in)))
		{
			StringBuilder fileString = new StringBuilder();
			String line;
			while ((line = br.readLine()) != null)
			{
				fileString.append(line);
			}
			propertyDefinitions = new PropertyDefinitionSet();
			propertyDefinitions.setFromXML("PropertiesTemplate", fileString.toString());
		}
		catch (ConfigFileStructureException | IOException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Throws once the property set exists, so this must run before the first design-time pass.
	 */
	public void makeRootDirectoryMandatory()
	{
		if (isPropertySetMade()) throw new IllegalStateException("Cannot change root directory definition once property set made");
		propertyDefinitions.getPropertyDefinition(ROOT_DIR_PROPERTY).setOptional(false, null);
	}
	public PropertyDefinitionSet getPropertyDefinitionSet()
	{
		return propertyDefinitions;
	}

	@Override
	protected void buildDesignTime1PostChildren()
	{
		// The definitions get the project before the property set is made from them.
		propertyDefinitions.setProject(getProject());
		makePropertySet(new PropertyDefinitionSet[] { propertyDefinitions }, null);
		//reset any disk file/project properties
		for (int i = 0; i < getPropertyCount(); i++)
		{
			Property prop = getProperty(i);
			Object o = prop.getValue();
			if (o instanceof DiskFileLocator)
			{
				((DiskFileLocator) o).reset();
			}
			else if (o instanceof RootContainerDefinition)
			{
				DiskFileLocator lcsd = ((RootContainerDefinition) o).getLocalConfigServerDefinition();
				if (lcsd != null)
				{
					lcsd.reset();
				}
			}
		}
		// Runs after makePropertySet because getProjectProperty reads the built set.
		loadSchemaLocations();
	}

	@Override
	protected void buildDesignTime2PostChildren()
	{
		// The superclass pass runs first, then the string checks on the built values.
		super.buildDesignTime2PostChildren();
		PropertySet ps = dgetPropertySet();
	
	
		//project key, version and maven coordinates
		validateStringProperty(PROJECT_KEY, ps, ProjectKeyAndVersionUtils::getProjectKeySyntaxError); 
		validateStringProperty(PROJECT_VERSION, ps, ProjectKeyAndVersionUtils::getVersionSyntaxError); 
		validateStringProperty(MAVEN_GROUP_ID, ps, ProjectKeyAndVersionUtils::getGroupIdSyntaxError); 
		validateStringProperty(MAVEN_ARTIFACT_ID, ps, ProjectKeyAndVersionUtils::getArtifactIdSyntaxError); 
		
		resetChildErrorFlags();
	}
	/**
	 * The function returns an error message only when the value is invalid, and that message goes
	 * to setUnusable. An unset property gives a null actual property and is skipped.
	 */
	private void validateStringProperty(String propertyName, PropertySet ps,
		Function<String, Optional<String>> validationFunction)
	{
		int idx = ps.indexForName(propertyName);
		Property prop = ps.getActualProperty(idx);

		if(prop != null) 
		{
			String pvalue = (String)prop.getValue();
			validationFunction.apply(pvalue).ifPresent(prop::setUnusable);
		}
	}

	@Override
	protected void unbuildDesignTime()
	{
		schemaLocations = null;
	}

	/**
	 * Returns the effective property when the template defines the name. Otherwise it scans the
	 * raw properties by name, which finds properties added outside the template, and returns null
	 * when none match.
	 */
	public Property getProjectProperty(final String propertyName)
	{
		PropertySet p = dgetPropertySet();
		int index = p.indexForName(propertyName);
		if (index != -1)
		{
			return (p.getEffectiveProperty(index));
		}

		int count = getPropertyCount();
		for (int i = 0; i < count; i++)
		{
			Property property = getProperty(i);
			if (property.getName().strequals(propertyName)) return (property);
		}
		return (null);
	}

	/**
	 * For a string value such as "/work/proj", a definition is built for that path. A
	 * DiskFileLocator is wrapped in a new definition. Any other type, or a null value, yields
	 * null. Every definition returned has the project set on it.
	 */
	public RootContainerDefinition getRootDirectoryDefinition()
	{
		Property p = (getProjectProperty(ROOT_DIR_PROPERTY));
		if (p != null)
		{
			RootContainerDefinition rcd = null;
			Object o = p.getValue();
			//root directory may be a DiskFileLocator, a RootContainerDefinition or a path string
			if (o instanceof DiskFileLocator)
			{
				rcd = new RootContainerDefinition();
				DiskFileLocator dpfv = (DiskFileLocator) o;
				rcd.setLocalConfigServerDefinition(dpfv);
			}
			else if (o instanceof RootContainerDefinition)
			{
				rcd = (RootContainerDefinition) p.getValue();
			} 
			else if (o instanceof String)
			{
				String s = (String)o;
				rcd = RootContainerDefinition.makeRootContainerDefinitionForPath(s);
			}

			if (rcd != null)
			{
				rcd.setProject(getProject());

				return (rcd);
			}
		}
		return (null);
	}
	/**
	 * Returns null when there is no definition or when the definition has no local locator.
	 */
	public String getRootDirectoryPath()
	{
		RootContainerDefinition rcd = getRootDirectoryDefinition();
		if (rcd != null && rcd.getLocalConfigServerDefinition() != null)
		{
			rcd.setProject(getProject());
			return (rcd.getLocalConfigServerDefinition().getAbsolutePath());
		}
		return (null);
	}
	

	//adds each ';'-separated path as a library
	public void setLibraries(String librariesList)
	{
		// Logical names are "name" plus the index, so "a;b" adds name0 and name1. An empty string
		// still adds one library with an empty path, and calling this twice adds the same names
		// again.
		String[] libs = librariesList.split(";");
		for (int i = 0; i < libs.length; i++)
		{
			RootContainerDefinition rcd = new RootContainerDefinition();
			DiskFileLocator df = new DiskFileLocator(libs[i]);
			rcd.setLocalConfigServerDefinition(df);
			addLibrary("name" + i, rcd);
		}
	}

	/**
	 * Replaces an existing description property, or adds one if none exists, with the originator
	 * passed on.
	 */
	public void setDescription(final String description, final ConfigUpdater originator)
	{
		Property newP = Property.createPropertyValue(PROJECT_DESCRIPTION, "text", description);
		Property p = (getProjectProperty(PROJECT_DESCRIPTION));
		if (p == null)
		{
			addProperty(newP, originator);
		}
		else
		{
			replaceProperty(p, newP, originator);
		}
	}


	/**
	 * Uses the same replace-or-add pattern as setDescription, storing the key as a plain string
	 * value.
	 */
	public void setProjectKey(final String prefix, final ConfigUpdater originator)
	{
		Property newP = Property.createStringValue(PROJECT_KEY, prefix);
		Property p = (getProjectProperty(PROJECT_KEY));
		if (p == null)
		{
			addProperty(newP, originator);
		}
		else
		{
			replaceProperty(p, newP, originator);
		}
	}
	
	public String getProjectKey()
	{
		return getStringProperty(PROJECT_KEY);
	} 
	
	public String getProjectVersion()
	{
		return getStringProperty(PROJECT_VERSION);
	} 	
	
	/**
	 * A missing or unrecognised status string maps to NA instead of null.
	 */
	public ProjectReleaseStatus getProjectStatus()
	{
		String s = getStringProperty(PROJECT_STATUS); 
		ProjectReleaseStatus status = ProjectReleaseStatus.getStatusForString(s);
		return status != null ? status : ProjectReleaseStatus.NA;
	}
	public String getMavenGroupId()
	{
		return getStringProperty(MAVEN_GROUP_ID);
	}
	public String getMavenArtifactId()
	{
		return getStringProperty(MAVEN_ARTIFACT_ID);
	}
	
	/**
	 * A missing property or a null value gives NONE. Any other value's text must match a constant
	 * name exactly, or valueOf throws IllegalArgumentException.
	 */
	public LibraryBuild getLibraryBuild() {
	
		Property property = getProjectProperty(LIBRARY_BUILD_PROPERTY);
		LibraryBuild value = LibraryBuild.NONE;
		if (property != null)
		{
			Object propertyValue = property.getValue();
			if (propertyValue != null)
			{
				value = LibraryBuild.valueOf(propertyValue.toString());
			}
		}

		return value;
	}

	/**
	 * On first use the libraries table is built from the template's definition and stored as a new
	 * property. The entry is added to the table before its in and out values are set, and neither
	 * step passes an updater.
	 */
	public void addLibrary(final String logicalName, final RootContainerDefinition definition)
	{
		LookupTable linfo;
		PropertyDefinitionSet pdefSet = getPropertyDefinitionSet();
		PropertyDefinition pdefLibs = pdefSet.getPropertyDefinition(LIBRARIES_PROPERTY);
		Property p = (getProjectProperty(LIBRARIES_PROPERTY));
		if (p == null)
		{
			linfo = LookupTableEditor.makeLookupTable(pdefLibs);
			p = Property.createLookupTableValue(LIBRARIES_PROPERTY, linfo);
			addProperty(p, null);
		}
		else
		{
			linfo = (LookupTable) p.getValue();
		}
		TableEntry newEntry = new TableEntry();
		linfo.addTableEntry(newEntry, null);
		newEntry.setIn(logicalName, null);
		newEntry.setOut(definition, null);
	}
	/**
	 * Names match without regard to case, so "Orders" updates an existing "orders" entry instead
	 * of adding a second one.
	 */
	public void setSchemaLocation(String mdgName, String schemaLocation, ConfigUpdater updater)
	{
		int entryCount = schemaLocations.getTableEntryCount();
		boolean foundIt = false;
		for (int i = 0; i < entryCount; i++)
		{
			TableEntry te = schemaLocations.getTableEntry(i);
			if (te.getIn().toString().equalsIgnoreCase(mdgName))
			{
				te.setOut(schemaLocation, updater);
				foundIt = true;
				break;
			}
		}
		if (!foundIt)
		{
			TableEntry te = new TableEntry();
			te.setIn(mdgName, null);
			te.setOut(schemaLocation, null);
			schemaLocations.addTableEntry(te, updater);
			// A table created by loadSchemaLocations has no container yet, so the first new entry
			// also stores it as the schema-locations property.
			if (schemaLocations.getContainingObject() == null)
			{
				Property p = Property.createLookupTableValue(SCHEMA_LOCATIONS_PROPERTY, schemaLocations);
				addProperty(p, updater);
			}
		}
		//delete any xml namespaces
		Object o = getProject().getProjectGroup().getBranch(NestedMap.joinKeys(GroupName.MESSAGE_DEFINITION_GROUPS.toString(), mdgName));
		if (o != null)
		{
			com.zenvavio.transformer.configfiles.configfilegroups.MessageDefinitionGroup mdgcf = (com.zenvavio.transformer.configfiles.configfilegroups.MessageDefinitionGroup) o;
			ConfigFile cf = mdgcf.getPropertiesFile();
			// The namespace is cleared only when the group's properties file has a loaded object.
			if (cf != null && cf.getObject() != null)
			{
				MessageDefinitionGroup mdg = (MessageDefinitionGroup) cf.getObject();
				mdg.clearXMLNamespace();
			}
		}
	}
	/**
	 * Uses the first entry whose name matches without regard to case, and returns null when none
	 * matches.
	 */
	public String getSchemaLocation(String mdgName)
	{
		int index = getSchemaLocationIndex(mdgName);
		if (index > -1)
		{
			TableEntry te = schemaLocations.getTableEntry(index);
			return (te.getOut().toString());
		}
		return (null);
	}
	/**
	 * Removes only the first matching entry and does nothing when no entry matches.
	 */
	public void removeSchemaLocation(String mdgName, ConfigUpdater updater)
	{
		int index = getSchemaLocationIndex(mdgName);
		if (index > -1)
		{
			schemaLocations.removeTableEntry(index, updater);
		}
	}

	/**
	 * Returns the value's toString, or null when the property or its value is missing.
	 */
	public String getStringProperty(final String propertyName)
	{
		Property p = (getProjectProperty(propertyName));
		return (p != null && p.getValue() != null ? p.getValue().toString() : null);
	}
	/**
	 * Returns -1 when no entry matches, and callers test for that value.
	 */
	private int getSchemaLocationIndex(String mdgName)
	{
		int entryCount = schemaLocations.getTableEntryCount();
		for (int i = 0; i < entryCount; i++)
		{
			TableEntry te = schemaLocations.getTableEntry(i);
			if (te.getIn().toString().equalsIgnoreCase(mdgName))
			{
				return (i);
			}
		}
		return (-1);
	}
	/**
	 * Without a stored property, an empty table is made from the template definition with the
	 * matching name; the loop does not stop early, so the last match wins. A template without that
	 * definition throws.
	 */
	private void loadSchemaLocations()
	{
		Property p = getProjectProperty(SCHEMA_LOCATIONS_PROPERTY);
		if (p == null)
		{
			int count = propertyDefinitions.getPropertyDefinitionCount();
			for (int i = 0; i < count; i++)
			{
				PropertyDefinition pdef = propertyDefinitions.getPropertyDefinition(i);
				if (pdef.getName().strequals(SCHEMA_LOCATIONS_PROPERTY))
				{
					schemaLocations = LookupTableEditor.makeLookupTable(pdef);
				}
			}
			if (schemaLocations == null)
			{
				throw new IllegalStateException("No Schema Locations property found!");
			}
		}
		else
		{
			schemaLocations = (LookupTable) p.getValue();
		}
	}
}
