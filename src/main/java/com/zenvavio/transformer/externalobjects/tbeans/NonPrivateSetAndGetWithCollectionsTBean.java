/*
 * Reads two boolean settings from its configuration and passes them into every
 * NonPrivateSetAndGetWithCollectionsFieldDiscoverer it creates. setProperties must run before
 * getFieldDiscoverer, or both flags stay at their default of false.
 */
package com.zenvavio.transformer.externalobjects.tbeans;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.externalobjects.plugins.FieldDiscoverer;
import com.zenvavio.transformer.externalobjects.plugins.NonPrivateSetAndGetWithCollectionsFieldDiscoverer;

import java.util.Map;

public class NonPrivateSetAndGetWithCollectionsTBean extends FieldDiscovererTBean {
	
	public static final String LOWER_CASE_PROPERTY_NAME = "FieldNamesStartWithLowerCase";
	
	public static final String DISCOVER_IF_NO_SETTER_PROPERTY_NAME = "DiscoverIfNoSetter";
	
	private boolean _fieldNamesStartWithLowerCase;
	
	private boolean _discoverIfNoSetter;
	
	/**
	 * Lets the superclass handle its part first, then reads this bean's two flags from the same
	 * configuration object.
	 */
	public void setProperties(ConfigObject owner, Map properties, TBeanConfiguration configuration) {
		super.setProperties(owner,properties,configuration);
		Object pv = configuration.getPropertyValue(NonPrivateSetAndGetWithCollectionsTBean.LOWER_CASE_PROPERTY_NAME);
		// A missing property counts as false; a present value must be a Boolean, or the cast
		// throws ClassCastException. The same rule applies to the second flag below.
		_fieldNamesStartWithLowerCase = (pv != null && ((Boolean)pv).booleanValue());
		pv = configuration.getPropertyValue(NonPrivateSetAndGetWithCollectionsTBean.DISCOVER_IF_NO_SETTER_PROPERTY_NAME);
		_discoverIfNoSetter = (pv != null && ((Boolean)pv).booleanValue());
	}
	
	public FieldDiscoverer getFieldDiscoverer() {
		return new NonPrivateSetAndGetWithCollectionsFieldDiscoverer(_fieldNamesStartWithLowerCase,_discoverIfNoSetter);
	}
}
