/*
 * Describes a message content factory as a configuration object that adds no XML fields of its
 * own. Its descriptor container chains the inherited MDGRelatedTBeanInfo descriptors with an empty
 * local list. getSuperClass names MessageContentFactoryTBean as the bean type. The canonical file
 * name comes from the functions group and the message content factories subgroup.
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
import com.zenvavio.transformer.tbeans.MessageContentFactoryTBean;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Information about a MessageContentFactory.
 **/

public class MessageContentFactoryInfo extends MDGRelatedTBeanInfo {

  public void init() {
    super.init();

  }

  protected void endConstructionImpl(ConfigDecodableDecoder decoder, ConfigDecodable parent) throws ConfigFileStructureException {
    super.endConstructionImpl(decoder, parent);
    // Runs after the superclass has completed its fields, and passes false where MessageContent
    // passes true.
    ConfigObject.endConstruction(MessageContentFactoryInfoDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptors(), MessageContentFactoryInfoDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptorsOffset(), false, this);
  }

  private static class MessageContentFactoryInfoDescriptorsHolder { //lazy holder
    /**
     * Built when the holder class is first initialised, and it takes the parent class's
     * descriptors as its base.
     */
    private static final DescriptorsContainer DESCRIPTORS_CONTAINER = new DescriptorsContainer(MessageContentFactoryInfo.class, MDGRelatedTBeanInfo.getMDGRelatedTBeanInfoDescriptors(), MessageContentFactoryInfo.makeMessageContentFactoryInfoDescriptors(), null);
  }

  /**
   * Deliberately empty, so getDescriptors yields only the inherited fields.
   */
  private static Collection<XMLFieldDescriptor> makeMessageContentFactoryInfoDescriptors() {
    List<XMLFieldDescriptor> l = new ArrayList<XMLFieldDescriptor>();

    return l;
  }

  protected static OrderedXMLFieldDescriptors getMessageContentFactoryInfoDescriptors() {
    return MessageContentFactoryInfoDescriptorsHolder.DESCRIPTORS_CONTAINER.getDescriptors();
  }

  protected OrderedXMLFieldDescriptors getDescriptors() {
    return getMessageContentFactoryInfoDescriptors();
  }

  public Class getSuperClass() {
    return MessageContentFactoryTBean.class;
  }

  public String getCanonicalConfigFileName() {
    // Places this record's configuration file under the functions group, in the message content
    // factories subgroup.
    return ConfigFileNamerUtils.getConfigFileNameForGroupRelated(this, GroupName.FUNCTIONS, GroupName.MESSAGE_CONTENT_FACTORIES);
  }

}
