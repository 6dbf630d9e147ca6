/*
 * Describes the tester bean type for mappings as a DG-related bean-info object whose superclass is
 * Tester. Its config file is named under the functions and mapping testers groups. It adds no
 * fields of its own: the local descriptor list is empty, so its descriptors match those of
 * DGRelatedTBeanInfo.
 */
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
import com.zenvavio.transformer.tbeans.Tester;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class MappingTesterInfo 
extends DGRelatedTBeanInfo
{
  public MappingTesterInfo() { }
  
  /** See {@link Configurable#init}. */
  @Override
  public void init()
  {
    // Nothing to reset beyond the superclass, since this class declares no fields.
    super.init();
  }
  
  /** See {@link Configurable#endConstruction}. */
  @Override
  protected void endConstructionImpl(ConfigDecodableDecoder decoder, ConfigDecodable parent)
  throws ConfigFileStructureException
  {
    super.endConstructionImpl(decoder,parent);
    // Runs over an empty local descriptor list, so only the superclass call does any work.
    ConfigObject.endConstruction(MappingTesterInfoDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptors(), MappingTesterInfoDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptorsOffset(), false, this);
  }
  
  /** Nested class to make construction of fields demand driven. */
  private static class MappingTesterInfoDescriptorsHolder
  {
    /**
     * Built on first use of the holder class from the inherited DGRelatedTBeanInfo descriptors
     * plus the empty local list.
     */
    private static final DescriptorsContainer DESCRIPTORS_CONTAINER
    = new DescriptorsContainer(MappingTesterInfo.class, DGRelatedTBeanInfo.getDGRelatedTBeanInfoDescriptors(), makeMappingTesterInfoDescriptors(), null);
  }
  
  private static Collection<XMLFieldDescriptor> makeMappingTesterInfoDescriptors()
  {
    List<XMLFieldDescriptor> l = new ArrayList<XMLFieldDescriptor>();
    // Empty because this class adds no XML fields.
    return l;
  }
  
  /** Function to get #descriptors for this Class.
   * Descriptors for the constructor are created in the first call of the method.
   */
  protected static OrderedXMLFieldDescriptors getMappingTesterInfoDescriptors()
  {
    return MappingTesterInfoDescriptorsHolder.DESCRIPTORS_CONTAINER.getDescriptors();
  }
  
  @Override
  protected OrderedXMLFieldDescriptors getDescriptors() { return getMappingTesterInfoDescriptors(); }
  
  /**
   * Reports Tester as the superclass of the bean type being described.
   */
  @Override
  public Class getSuperClass() { return Tester.class; }
  
  /** See {@link ContainedInConfigFile#getCanonicalConfigFileName}. */
  @Override
  public String getCanonicalConfigFileName()
  { 
    // The name is based on both the functions group and the mapping testers group.
    return ConfigFileNamerUtils.getConfigFileNameForGroupRelated(this, GroupName.FUNCTIONS, GroupName.MAPPING_TESTERS); }
}
