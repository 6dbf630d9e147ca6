/*
 * Configuration bean for a field discoverer that adds one optional group string to the inherited
 * TBeanInfo fields and connects to the config-file machinery through a descriptor table. The
 * descriptor container puts the inherited TBeanInfo descriptors ahead of this class's local group
 * descriptor. endConstructionImpl finishes the inherited part first and then processes the local
 * descriptors from the same container. The canonical file name is placed under the
 * external-object-functions and field-discoverers groups, and the superclass reported is
 * FieldDiscovererTBean.
 */
package com.zenvavio.transformer.dad;

import com.zenvavio.transformer.configfiles.ConfigDecodable;
import com.zenvavio.transformer.configfiles.ConfigDecodableDecoder;
import com.zenvavio.transformer.configfiles.ConfigFileNamerUtils;
import com.zenvavio.transformer.configfiles.ConfigFileStructureException;
import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.configfiles.ConfigUpdater;
import com.zenvavio.transformer.configfiles.DescriptorsContainer;
import com.zenvavio.transformer.configfiles.GroupName;
import com.zenvavio.transformer.configfiles.OrderedXMLFieldDescriptors;
import com.zenvavio.transformer.configfiles.XMLFieldDescriptor;
import com.zenvavio.transformer.externalobjects.tbeans.FieldDiscovererTBean;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class FieldDiscovererInfo extends TBeanInfo
{
  private String  _group;

  public String getGroup()
  {
    return _group;
  }

  /**
   * The old value is read before the field changes so the notification carries both values; it
   * fires even when the new value equals the old one.
   */
  public void setGroup(String aValue, ConfigUpdater originator)
  {
    String existing = getGroup();
    _group = aValue;

    fireChangedNotification("group", -1, existing, aValue, originator);
  }

  public void init()
  {
    super.init();
    _group = null;
  }

  protected void endConstructionImpl(ConfigDecodableDecoder decoder, ConfigDecodable parent) throws ConfigFileStructureException
  {
    super.endConstructionImpl(decoder, parent);

    ConfigObject.endConstruction
    (
      FieldDiscovererInfoDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptors(),
      FieldDiscovererInfoDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptorsOffset(),
      false,
      this
    );
  }

  //  DESCRIPTORS

  private static class FieldDiscovererInfoDescriptorsHolder
  {
    /**
     * The holder class builds the combined descriptor list when the holder is first touched, so
     * every instance shares one container.
     */
    private static final DescriptorsContainer DESCRIPTORS_CONTAINER = new DescriptorsContainer
    (
      FieldDiscovererInfo.class,
      TBeanInfo.getTBeanInfoDescriptors(),
      FieldDiscovererInfo.makeFieldDiscovererInfoDescriptors(),
      null
    );
  }

  private static Collection<XMLFieldDescriptor> makeFieldDiscovererInfoDescriptors()
  {
    List<XMLFieldDescriptor> l = new ArrayList<XMLFieldDescriptor>();

    // The sole local descriptor, written as an XML attribute of type xs:string.
    l.add(new XMLFieldDescriptor("group", "xs:string", XMLFieldDescriptor.ATTRIBUTE_REP, 0, 1));

    return l;
  }

  protected static OrderedXMLFieldDescriptors getFieldDiscovererInfoDescriptors()
  {
    return FieldDiscovererInfoDescriptorsHolder.DESCRIPTORS_CONTAINER.getDescriptors();
  }

  protected OrderedXMLFieldDescriptors getDescriptors()
  {
    return getFieldDiscovererInfoDescriptors();
  }

  public String getCanonicalConfigFileName()
  {
    return ConfigFileNamerUtils.getConfigFileNameForNonGroupRelated
    (
        this, GroupName.EXTERNAL_OBJECT_FUNCTIONS, GroupName.FIELD_DISCOVERERS
    );
  }

  public Class getSuperClass()
  {
    return FieldDiscovererTBean.class;
  }
}
