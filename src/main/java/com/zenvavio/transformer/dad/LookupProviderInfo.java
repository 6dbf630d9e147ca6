package com.zenvavio.transformer.dad;

import com.zenvavio.transformer.configfiles.ConfigDecodable;
import com.zenvavio.transformer.configfiles.ConfigDecodableDecoder;
import com.zenvavio.transformer.configfiles.ConfigFileNamerUtils;
import com.zenvavio.transformer.configfiles.ConfigFileStructureException;
import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.configfiles.DescriptorsContainer;
import com.zenvavio.transformer.configfiles.GroupName;
import com.zenvavio.transformer.configfiles.OrderedXMLFieldDescriptors;
import com.zenvavio.transformer.configfiles.XMLFieldDescriptor;
import com.zenvavio.transformer.tbeans.LookupProviderTBean;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * <p>The root of the ConfigObject tree of the
 * program description for types derived from the
 * class {@link com.zenvavio.transformer.tbeans.LookupProviderTBean}
 * <p>See {@link #getSuperClass}
 *
 */
public class LookupProviderInfo
 extends DGRelatedTBeanInfo
{
	/**
	 * Set the state of the fields to their defaults.
	 *
	 */
  @Override
public void init()
  {
    // Declares no fields of its own, so the superclass defaults are the whole state.
    super.init();
  }

  @Override
protected void endConstructionImpl(ConfigDecodableDecoder decoder, ConfigDecodable parent) throws ConfigFileStructureException
  {
	super.endConstructionImpl(decoder,parent);
	
	// The local descriptor list is empty, so this only confirms there are no extra elements beyond
	// those inherited from DGRelatedTBeanInfo.
	endConstruction(LookupProviderInfoDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptors(), LookupProviderInfoDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptorsOffset(), false, this);
  }
  
  private static class LookupProviderInfoDescriptorsHolder
  {
	/**
	 * Inherits the DGRelatedTBeanInfo descriptors and adds none, so the XML form is the parent's.
	 */
	private static final DescriptorsContainer DESCRIPTORS_CONTAINER = new DescriptorsContainer(LookupProviderInfo.class, DGRelatedTBeanInfo.getDGRelatedTBeanInfoDescriptors(), makeLookupProviderInfoDescriptors(), null);
  }

  private static Collection<XMLFieldDescriptor> makeLookupProviderInfoDescriptors()
  {
    List<XMLFieldDescriptor> l = new ArrayList<XMLFieldDescriptor>();
    return l;
  }

   
  protected static OrderedXMLFieldDescriptors getLookupProviderInfoDescriptors()
  {
	  return LookupProviderInfoDescriptorsHolder.DESCRIPTORS_CONTAINER.getDescriptors();
  }  

  @Override
protected OrderedXMLFieldDescriptors getDescriptors()
  {
    return getLookupProviderInfoDescriptors();
  }

	/**
	 * <p> Returns the class to which program descriptions of this
	 * kind should conform.
	 * @return the class {@link LookupProviderTBean}
	 */
  @Override
public Class getSuperClass()
  {
    return LookupProviderTBean.class;
  }
	
	/**
	 * <p>Provides the canonical name of the ConfigFile used to store 
	 * the serialized form of a member of this class
	 * @return the standard filename within the ConfigFileSet
	 */
  @Override
public String getCanonicalConfigFileName()
  {
    // The file is named within the FUNCTIONS group and the LOOKUP_MAP_PROVIDERS subgroup, so every
    // provider description is stored under that group.
    return ConfigFileNamerUtils.getConfigFileNameForGroupRelated(this, GroupName.FUNCTIONS, GroupName.LOOKUP_MAP_PROVIDERS);
  }
}
