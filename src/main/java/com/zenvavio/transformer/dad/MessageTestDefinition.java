/*
 * Defines a test definition config object that inherits all its stored fields from
 * MDGRelatedTestDefinition and adds no local ones. Its only extra behaviour is in checkTarget.
 * That method runs the parent's validation first, then requires the referenced target file to sit
 * under a parent whose relative name matches that of the checked folder's parent. A null result
 * means the target is acceptable; any string is an error message.
 */
package com.zenvavio.transformer.dad;

import com.zenvavio.transformer.configfiles.ConfigDecodable;
import com.zenvavio.transformer.configfiles.ConfigDecodableDecoder;
import com.zenvavio.transformer.configfiles.ConfigFile;
import com.zenvavio.transformer.configfiles.ConfigFileGroup;
import com.zenvavio.transformer.configfiles.ConfigFileStructureException;
import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.configfiles.DescriptorsContainer;
import com.zenvavio.transformer.configfiles.OrderedXMLFieldDescriptors;
import com.zenvavio.transformer.configfiles.SmartReference;
import com.zenvavio.transformer.configfiles.XMLFieldDescriptor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

public class MessageTestDefinition extends MDGRelatedTestDefinition {
	@Override
	public void init() {
		super.init();
	}

	@Override
	protected void endConstructionImpl(ConfigDecodableDecoder decoder, ConfigDecodable parent)
			throws ConfigFileStructureException {
		super.endConstructionImpl(decoder, parent);
		// Runs after the parent's pass and covers only this class's slice of descriptors, which is
		// empty here.
		ConfigObject.endConstruction(MessageTestDefinitionDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptors(),
				MessageTestDefinitionDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptorsOffset(), false, this);
	}

	private static class MessageTestDefinitionDescriptorsHolder {
		private static final DescriptorsContainer DESCRIPTORS_CONTAINER = new DescriptorsContainer(
				MessageTestDefinition.class, // containerClass
				MDGRelatedTestDefinition.getMDGRelatedTestDefinitionDescriptors(), // superClassDescriptors
				makeMessageTestDefinitionDescriptors(), // localDescriptors
				null);
	}

	private static Collection<XMLFieldDescriptor> makeMessageTestDefinitionDescriptors() {
		List<XMLFieldDescriptor> list = new ArrayList<XMLFieldDescriptor>();
		return list;
	}

	protected static OrderedXMLFieldDescriptors getMessageTestDefinitionDescriptors() {
		return MessageTestDefinitionDescriptorsHolder.DESCRIPTORS_CONTAINER.getDescriptors();
	}

	@Override
	protected OrderedXMLFieldDescriptors getDescriptors() {
		return getMessageTestDefinitionDescriptors();
	}

	@Override
	protected String checkTarget(ConfigFileGroup folder) {
		String s = super.checkTarget(folder);
		// The first failure wins: a parent message is returned unchanged and the folder comparison
		// is skipped.
		if (s != null)
			return s;
		// The target's parent must have the same relative name as the containing folder's parent.
		ConfigFile targetFile = Optional.ofNullable(getGenericTargetReference()).map(SmartReference::getConfigFile)
				.orElse(null);
		if (targetFile != null
				&& !targetFile.getParent().getRelativeName().equals(folder.getParent().getRelativeName()))
			return "Attribute: Type=\"" + targetFile.getParent().getRelativeName()
					+ "\" does not match containing folder name.";
		return null;
	}
}
