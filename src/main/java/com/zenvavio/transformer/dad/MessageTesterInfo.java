/*
 * Describes a bean-info config object for the message tester group, adding no fields to those of
 * MDGRelatedTBeanInfo. It reports Tester as its super class through a direct class reference, so
 * unlike a by-name lookup this cannot fail at run time. Its config file name comes from the
 * functions and message testers groups. A lazily built descriptor container supplies both
 * getDescriptors and the end-of-construction pass.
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

public class MessageTesterInfo extends MDGRelatedTBeanInfo {
	@Override
	public void init() {
		super.init();
	}

	@Override
	protected void endConstructionImpl(ConfigDecodableDecoder decoder, ConfigDecodable parent)
			throws ConfigFileStructureException {
		super.endConstructionImpl(decoder, parent);
		// Only this class's local descriptors, located by their offset, are finished here, after
		// the parent has finished its own.
		ConfigObject.endConstruction(MessageTesterInfoDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptors(),
				MessageTesterInfoDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptorsOffset(), false, this);
	}

	private static class MessageTesterInfoDescriptorsHolder {
		/**
		 * The holder class delays building the container until first use, and JVM class
		 * initialization guarantees it is built once.
		 */
		private static final DescriptorsContainer DESCRIPTORS_CONTAINER = new DescriptorsContainer(
				MessageTesterInfo.class, // containerClass
				MDGRelatedTBeanInfo.getMDGRelatedTBeanInfoDescriptors(), // superClassDescriptors
				makeMessageTesterInfoDescriptors(), // localDescriptors
				null);
	}

	private static Collection<XMLFieldDescriptor> makeMessageTesterInfoDescriptors() {
		List<XMLFieldDescriptor> list = new ArrayList<XMLFieldDescriptor>();
		return list;
	}

	protected static OrderedXMLFieldDescriptors getMessageTesterInfoDescriptors() {
		return MessageTesterInfoDescriptorsHolder.DESCRIPTORS_CONTAINER.getDescriptors();
	}

	@Override
	protected OrderedXMLFieldDescriptors getDescriptors() {
		return getMessageTesterInfoDescriptors();
	}

	@Override
	public Class getSuperClass() {
		return Tester.class;
	}

	@Override
	public String getCanonicalConfigFileName() {
		return ConfigFileNamerUtils.getConfigFileNameForGroupRelated(this, GroupName.FUNCTIONS,
				GroupName.MESSAGE_TESTERS);
	}
}
