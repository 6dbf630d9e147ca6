/*
 * A concrete MDGRelatedTBeanInfo that adds no fields of its own: its local descriptor list is
 * empty, so it has only the inherited TBeanInfo fields and the group attribute. It reports
 * MessageTypeIdentifier as its superclass. Its canonical config file name comes from
 * ConfigFileNamerUtils, which is passed the object itself and the FUNCTIONS and
 * MESSAGE_TYPE_IDENTIFIERS group names.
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
import com.zenvavio.transformer.tbeans.MessageTypeIdentifier;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Represents the details of an MTI element.
 */

public class MTIInfo
    extends MDGRelatedTBeanInfo
{
    
    // Config Object interface ---------------------------------------------
    
    public void init()
    { super.init();
    }

     /**
      * Keeps the level-by-level construction pattern: the parent levels first, then this class's
      * own descriptor level.
      */
     protected void endConstructionImpl(ConfigDecodableDecoder decoder, ConfigDecodable parent)
					throws ConfigFileStructureException
	{ super.endConstructionImpl(decoder, parent);
	  // Passes this class's local descriptors and their offset, which for this class cover an
	  // empty list.
	  ConfigObject.endConstruction(MTIInfoDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptors(),
	                  MTIInfoDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptorsOffset(),
	                  false,
	                  this);
	}

	// Descriptors ---------------------------------------------------------

	private static class MTIInfoDescriptorsHolder { private static final DescriptorsContainer
																   DESCRIPTORS_CONTAINER = new DescriptorsContainer(MTIInfo.class
																												   ,getMDGRelatedTBeanInfoDescriptors()
																												   ,makeMTIInfoDescriptors()
																												   ,null
																												   ); }

	/**
	 * Returns a new empty list, so this level contributes no XML fields.
	 */
	private static Collection<XMLFieldDescriptor> makeMTIInfoDescriptors()
	{ List<XMLFieldDescriptor> l = new ArrayList<>();
	  return l; }

	/**
	 * The holder is built lazily on first access, with MDGRelatedTBeanInfo's descriptors as the
	 * parent set and an empty local set.
	 */
	protected static OrderedXMLFieldDescriptors getMTIInfoDescriptors() { return MTIInfoDescriptorsHolder.DESCRIPTORS_CONTAINER.getDescriptors(); }
	/**
	 * Overridden so instances report this class's container rather than the parent's.
	 */
	protected        OrderedXMLFieldDescriptors getDescriptors()                    { return getMTIInfoDescriptors(); }
	 
    // TBeanInfo methods ----------------------------------------------------------

    public Class        getSuperClass()               { return MessageTypeIdentifier.class; }

    // ConfigFile methods --------------------------------------------------------

    public String getCanonicalConfigFileName() { return ConfigFileNamerUtils.getConfigFileNameForGroupRelated(this,GroupName.FUNCTIONS,GroupName.MESSAGE_TYPE_IDENTIFIERS); }
}
