/*
 * Describes a GroupNamer TBean entry, which adds one optional "group" attribute to the fields
 * inherited from TBeanInfo. The field descriptors live in a nested holder class that merges the
 * inherited TBeanInfo descriptors with the local list, and both getDescriptors and
 * endConstructionImpl read from that one shared container. Changing the group fires a change
 * notification carrying the old and new values, and init resets it to null. The canonical config
 * file name is filed under the external-object-functions and group-namers groups, not under a
 * definition group.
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
import com.zenvavio.transformer.externalobjects.tbeans.GroupNamer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * This class stores information about a GroupNamer TBean.
 */
public class GroupNamerInfo extends TBeanInfo {

   /**
    * Holder class idiom: the JVM builds DESCRIPTORS_CONTAINER only when this nested class is first
    * used, so the descriptors are created on the first call that reaches it rather than when
    * GroupNamerInfo itself is loaded.
    */
   private static class GroupNamerInfoDescriptorsHolder {

      /**
       * Combines the inherited TBeanInfo descriptors with the locally declared ones, so subclass
       * code sees a single ordered set.
       */
      private static final DescriptorsContainer DESCRIPTORS_CONTAINER = new DescriptorsContainer(GroupNamerInfo.class,
            TBeanInfo.getTBeanInfoDescriptors(), GroupNamerInfo.makeGroupNamerInfoDescriptors(), null);
   }

   private static Collection<XMLFieldDescriptor> makeGroupNamerInfoDescriptors() {

      List<XMLFieldDescriptor> l = new ArrayList<XMLFieldDescriptor>();
      // The only local field, written as an XML attribute of type xs:string.
      l.add(new XMLFieldDescriptor("group", "xs:string", XMLFieldDescriptor.ATTRIBUTE_REP, 0, 1));
      return l;
   }

   protected static OrderedXMLFieldDescriptors getGroupNamerInfoDescriptors() {

      return GroupNamerInfoDescriptorsHolder.DESCRIPTORS_CONTAINER.getDescriptors();
   }

   @Override protected OrderedXMLFieldDescriptors getDescriptors() {

      return getGroupNamerInfoDescriptors();
   }

   private String _group;

   public String getGroup() {

      return _group;
   }

   /**
    * Reads the current value before overwriting it so that the notification can report both the
    * previous and the new group.
    */
   public void setGroup(String aValue, ConfigUpdater originator) {

      String existing = getGroup();
      _group = aValue;
      fireChangedNotification("group", -1, existing, aValue, originator);
   }

   @Override public void init() {

      super.init();
      _group = null;
   }

   @Override protected void endConstructionImpl(ConfigDecodableDecoder decoder, ConfigDecodable parent) throws ConfigFileStructureException {

      super.endConstructionImpl(decoder, parent);
      // Inherited fields are finished first through the superclass, then only this class's local
      // descriptors are processed, passing the offset the container reports for them.
      ConfigObject.endConstruction(GroupNamerInfoDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptors(), GroupNamerInfoDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptorsOffset(),
            false, this);
   }

   public GroupNamerInfo() { }

   @Override public String getCanonicalConfigFileName() {

      return ConfigFileNamerUtils.getConfigFileNameForNonGroupRelated(this, GroupName.EXTERNAL_OBJECT_FUNCTIONS, GroupName.GROUP_NAMERS);
   }

   @Override public Class getSuperClass() {

      return GroupNamer.class;
   }
}
