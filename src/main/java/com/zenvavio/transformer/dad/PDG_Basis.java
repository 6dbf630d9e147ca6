/*
 * A configuration object that declares no XML fields of its own and has no parent descriptors, so
 * its descriptor container is built from an empty list. Finishing construction runs the base step
 * first, then processes this class's local descriptor range on the instance. Every instance shares
 * one static, ordered descriptor set, built the first time it is needed.
 */
package com.zenvavio.transformer.dad;

import com.zenvavio.transformer.configfiles.ConfigDecodable;
import com.zenvavio.transformer.configfiles.ConfigDecodableDecoder;
import com.zenvavio.transformer.configfiles.ConfigFileStructureException;
import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.configfiles.DescriptorsContainer;
import com.zenvavio.transformer.configfiles.OrderedXMLFieldDescriptors;
import com.zenvavio.transformer.configfiles.XMLFieldDescriptor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class PDG_Basis extends ConfigObject
{
	@Override // AbstractTBean and ConfigObject
	public void init()
	{
		// Do nothing
	}
	
	@Override // ConfigObject
	protected void endConstructionImpl(ConfigDecodableDecoder decoder, 
		ConfigDecodable parent) throws ConfigFileStructureException
	{
		// The base step must complete before this class's own descriptor range is processed.
		super.endConstructionImpl(decoder, parent);
		ConfigObject.endConstruction(PDG_BasisDescriptorsHolder.DESCRIPTORS_CONTAINER.
			getLocalDescriptors(),
			PDG_BasisDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptorsOffset(),
			false, this);
	}

	private static class PDG_BasisDescriptorsHolder
	{
		/**
		 * JVM class initialisation of this holder builds the container only on first use by
		 * getPDG_BasisDescriptors or endConstructionImpl; null here means no inherited
		 * descriptors.
		 */
		private static final DescriptorsContainer DESCRIPTORS_CONTAINER =
			new DescriptorsContainer(PDG_Basis.class, null,
			makePDG_BasisDescriptors(), null);
	}

	private static Collection<XMLFieldDescriptor> makePDG_BasisDescriptors()
	{
		// Left empty: this class adds no fields.
		List<XMLFieldDescriptor> l = new ArrayList<>();
		return l;
	}

	protected static OrderedXMLFieldDescriptors getPDG_BasisDescriptors()
	{
		return PDG_BasisDescriptorsHolder.DESCRIPTORS_CONTAINER.getDescriptors();
	}

	@Override // ConfigObject
	protected OrderedXMLFieldDescriptors getDescriptors()
	{
		// Returns the shared static set, so all instances report identical descriptors.
		return getPDG_BasisDescriptors();
	}
}
