/*
 * Persists a simple object converter description, adding a string "group" attribute to the fields
 * inherited from TBeanInfo. Its descriptor container combines the TBeanInfo descriptors with the
 * local one, and endConstructionImpl completes the inherited fields before the local one. It names
 * its config file from the external-object-functions and simple-object-type-converters groups, and
 * reports SimpleObjectConverterTBean as its super class.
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
import com.zenvavio.transformer.externalobjects.tbeans.SimpleObjectConverterTBean;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class SimpleObjectConverterInfo extends TBeanInfo
{

  // persistent properties
  private String _group;

  /** group.
    * @return the group
    */
  public String getGroup()
  {
     return _group;
  }

  /** group.
    * @param aValue the new group
    * @param originator the caller responsible for this update; passed on with
    * the change notification.
    */
  public void setGroup(String aValue, ConfigUpdater originator)
  {
     // A plain String needs no finishing or attaching, unlike child objects; only the change
     // notification with the old and new values is fired.
     String oldValue = getGroup();
     _group = aValue;
     fireChangedNotification("group", -1, oldValue, aValue, originator);
  }

  // Zeroes out state.
  public void init()
  {
     // Inherited state is cleared first, then the local field.
     super.init();
     _group = null;
  }

  // Completes unmarshalling.
  protected void endConstructionImpl(ConfigDecodableDecoder decoder, ConfigDecodable parent) throws ConfigFileStructureException
  {
     super.endConstructionImpl(decoder, parent);
     // The superclass completes the TBeanInfo fields first; then the local descriptors and their
     // offset within the combined set go to ConfigObject.endConstruction.
     ConfigObject.endConstruction( SimpleObjectConverterInfoDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptors(), SimpleObjectConverterInfoDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptorsOffset(), false, this);
  }

  private static class SimpleObjectConverterInfoDescriptorsHolder
  {
    /**
     * The TBeanInfo descriptors are passed as the parent set, so the combined descriptors cover
     * both the inherited fields and "group".
     */
    private static final DescriptorsContainer  DESCRIPTORS_CONTAINER = new DescriptorsContainer(SimpleObjectConverterInfo.class, getTBeanInfoDescriptors(), makeSimpleObjectConverterInfoDescriptors(), null);
  }

  // register fields in correct sequence
  private static Collection<XMLFieldDescriptor>  makeSimpleObjectConverterInfoDescriptors()
  {
      java.util.List<XMLFieldDescriptor> l = new ArrayList<XMLFieldDescriptor>();
      // group is written as an attribute, not an element, with type xs:string.
      l.add(new XMLFieldDescriptor("group", "xs:string", XMLFieldDescriptor.ATTRIBUTE_REP, 0, 1));
      return l;
  }

  // descriptor accessor
  protected static OrderedXMLFieldDescriptors getSimpleObjectConverterInfoDescriptors() {
       return SimpleObjectConverterInfoDescriptorsHolder.DESCRIPTORS_CONTAINER.getDescriptors();
  }

  protected OrderedXMLFieldDescriptors getDescriptors() {
       return getSimpleObjectConverterInfoDescriptors();
  }

  public String getCanonicalConfigFileName()
  {
    // The file name is built from two group names rather than from a message definition group.
    return ConfigFileNamerUtils.getConfigFileNameForNonGroupRelated(this, GroupName.EXTERNAL_OBJECT_FUNCTIONS, GroupName.SIMPLE_OBJECT_TYPE_CONVERTERS);
  }

  public Class getSuperClass()
  {
    return SimpleObjectConverterTBean.class;
  }

}
