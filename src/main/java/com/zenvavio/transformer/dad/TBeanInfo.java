package com.zenvavio.transformer.dad;

import com.zenvavio.transformer.configfiles.ConfigDecodable;
import com.zenvavio.transformer.configfiles.ConfigDecodableDecoder;
import com.zenvavio.transformer.configfiles.ConfigFile;
import com.zenvavio.transformer.configfiles.ConfigFileStructureException;
import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.configfiles.ConfigUpdater;
import com.zenvavio.transformer.configfiles.DescriptorsContainer;
import com.zenvavio.transformer.configfiles.OrderedXMLFieldDescriptors;
import com.zenvavio.transformer.configfiles.Project;
import com.zenvavio.transformer.configfiles.RootObject;
import com.zenvavio.transformer.configfiles.SmartReference;
import com.zenvavio.transformer.configfiles.TransformerEnv;
import com.zenvavio.transformer.configfiles.XMLFieldDescriptor;
import com.zenvavio.transformer.dad.simpletypes.Description;
import com.zenvavio.transformer.dad.simpletypes.JavaClassName;
import com.zenvavio.transformer.dad.simpletypes.Name;
import com.zenvavio.transformer.tbeans.TBean;
import com.zenvavio.transformer.tbeans.propertyeditors.InsulatingPropertyEditor;
import com.zenvavio.transformer.util.LazyList;
import com.zenvavio.transformer.util.NestedMap;
import com.zenvavio.transformer.util.NestedMapElement;
import com.zenvavio.util.Factory;
import com.zenvavio.validation.ValidatedValue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
* The descriptor of a TBean.
**/
public abstract class TBeanInfo extends PropertyDefinitionSet implements HasDescription, RootObject
{
	//*************************************************************************
	//Fields of this class
	//*************************************************************************
    
	private Description    _description;
	/**
	 * Required by its descriptor (minimum 1). buildDesignTime1PreChildren and initialiseCache use
	 * it without a null check.
	 */
	private JavaClassName  _javaClassName;
	private String         _keywords;
	private String         _date;
	private Name           _name;

	//*************************************************************************
	//Methods of this class
	//*************************************************************************

    /**
    * Method for getting description.
    **/
    @Override
    public Description getDescription()
    {
        return(_description);
    }//end getDescription

    /**
    * Method for setting description.
    **/
    @Override
    public void setDescription(Description aValue, ConfigUpdater originator)
    {
        Description existing = getDescription();
        _description = aValue;
        // Listeners receive both the previous value and the new one. The first argument must match
        // the field name in the descriptor.
        fireChangedNotification("Description",-1,existing,aValue, originator);
    }//end setDescription

	//*************************************************************************

    /**
    * Method for getting JavaClassName.
    **/
    public JavaClassName getJavaClassName()
    {
        return(_javaClassName);
    }//end getJavaClassName

    /**
    * Method for setting JavaClassName.
    **/
    public void setJavaClassName(JavaClassName aValue, ConfigUpdater originator)
    {
        JavaClassName existing = getJavaClassName();
        _javaClassName = aValue;
        fireChangedNotification("JavaClassName",-1,existing,aValue, originator);
    }//end setJavaClassName

	//*************************************************************************

    /**
    * Method for getting Keywords.
    **/
    public String getKeywords()
    {
        return(_keywords);
    }//end getKeywords

    /**
    * Method for setting Keywords.
    **/
    public void setKeywords(String aValue, ConfigUpdater originator)
    {
        String existing = getKeywords();
        _keywords = aValue;
        fireChangedNotification("Keywords",-1,existing,aValue, originator);
    }//end setKeywords

	//*************************************************************************

    /**
    * Method for getting Date.
    **/
    public String getDate()
    {
        return(_date);
    }//end getDate

    /**
    * Method for setting Date.
    **/
    public void setDate(String aValue, ConfigUpdater originator)
    {
        String existing = getDate();
        _date = aValue;
        fireChangedNotification("Date",-1,existing,aValue, originator);
    }//end setDate

	//*************************************************************************

    /**
    * Overrides RootObject's methods of the same name.
    **/
    @Override
    public Name getName() {return(_name);}
    @Override
    public void setName(Name aValue, ConfigUpdater originator)
    {
        Name existing = getName();
        _name = aValue;
        // The notification name "name" is lower case, matching its descriptor, unlike the other
        // fields.
        fireChangedNotification("name",-1,existing,aValue, originator);
    }//end setName

	//*************************************************************************
	// Overridden methods of this class
	//*************************************************************************

    /**
    * Initialise ourself to a blank state.
    **/
    @Override
    public void init()
    {
		// The superclass is reset first, so the fields of this class are cleared after those it
		// inherits.
		super.init();
        _description = null;
        _javaClassName = null;
        _keywords = null;
        _date = null;
        _name = null;

    }//end init

	//*************************************************************************
	// After the superclass processing, we use the TBeanInfo descriptors
	// to 'end construction' of those fields unique to this class.
	//*************************************************************************

    /**
    * Complete construction for this TBeanInfo.
    **/
    @Override
    protected void endConstructionImpl(
					ConfigDecodableDecoder decoder, ConfigDecodable parent)
							throws ConfigFileStructureException
    {
        // The superclass fields are completed first. This class's own descriptors then start at
        // the local offset in the combined container.
        super.endConstructionImpl(decoder, parent);
		ConfigObject.endConstruction(
				TBeanInfoDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptors(), 
				TBeanInfoDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptorsOffset(), 
				false, this);
    }//end endConstructionImpl

	//*************************************************************************

	//*************************************************************************
	//The static field descriptors for this class.
	//*************************************************************************

	private static class TBeanInfoDescriptorsHolder
	{
		/**
		 * Kept in a holder class so the descriptors are only built when first used, after the
		 * PropertyDefinitionSet descriptors are available.
		 */
		private static final DescriptorsContainer DESCRIPTORS_CONTAINER =
			new DescriptorsContainer(
				TBeanInfo.class,
				PropertyDefinitionSet.getPropertyDefinitionSetDescriptors(),//1st super class
                TBeanInfo.makeTBeanInfoDescriptors(),   // our own descriptors
				null                                    //2nd super class
			);
	}//end class TBeanInfoDescriptorsHolder

	//*************************************************************************

    /**
    * Make descriptors for the fields generated in TBeanInfo.
    **/
    private static Collection<XMLFieldDescriptor> makeTBeanInfoDescriptors()
    {
        List<XMLFieldDescriptor> l = new ArrayList<>();

		// The numeric arguments are passed as they stand. Description, Keywords and Date are given
		// 0 where JavaClassName and name are given 1.
		l.add(new XMLFieldDescriptor("Description",
									"tmd:Description",
									XMLFieldDescriptor.ELEMENT_REP, 0, 1));
		l.add(new XMLFieldDescriptor("JavaClassName",
									"tmd:JavaClassName",
									XMLFieldDescriptor.ELEMENT_REP, 1, 1));
		l.add(new XMLFieldDescriptor("Keywords",
									"xs:string",
									XMLFieldDescriptor.ELEMENT_REP, 0, 1));
		l.add(new XMLFieldDescriptor("Date",
									"xs:string",
									XMLFieldDescriptor.ELEMENT_REP, 0, 1));
		l.add(new XMLFieldDescriptor("name",
									"tmd:Name",
									XMLFieldDescriptor.ATTRIBUTE_REP, 1, 1));

        return l;
    }//end makeTBeanInfoDescriptors

	//*************************************************************************

	/**
	* Provide read access to the descriptors for introspection.
	**/
	protected static OrderedXMLFieldDescriptors getTBeanInfoDescriptors()
		{return TBeanInfoDescriptorsHolder.DESCRIPTORS_CONTAINER.getDescriptors();}

	//*************************************************************************

    /**
    * Get the descriptors for this class.
    **/
    @Override
    protected OrderedXMLFieldDescriptors getDescriptors()
		{return TBeanInfo.getTBeanInfoDescriptors();}

	//*************************************************************************

	/**
	* Get an array containing all the simple fields of this object,
	* including those of the superclass.
	* The fields must be of a type which implements the ValidatedValue interface.
	**/
	@Override
	protected ValidatedValue[] getFieldValuesOfTypeSimple()
	{
		// The result may be an array, a single value or null, depending on how many fields
		// LazyList holds. The steps below turn it into a ValidatedValue array.
		Object list = super.getFieldValuesOfTypeSimple();
		if (_description != null)
			list = LazyList.add(list, _description);
		if (_javaClassName != null)
			list = LazyList.add(list, _javaClassName);
		if (_name != null)
			list = LazyList.add(list, _name);
		int size = LazyList.size(list);
		if (size == 0)
			return EMPTY_SIMPLE_ARRAY;
		// If the accumulated value is already an array, it is returned directly instead of being
		// copied.
		if (list instanceof ValidatedValue[])
			return (ValidatedValue[])list;
		ValidatedValue a[] = new ValidatedValue[size];
		for (int i=0; i<size; i++)
			a[i] = (ValidatedValue)LazyList.get(list, i);
		return(a);
	}//end getFieldValuesOfTypeSimple

	//*************************************************************************
	//Methods of this class used internally
	//*************************************************************************
	public static final Logger LOGGER = LoggerFactory.getLogger(TBeanInfo.class);
	protected void overrideJavaClassName(JavaClassName name)
		{_javaClassName = name;}
    /**
     * Subclasses that create TBeans must override this. The base version always throws, so
     * createInstance fails until they do.
     */
    public Class getSuperClass()
		{throw new UnsupportedOperationException("TBeanInfo subclass " + getClass().getName() + " has not implemented method getSuperClassName");}

	//*************************************************************************

	/**
	* Get the TBean instance for this TBeanInfo object.
	**/
	public TBean dgetInstance()
	{
		// The references are instantiated before d_instance is read, because the cache may not
		// have been built yet.
		instantiateAllReferences();
		return(d_instance);
	}//end dgetInstance

	//*************************************************************************

	/**
	* Get a TBean instance for this TBeanInfo object, and if required ensure
    * that it is properly configured for the supplied TBeanConfiguration.
	**/
	public TBean dgetInstance(TBeanConfiguration config)
	{
		instantiateAllReferences();
		// This counts every request, including those that end up returning null. The count is only
		// logged when the cache is cleared.
		d_instanceCount++;
		if (d_instance == null)
			return null;
        int instancePattern = d_instance.instancePattern();
        PropertyValueSet pvs = config.getPropertyValueSet();
        Map propertiesMap = null;
		PropertyNamesAndValues cacheKey = null;
        TBean newBean = null;
		switch (instancePattern)
		{
			// Instance pattern 0 shares one instance, configured by no one. Any other pattern than
			// 0 or 1 falls through and gets a fresh, uncached instance on every call.
			case TBean.SINGLETON:
				//A single instance serves all configurations
				return d_singletonInstance;
			case TBean.PROPERTYVALUE_SPECIFIC:
                //See if we can find an existing instance which is identical in configuration
				cacheKey = PropertyNamesAndValues.makeCacheKey(pvs);
                if (cacheKey != null)
    			{
    				TBean instance = d_instances.get(cacheKey);
    				if (instance != null)
                    	return instance;
                }
                break;
        }//end switch
        //Create a new instance, configure it from the properties, and
        //cache it under the key if there is one.
        try {newBean = createInstance();}
        catch (Exception e)
		{
			TransformerEnv.displayException(e);
			return(null);
		}
		propertiesMap = pvs.dgetPropertiesMap();
		// The bean is configured before it goes into the cache, so every instance returned from
		// the cache is fully set up.
		newBean.setProperties(pvs, propertiesMap, config);
		if (cacheKey != null)
			d_instances.put(cacheKey, newBean);
        return newBean;
    }//end dgetInstance

	//*************************************************************************

	/**
	* Create an instance of the TBean class of this TBeanInfo object.
	**/
    private TBean createInstance() throws Exception
	{
		Class clazz = _javaClassName.getJavaClass();
		//The class should have been set by the decoder; if it is not,
		//no instance can be created.
		if (clazz == null)
			throw new IllegalStateException
            	("createInstance called when no class loaded for " + _javaClassName);
		// Differing class loaders are only logged, at debug level, and creation goes ahead anyway.
		if ((getSuperClass() != null) && !getSuperClass().getClassLoader().equals(clazz.getClassLoader())) {
			StringBuilder sb = new StringBuilder();
			String sep = System.getProperty("line.separator");
			sb.append("ClassLoaders are Different").append(sep);
			sb.append("Super:").append(getSuperClass());
			appendClassLoaderDetails(sb, sep, getSuperClass());
			sb.append("clazz:").append(clazz);
			appendClassLoaderDetails(sb, sep, clazz);
			LOGGER.debug(sb.toString());
		}
		return (TBean)Factory.createInstance(clazz, getSuperClass());
	}//end createInstance

	private static void appendClassLoaderDetails(StringBuilder sb,
			String sep, Class clazz) {
		ClassLoader cl = clazz.getClassLoader();
		sb.append(sep);
		while (cl != null) {
			// The loader of the class itself is printed plainly; each parent after it is marked
			// with an arrow.
			if (cl != clazz.getClassLoader()) {
				sb.append("--> ");
			}
			sb.append(cl).append(sep);
			cl = cl.getParent();
		}
	}

	//*************************************************************************

    /**
    * Drop the TBean instances associated with a project. Currently has no effect.
	**/
	public static void dropInstances(Project p)
    {
    }//end dropInstances

	//*************************************************************************
	//The following is a cache of dynamic property definitions.
	//*************************************************************************

    PropertyDefinitionSet cacheDynamicPropertyDefinitionSet(PropertyDefinitionSet pds)
	{
		// Caching is only allowed when this TBeanInfo is instantiated, so the cache cannot outlive
		// a clearCache call that happens on unbuild.
		if (getReferenceState() != SmartReference.TICKETY_BOO)
			throw new IllegalStateException("Reference state is " + getReferenceState());
		if (d_dynamicPropertyDefinitionSets == null)
			d_dynamicPropertyDefinitionSets = new HashMap<>();
		d_dynamicPropertyDefinitionSetCount++;
		// The XML form is the key, so two separately built sets with identical content resolve to
		// the first one cached.
		String key = pds.writeXML("CacheKey");
		PropertyDefinitionSet cached = d_dynamicPropertyDefinitionSets.get(key);
		if (cached == null)
        {
            //Put the new property definition set on our internal list and return it.
            d_dynamicPropertyDefinitionSets.put(key, pds);
            // The set is put in the cache before this check, so a rejected set still stays in the
            // cache.
            if (pds.getConfigFile() != null)
				throw new IllegalArgumentException("Dynamic PropertyDefinitionSets cannot belong to ConfigFiles (" + pds.getConfigFile().getName() + ")");
			LOGGER.trace("{} Caching dynamic PropertyDefinitionSet:\n{}", getName(), key);
            return pds;
        }
		else
			return cached;
	}//end cacheDynamicPropertyDefinitionSet

	//*************************************************************************
	//We maintain a cache of TBeans which serves various purposes.
	//*************************************************************************

    private TBean d_instance = null; //Deliverer of the instancePattern method
    private TBean d_singletonInstance = null; //The instance of a TBean of single-instance type
	private HashMap<PropertyNamesAndValues, TBean> d_instances;
	                                //Cached TBeans keyed by their property names and values
	private int d_instanceCount; //A count of the number of calls for an instance of this TBean
	private HashMap<String, PropertyDefinitionSet> d_dynamicPropertyDefinitionSets; //Space for cached PropertyDefinitionSets
	private int d_dynamicPropertyDefinitionSetCount; //A count of the number of calls for a dynamic PropertyDefinitionSet


	//*************************************************************************

    @Override
    protected void buildDesignTime1PreChildren()
	{
		//This statement will cause the Project property of a java class name to
		//be established.
		_javaClassName.setProject(getProject());
		// Run again after the cache is built in initialiseCache, so problems are checked both
		// before and after instance creation.
		checkPrimitiveProblems();
	}//end buildDesignTime1PreChildren

    //*************************************************************************

    @Override
    protected void buildDesignTime1PostChildren()
	{
		//Clear the cache and build the TBean
		initialiseCache();
	}//end buildDesignTime1PostChildren

    //*************************************************************************

    @Override
    protected void unbuildDesignTime()
	{
		clearCache();
	}//end unbuildDesignTime

    //*************************************************************************
	//The key under which configured TBeans are cached.
	//*************************************************************************

	static class PropertyNamesAndValues
    {
		/**
		 * Marker strings stand in for nulls so that equals and hashCode never call a method on a
		 * null value.
		 */
		private static final Object NULL_PROPERTY = "NULL PROPERTY";
		private static final String NULL_VALUE = "NULL VALUE";
		private static final String NULL_SET = "NULL SET";
		private static final String EMPTY_SET = "EMPTY SET";
        private int _size;
        private Object _pValue[];
        private String _pName[];
        
        //Returns null if any property value cannot be shared between instances
        static PropertyNamesAndValues makeCacheKey(PropertyValueSet pvs)
        {
			PropertyNamesAndValues pnav = new PropertyNamesAndValues();
            PropertySet ps = pvs.dgetPropertySet();
            // A size of -1 marks a missing property set. Such keys only equal other keys with the
            // same marker.
            if (ps == null)
                pnav._size = -1;
            else
            {
                pnav._size = ps.size();
                pnav._pValue = new Object[pnav._size];
                pnav._pName = new String[pnav._size];
                for (int x = 0; x < pnav._size; x++)
                {
					Property p = ps.getEffectiveProperty(x);
					if (p != null && !p.getEditor().valuesAreShareable())
						return null;
                    // A null Property here comes from a default-less absent property and is stored
                    // as the marker.
                    pnav._pValue[x] = insulatePropertyValue(p);
                    pnav._pName[x] = ps.getPropertyDefinition(x).getName().toString();
                }
            }
            return pnav;
        }//end makeCacheKey

        @Override
        public boolean equals(Object o)
        {
            if (!(o instanceof PropertyNamesAndValues))
                return false;
            PropertyNamesAndValues target = (PropertyNamesAndValues )o;
            if (_size != target._size)
                return false;
            for (int x = 0; x < _size; x++)
            {
                // The values are compared element by element with equals, so a cache hit needs
                // equal insulated values in the same positions.
                if (!(_pValue[x].equals(target._pValue[x])))
                    return false;
                if (!(_pName[x].equals(target._pName[x])))
                    return false;
            }//end for
            return true;
        }//end equals
        
        @Override
        public int hashCode()
		{
			switch (_size)
			{
				case -1:
					return(NULL_SET.hashCode());
				case 0:
					return(EMPTY_SET.hashCode());
				default:		//Find some basis for a hashcode
					// Only the first value is hashed. It is consistent with equals, but keys that
					// differ only in later values collide.
					return(_pValue[0].hashCode());
			}//end switch
		}//end hashCode

        //Produce the value used in the cache key: a null Property and a null value
		//are replaced by marker strings, and the value of a property with an
		//insulating editor is replaced by the value given to the TBean.
		private static Object insulatePropertyValue(Property p)
		{
			if (p == null)
				return(NULL_PROPERTY);
			Object value = p.getValue();
			if (value != null)
			{
				// The key is built from what the TBean would actually receive, so editors that map
				// different values to the same one share an instance.
				if (p.getEditor() instanceof InsulatingPropertyEditor)
					value = ((InsulatingPropertyEditor )p.getEditor()).getValueForTBean(value);
			}
			if (value == null)
				return(NULL_VALUE);
			return value;
		}//end insulatePropertyValue
    }//end class PropertyNamesAndValues

    private static class CacheClearer extends NestedMap.Recursion
	{
		@Override
		public void leafCallback(NestedMap origin, NestedMapElement value)
		{
            if (value instanceof ConfigFile)
		    {
		        ConfigFile cf = (ConfigFile )value;
                ConfigObject co = cf.getObject();
                if (co instanceof TBeanInfo)
                {
                    TBeanInfo tBeanInfo = (TBeanInfo )co;
                    // Each TBeanInfo found in the nested map is rebuilt, which also drops all of
                    // its cached instances.
                    tBeanInfo.initialiseCache();
                }
			}//end if
		}//end leafCallback
    }//end class CacheClearer

	private void clearCache()
    {
		if (d_instance != null && this.getConfigFile() != null)
		{
			LOGGER.debug(this.getConfigFile().getName() +  " TBean instance requests " + d_instanceCount + " number of cached instances " + (d_instances == null ? 0 : d_instances.size())); 
			LOGGER.debug(this.getConfigFile().getName() +  " Dynamic PropertyDefinitionSet requests " + d_dynamicPropertyDefinitionSetCount + " number of cached sets " + (d_dynamicPropertyDefinitionSets == null ? 0 : d_dynamicPropertyDefinitionSets.size()));
		}

		d_instance = null;
        d_singletonInstance = null;
		d_instances = null;
		d_instanceCount = 0;
		// Cached dynamic sets are told they are finished before the cache drops them.
		if (this.d_dynamicPropertyDefinitionSets != null)
		{
			for (PropertyDefinitionSet pds : this.d_dynamicPropertyDefinitionSets.values())
				pds.finished();
			this.d_dynamicPropertyDefinitionSets = null;
		}
    }//end clearCache

    //*************************************************************************


    private void initialiseCache()
    {
		clearCache();
		// An invalid class name leaves d_instance null. dgetInstance then returns null, and
		// validate treats the configuration as valid.
		if (_javaClassName.isValid())
		{
			try
			{
				d_instance = createInstance();
			}
			catch (Exception e)
			{
				//Record the failure against the java class name
				_javaClassName.setIsValid(false);
				String error = e.getMessage();
				_javaClassName.setValidationMessage(error);
			}
			checkPrimitiveProblems();
			if (d_instance != null)
			{
	            switch (d_instance.instancePattern())
				{
		            case TBean.SINGLETON:
	                    d_singletonInstance = d_instance;
	                    break;
					case TBean.PROPERTYVALUE_SPECIFIC:
						// The keyed cache only exists for pattern 1. dgetInstance only uses it in
						// that case.
						d_instances = new HashMap<PropertyNamesAndValues, TBean>();
						break;
					default:
						break;
				}//end switch
			}//end if(d_instance...)
		}//end if(_javaClassName.isValid())
    }//end initialiseCache

    //*************************************************************************


	// The project is also passed on to the java class name.
    @Override
    public void setProject(Project p)
	{
		super.setProject(p);
		// Null during decoding before the fields are set. The project is passed on later, in
		// buildDesignTime1PreChildren.
		if (_javaClassName != null)
			_javaClassName.setProject(p);
	}//end setProject

	//*************************************************************************

}//end class TBeanInfo
