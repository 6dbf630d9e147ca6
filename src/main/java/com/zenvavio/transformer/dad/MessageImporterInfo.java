/*
 * Describes a bean-info config object for the message importer group that adds no fields of its
 * own to those of MDGRelatedTBeanInfo. Its descriptor container is built once from the parent's
 * descriptors plus an empty local list, and it serves both getDescriptors and the
 * end-of-construction pass. Whether the object is enabled, and which class it reports as its super
 * class, both depend on a by-name class lookup that can fail at run time. The config file name is
 * derived from the functions and message importers groups.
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

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class MessageImporterInfo extends MDGRelatedTBeanInfo {
	@Override
	public void init() {
		super.init();
	}

	@Override
	protected void endConstructionImpl(ConfigDecodableDecoder decoder, ConfigDecodable parent)
			throws ConfigFileStructureException {
		// The parent finishes its own fields first; then only this class's local descriptors,
		// found by their offset in the combined list, are finished.
		super.endConstructionImpl(decoder, parent);
		ConfigObject.endConstruction(MessageImporterInfoDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptors(),
				MessageImporterInfoDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptorsOffset(), false, this);
	}

	private static class MessageImporterInfoDescriptorsHolder {
		/**
		 * Held in a nested class so the container is built on first use of the holder rather than
		 * when MessageImporterInfo loads; JVM class initialization makes that one-time build
		 * thread-safe.
		 */
		private static final DescriptorsContainer DESCRIPTORS_CONTAINER = new DescriptorsContainer(
				MessageImporterInfo.class, // containerClass
				MDGRelatedTBeanInfo.getMDGRelatedTBeanInfoDescriptors(), // superClassDescriptors
				makeMessageImporterInfoDescriptors(), // localDescriptors
				null);
	}

	private static Collection<XMLFieldDescriptor> makeMessageImporterInfoDescriptors() {
		// No local fields, so the combined descriptors are just the parent's.
		List<XMLFieldDescriptor> list = new ArrayList<XMLFieldDescriptor>();
		return list;
	}

	protected static OrderedXMLFieldDescriptors getMessageImporterInfoDescriptors() {
		return MessageImporterInfoDescriptorsHolder.DESCRIPTORS_CONTAINER.getDescriptors();
	}

	@Override
	protected OrderedXMLFieldDescriptors getDescriptors() {
		return getMessageImporterInfoDescriptors();
	}

	@Override
	protected boolean suppressRepeatedRefereeChangedNotifications() {
		return true;
	}

	@Override
	public Class getSuperClass() {
		Class superClass = checkSuperClass();
		// A missing class is an error here, whereas objectIsEnabled reports the same absence as
		// false.
		if (superClass == null)
			throw new RuntimeException("MessageImporterInfo cound not find MessageImporter class");
		return superClass;
	}

	@Override
	public boolean objectIsEnabled() {
		return checkSuperClass() != null;
	}

	// The importer class is optional, so it is looked up reflectively.
	private Class checkSuperClass() {
		try {
			// The lookup runs again on every call; its result is not cached.
			return Class.forName("com.zenvavio.transformer.tbeans.MessageImporter");
		} catch (ClassNotFoundException e) {
			return null;
		}
	}

	@Override
	public String getCanonicalConfigFileName() {
		return ConfigFileNamerUtils.getConfigFileNameForGroupRelated(this, GroupName.FUNCTIONS,
				GroupName.MESSAGE_IMPORTERS);
	}
}
