/*
 * Represents an exposed service as a root configuration object with a description, a name and a
 * smart reference to its deployment target. Its XML mapping comes from a lazily built descriptor
 * container that adds three local fields to the inherited PropertyValueSet descriptors. The first
 * design-time build phase combines the common property definitions, loaded once from a template
 * resource, with the target's TBeanInfo definitions and uses project-derived defaults. The second
 * phase checks the syntax of the key, version, group and artifact id properties. A builder TBean
 * is then created on demand, and operations are read from the sibling config files in the same
 * group.
 */
package com.zenvavio.transformer.dad;

import com.zenvavio.transformer.OverriddenProperties;
import com.zenvavio.transformer.configfiles.ConfigDecodable;
import com.zenvavio.transformer.configfiles.ConfigDecodableDecoder;
import com.zenvavio.transformer.configfiles.ConfigFile;
import com.zenvavio.transformer.configfiles.ConfigFileGroup;
import com.zenvavio.transformer.configfiles.ConfigFileNamerUtils;
import com.zenvavio.transformer.configfiles.ConfigFileStructureException;
import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.configfiles.ConfigUpdater;
import com.zenvavio.transformer.configfiles.DescriptorsContainer;
import com.zenvavio.transformer.configfiles.GroupName;
import com.zenvavio.transformer.configfiles.OrderedXMLFieldDescriptors;
import com.zenvavio.transformer.configfiles.Project;
import com.zenvavio.transformer.configfiles.ProjectKeyAndVersionUtils;
import com.zenvavio.transformer.configfiles.ProjectReleaseStatus;
import com.zenvavio.transformer.configfiles.RootObject;
import com.zenvavio.transformer.configfiles.SmartReference;
import com.zenvavio.transformer.configfiles.XMLFieldDescriptor;
import com.zenvavio.transformer.dad.simpletypes.Description;
import com.zenvavio.transformer.dad.simpletypes.Name;
import com.zenvavio.transformer.dad.smartreferences.ServiceBuilderInfoReference;
import com.zenvavio.transformer.exposedservices.ExposedServiceException;
import com.zenvavio.transformer.tbeans.TBean;
import com.zenvavio.transformer.tbeans.propertytypes.OptionPropertyValue;
import com.zenvavio.transformer.util.LazyList;
import com.zenvavio.validation.ValidatedValue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

public class ExposedService
extends PropertyValueSet
implements HasDescription, RootObject
{
    private Description _description;

	// getters/setters
	@Override
    public Description getDescription() { return _description; }
	/**
	 * Fires a change notification with both the old and new values; the property name passed here
	 * must match the descriptor field name "Description".
	 */
	@Override
	public void setDescription(Description aValue, ConfigUpdater originator)
    {
        Description existing = this.getDescription();
        _description = aValue;
        fireChangedNotification("Description", -1, existing, aValue, originator);
    }

    private Name _name;

	// getters/setters
	@Override
    public Name getName() { return _name; }
	@Override
	public void setName(Name aValue, ConfigUpdater originator)
    {
        Name existing = this.getName();
        _name = aValue;
        fireChangedNotification("name", -1, existing, aValue, originator);
    }

    private ServiceBuilderInfoReference _deploymentTargetReference;
	public ServiceBuilderInfoReference getDeploymentTargetReference() { return _deploymentTargetReference; }
	/**
	 * The reference must be owned by this object, as the assert checks. The old reference is
	 * finished before it is replaced, and the new one is registered through setReferenceState.
	 */
	public void setDeploymentTargetReference(ServiceBuilderInfoReference aValue, ConfigUpdater originator)
    {
		assert ((aValue == null) || (aValue.getContainingObject() == this));
        ServiceBuilderInfoReference existing = this.getDeploymentTargetReference();
		if (existing != null) { existing.finished(); }
        _deploymentTargetReference = aValue;	this.setReferenceState(aValue);
        fireChangedNotification("deploymentTarget", -1, existing, aValue, originator);
    }
	/**
	 * Wraps the name in a new reference owned by this object; a null name clears the deployment
	 * target.
	 */
	public void setDeploymentTargetReference(String aName, ConfigUpdater originator)
	{
		ServiceBuilderInfoReference ref = null;
		if (aName != null)
		{	ref = new ServiceBuilderInfoReference(this, aName);	}
		this.setDeploymentTargetReference(ref, originator);
	}


    /**
     * Keys shared by the property set and the properties map; the dget and getMaven accessors
     * below read values back under these names.
     */
    public static final String
    PROPNAME_PROJECT_KEY = "Package",
    PROPNAME_SERVICE_VERSION = "ServiceVersion",
    PROPNAME_SERVICE_STATUS = "ServiceStatus",
    
    PROPNAME_SERVICE_GROUP_ID = "mavenGroupId", // Maven group ID
    PROPNAME_SERVICE_ARTIFACT_ID = "mavenArtifactId", // Maven artifact ID
    
    PROPNAME_LANGUAGE_LEVEL = "JavaLanguageLevel"; // Java language level
    
    /**
     * Cache shared by all instances, filled lazily by the synchronized
     * getCommonPropertyDefinitions.
     */
    private static PropertyDefinitionSet _commonProperties;
	
	// initialisation
	@Override
	public void init()
    {
        super.init();
        _description = null;
        _name = null;
        _deploymentTargetReference = null;
    }
	
	// construction
	@Override
    protected void endConstructionImpl(ConfigDecodableDecoder decoder, ConfigDecodable parent)
    throws ConfigFileStructureException
    {
		super.endConstructionImpl(decoder, parent);
        ConfigObject.endConstruction(ExposedServiceDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptors(), ExposedServiceDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptorsOffset(), false, this);
	}

    /**
     * Holder class, so the descriptor container is built only on first access and no earlier than
     * that.
     */
    private static class ExposedServiceDescriptorsHolder
    {
		private static final DescriptorsContainer DESCRIPTORS_CONTAINER = new DescriptorsContainer(
                    ExposedService.class,
                    PropertyValueSet.getPropertyValueSetDescriptors(),
                    makeExposedServiceDescriptors(),
                    null);
	}

	/**
	 * Field names here are the same strings passed to fireChangedNotification by the setters.
	 */
	private static Collection<XMLFieldDescriptor> makeExposedServiceDescriptors()
    {
		List<XMLFieldDescriptor> descriptors = new ArrayList<>();
        descriptors.add(new XMLFieldDescriptor("Description", "tmd:Description", XMLFieldDescriptor.ELEMENT_REP, 0, 1));
        descriptors.add(new XMLFieldDescriptor("name", "tmd:Name", XMLFieldDescriptor.ATTRIBUTE_REP, 1, 1));
        descriptors.add(new XMLFieldDescriptor("deploymentTarget", "tmd:ServiceBuilderInfoReference", XMLFieldDescriptor.ATTRIBUTE_REP, 1, 1));                    
        return descriptors;
    }
	protected static OrderedXMLFieldDescriptors getExposedServiceDescriptors()
    { return ExposedServiceDescriptorsHolder.DESCRIPTORS_CONTAINER.getDescriptors(); }
	@Override
	protected OrderedXMLFieldDescriptors getDescriptors()
    { return ExposedService.getExposedServiceDescriptors(); }
    /**
     * Appends the deployment target to the inherited references. An empty result returns the
     * shared empty array. An existing SmartReference array is returned as is; otherwise each
     * element is copied into a new array of the counted size.
     */
    @Override
	protected SmartReference[] getFieldValuesOfTypeSmartReference()
    {
    	Object list = super.getFieldValuesOfTypeSmartReference();
    	if (_deploymentTargetReference != null)	{ list = LazyList.add(list, _deploymentTargetReference); }
    	int size = LazyList.size(list);
		if (size == 0)
        {
			return EMPTY_SMARTREF_ARRAY;
		}
        else if (list instanceof SmartReference[]) { return (SmartReference[])list; }
        else
		{
			SmartReference[] refs = new SmartReference[size];
			for (int i = 0; i < size; i += 1) {	refs[i] = (SmartReference)LazyList.get(list, i);	}
			return refs;
		}
	}

    /**
     * Same merging as for smart references, in this order: inherited values, then description,
     * then name; each one is added only when non-null.
     */
    @Override
	protected ValidatedValue[] getFieldValuesOfTypeSimple()
    {
    	Object list = super.getFieldValuesOfTypeSimple();
    	if (_description != null) { list = LazyList.add(list, _description); }
        if (_name != null) { list = LazyList.add(list, _name); }
    	int size = LazyList.size(list);
		if (size == 0)
        {
			return EMPTY_SIMPLE_ARRAY;
		}
        else if (list instanceof ValidatedValue[]) { return (ValidatedValue[])list; }
        else
		{
			ValidatedValue[] values = new ValidatedValue[size];
			for (int i = 0; i < size; i += 1) { values[i] = (ValidatedValue)LazyList.get(list, i); }
			return values;
		}
	}
    
    /**
     * Clears the cached builder so that dgetBuilder rebuilds it after this phase.
     */
    @Override
	protected void buildDesignTime1PostChildren()
    {
        super.buildDesignTime1PostChildren();
		d_builder = null;
        
        // Slot 0 holds the common definitions; slot 1 stays null unless the deployment target
        // resolves to a TBeanInfo.
        PropertyDefinitionSet[] pdefs = new PropertyDefinitionSet[2];
        pdefs[0] = getCommonPropertyDefinitions();
        if (_deploymentTargetReference != null)
        {
            TBeanInfo tbi = (TBeanInfo) (_deploymentTargetReference.getObject());
            // The target's own references are instantiated before its definitions are used.
            if (tbi != null) { tbi.instantiateAllReferences(); pdefs[1] = tbi; }
        }
        
        Project project = getProject();
        ProjectProperties projProps = project.getProperties();
        
        // A separate value set holds defaults taken from the project: its key, its version, its
        // status as a string, and null group and artifact ids.
        PropertyValueSet projectDefaults = new PropertyValueSet();
        projectDefaults.setProject(project);
        projectDefaults.makePropertySet(ExposedService.getCommonPropertyDefinitions());
        PropertySet defaultsPSet = projectDefaults.dgetPropertySet();
        defaultsPSet.setActualValue(new Name(PROPNAME_PROJECT_KEY), projProps.getProjectKey(), null);
        defaultsPSet.setActualValue(new Name(PROPNAME_SERVICE_VERSION), projProps.getProjectVersion(), null);
        defaultsPSet.setActualValue(new Name(PROPNAME_SERVICE_STATUS), projProps.getProjectStatus().toString(), null);
        String defaultGroupId = null;
        defaultsPSet.setActualValue(new Name(PROPNAME_SERVICE_GROUP_ID), defaultGroupId, null);

        String defaultArtifactId = null;
        defaultsPSet.setActualValue(new Name(PROPNAME_SERVICE_ARTIFACT_ID), defaultArtifactId, null);

        projectDefaults.makePropertySet(getCommonPropertyDefinitions());
        
        // Builds this object's property set from both definition sets, with the project defaults
        // as the single fallback value set.
        makePropertySet(pdefs, new PropertyValueSet[]{projectDefaults});
	}
    
    /**
     * Each check runs on the property set built in phase 1; the child error flags are reset once
     * all checks are done.
     */
    @Override
	protected void buildDesignTime2PostChildren()
    {
        super.buildDesignTime2PostChildren();
        
        PropertySet ps = dgetPropertySet();
        
        validateStringProperty(PROPNAME_PROJECT_KEY, ps, ProjectKeyAndVersionUtils::getProjectKeySyntaxError);
        validateStringProperty(PROPNAME_SERVICE_VERSION, ps, ProjectKeyAndVersionUtils::getVersionSyntaxError);
        validateStringProperty(PROPNAME_SERVICE_GROUP_ID, ps, ProjectKeyAndVersionUtils::getGroupIdSyntaxError);
        validateStringProperty(PROPNAME_SERVICE_ARTIFACT_ID, ps, ProjectKeyAndVersionUtils::getArtifactIdSyntaxError);
        resetChildErrorFlags();
    }
    
    /**
     * Looks the property up by name and skips it when no actual value exists. If the check returns
     * an error message, the property is marked unusable with that message. For example, a version
     * that fails getVersionSyntaxError gets its error text passed to setUnusable.
     */
    private void validateStringProperty(String propertyName, PropertySet ps, Function<String, Optional<String>> validationFunction)
    {
        int idx = ps.indexForName(propertyName);
        Property prop = ps.getActualProperty(idx);
        if (prop != null)
        {
            String pvalue = (String) prop.getValue();
            Optional<String> error = validationFunction.apply(pvalue);
            error.ifPresent(prop::setUnusable);
        }
    }
    
    /**
     * DEFAULT_PACKAGE is the fallback package for getOldStyleProjectKey;
     * OVERRIDDEN_DEFAULT_PACKAGE is the key looked up first in the overridden properties.
     */
    public static final String
    DEFAULT_PACKAGE = "com.zenvavio.transformer.exposedservices",
    OVERRIDDEN_DEFAULT_PACKAGE = "com.zenvavio.transformer.exposedservices.DefaultPackage";
	
    /**
     * Cached builder, cleared by buildDesignTime1PostChildren and unbuildDesignTime.
     */
    private TBean d_builder;
	/**
	 * Builds only when nothing is cached and neither this object nor a child is in error. The
	 * deployment target reference must be non-null here. If the target does not resolve, null is
	 * returned and the build is tried again on the next call. Otherwise the configuration is
	 * validated before its TBean is cached.
	 */
	public TBean dgetBuilder()
    {
		if ((d_builder == null) && !(this.isInError()) && !(this.isChildInError()))
        {
            ServiceBuilderInfo sbi = (ServiceBuilderInfo)_deploymentTargetReference.getObject();
            if (sbi != null)
            {
                TBeanConfiguration config = new TBeanConfiguration(_deploymentTargetReference, this);
                config.validate();
                d_builder = config.getTBean();
            }
        }
		return d_builder;
    }
    
    /**
     * Drops the builder so that a later build cannot return one made from old property values.
     */
    @Override
    protected void unbuildDesignTime()
    {
        super.unbuildDesignTime();
        d_builder = null;
    }
    
    /**
     * Reads the "DataSourceFactory" property as a class name and creates an instance through its
     * no-argument constructor. Returns null when the property is absent. Any reflection failure is
     * wrapped in ExposedServiceException.
     */
    public Object getDataSourcesFactory()
    {
        Map map = dgetPropertiesMap();
        String dsFactoryName = (String)map.get("DataSourceFactory");
        Object result = null;
        if (dsFactoryName != null)
        {
			try
			{
				Class<?> dsFactoryClass = Class.forName(dsFactoryName);
				Constructor<?> declaredConstructor = dsFactoryClass.getDeclaredConstructor();
				result = declaredConstructor.newInstance();
			}
			catch(ClassNotFoundException | NoSuchMethodException | InstantiationException | IllegalAccessException | InvocationTargetException ex)
			{
				throw new ExposedServiceException("Unable to get the data sources factory", ex);
			}
        }
        return result;
    }

    /**
     * Returns every other config file in the parent group of this object's file. The result is
     * empty when there is no config file or no parent group.
     */
    public Collection<ConfigFile> getOperationConfigFiles()
    {
        Collection<ConfigFile> result = new ArrayList<>();
        ConfigFile cf = getConfigFile();
        ConfigFileGroup cfg = (cf == null) ? null : (ConfigFileGroup)(cf.getParent());
        if (cfg != null)
        {
            for (String name : cfg.getNames())
            {
                ConfigFile element = (ConfigFile)cfg.get(name);
                if (element != cf) { result.add(element); }
            }
        }
        return result;
    }
    /**
     * Unlike getOperationConfigFiles, this assumes a config file and a parent group exist. The
     * named file is opened without a listener if needed, and the operation's references are
     * instantiated before it is returned. Returns null when the file or its object is missing.
     */
    public ExposedServiceOperation getOperation(String name)
    {
        ConfigFile cf = getConfigFile();
        ConfigFileGroup cfg = (ConfigFileGroup)(cf.getParent());
        ConfigFile opCf = (ConfigFile)cfg.get(name);
        if (opCf != null)
        {
            if (!(opCf.isOpen())) { opCf.openWithoutListening(this); }
            ExposedServiceOperation op = (ExposedServiceOperation)(opCf.getObject());
            if (op != null) { op.instantiateAllReferences(); return op; }
        }
        return null;
    }
    
    /**
     * The dget accessors read the properties map, so they show values after the design-time build.
     */
    public String dgetProjectKey()
    {
        Map map = dgetPropertiesMap();
        return (String)map.get(PROPNAME_PROJECT_KEY);
    }
    
    public String dgetServiceVersion()
    {
        Map map = dgetPropertiesMap();
        return (String)map.get(PROPNAME_SERVICE_VERSION);
    }
    
    /**
     * The status is stored as an option value. When it is absent, null is passed on to
     * getStatusForString.
     */
    public ProjectReleaseStatus dgetServiceStatus()
    {
        Map map = dgetPropertiesMap();
        OptionPropertyValue opv = (OptionPropertyValue)(map.get(PROPNAME_SERVICE_STATUS));
        String s = (opv == null) ? null : opv.getValue();
        return ProjectReleaseStatus.getStatusForString(s);
    }
    
    /**
     * Returns null when no project key is set; otherwise the package is derived from the key.
     */
    public String getPackage()
    {
        String projectKey = dgetProjectKey();
        return (projectKey == null) ? null : ProjectKeyAndVersionUtils.getPackage(projectKey);
    }
    
    /**
     * Empty when the property is missing or null, including the null default set in phase 1.
     */
    public Optional<String> getMavenGroupId()
    {
        return Optional.ofNullable((String)(dgetPropertiesMap().get(PROPNAME_SERVICE_GROUP_ID)));
    }
    
    public Optional<String> getMavenArtifactId()
    {
        return Optional.ofNullable((String)(dgetPropertiesMap().get(PROPNAME_SERVICE_ARTIFACT_ID)));
    }
    
    /**
     * Uses the Package property when present; the fallback prefers an overridden default package
     * over DEFAULT_PACKAGE.
     */
    public String getOldStyleProjectKey()
    {
        Map map = dgetPropertiesMap();
        String pkey = (String)(map.get(PROPNAME_PROJECT_KEY));
        if (pkey == null)
        {
            OverriddenProperties props = OverriddenProperties.getOverriddenProperties();
            String defPackageName = props.getProperty(OVERRIDDEN_DEFAULT_PACKAGE);
            if (defPackageName == null) { defPackageName = DEFAULT_PACKAGE; }
            // Fallback key is the default package plus the lower-cased name; for example a service
            // named Orders gives "com.zenvavio.transformer.exposedservices.orders". It needs a
            // non-null name.
            pkey = defPackageName + '.' + getName().toString().toLowerCase();
        }
        return pkey;
    }
    
    /**
     * The name comes from the naming helper for the exposed-services group.
     */
    @Override
	public String getCanonicalConfigFileName()
    {
        return ConfigFileNamerUtils.getConfigFileNameForGroupPropertiesObject(this, GroupName.EXPOSED_SERVICES);
    }
    
    /**
     * Loads the template once. The lines are joined with no separators, since readLine drops line
     * ends. If the resource is missing, null is returned and loading is tried again on the next
     * call. Parse and IO failures are wrapped in ExposedServiceException. The synchronized
     * modifier stops concurrent first calls from loading twice.
     */
    public static synchronized PropertyDefinitionSet getCommonPropertyDefinitions()
    {
        if (_commonProperties == null)
        {
            try
            {
                try (InputStream in = ProjectProperties.class.getResourceAsStream("/com/zenvavio/transformer/templates/ServiceBuilderProperties.xml"))
                {
                    if (in != null)
                    {
                        try (BufferedReader br = new BufferedReader(new InputStreamReader(in)))
                        {
                            StringBuilder fileString = new StringBuilder();
                            String line;
                            while ((line = br.readLine()) != null) { fileString.append(line); }
                            _commonProperties = new PropertyDefinitionSet();
                            _commonProperties.setFromXML("PropertiesTemplate", fileString.toString());
                        }
                    }
                }
            }
            catch (ConfigFileStructureException | IOException e)
            {
                throw new ExposedServiceException("Unable to construct common service builder property definitions", e);
            }
        }
        return _commonProperties;
    }

    /**
     * Puts the references to sleep first and then instantiates them all again, which forces them
     * to be resolved anew.
     */
    public void forceBDT()
    {
        dormezReferences();
        instantiateAllReferences();
    }

}
