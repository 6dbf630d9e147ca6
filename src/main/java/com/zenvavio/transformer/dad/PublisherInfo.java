/*
 * Configuration object describing a publisher bean type, built on DGRelatedTBeanInfo. It adds no
 * XML fields of its own, since its local descriptor list is empty. Its descriptor container still
 * chains to the DGRelatedTBeanInfo descriptors, so decoding and encoding cover the inherited
 * fields. It reports Publisher as the required bean superclass, and it derives its config file
 * name from the functions/publishing/publishers group names.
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
import com.zenvavio.transformer.tbeans.publishers.Publisher;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class PublisherInfo extends DGRelatedTBeanInfo {


  public void init() {
    super.init();
  }


  /**
   * The superclass completes first; the local descriptor slice is empty but still passed at its
   * offset.
   */
  protected void  endConstructionImpl(ConfigDecodableDecoder decodeContext, ConfigDecodable predecessor) 
        throws ConfigFileStructureException {
    super.endConstructionImpl(decodeContext,predecessor);
    ConfigObject.endConstruction(PublisherInfoDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptors(),
                    PublisherInfoDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptorsOffset(),
                    false, this);
  }


  /**
   * Lazy holder whose container layers the empty local list over the inherited DGRelatedTBeanInfo
   * descriptors.
   */
  private static class PublisherInfoDescriptorsHolder {

    final static private DescriptorsContainer DESCRIPTORS_CONTAINER
         = new DescriptorsContainer(PublisherInfo.class,
                                    DGRelatedTBeanInfo.getDGRelatedTBeanInfoDescriptors(),
                                    PublisherInfo.makePublisherInfoDescriptors(),null);

  }


  /**
   * Intentionally returns an empty list: every field is inherited.
   */
  static private Collection<XMLFieldDescriptor> makePublisherInfoDescriptors() {
    List<XMLFieldDescriptor> l;
 
    l  = new ArrayList<XMLFieldDescriptor>();

    return l;
  }


  protected static OrderedXMLFieldDescriptors getPublisherInfoDescriptors() {
    return PublisherInfoDescriptorsHolder.DESCRIPTORS_CONTAINER.getDescriptors(); 
  }


  protected OrderedXMLFieldDescriptors getDescriptors() {
    return getPublisherInfoDescriptors(); 
  }


  /**
   * Beans configured through this info are expected to be Publisher subclasses.
   */
  public Class getSuperClass() {
    return Publisher.class;
  }


  /**
   * The name depends on this object's group as well as the three fixed group names.
   */
  public String getCanonicalConfigFileName() { 
    return ConfigFileNamerUtils.getConfigFileNameForGroupRelated(this, GroupName.FUNCTIONS,
                                              GroupName.PUBLISHING, GroupName.PUBLISHERS);
  }



}
