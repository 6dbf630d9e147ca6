/*
 * Type info for Parser beans that adds no fields of its own. Its descriptor container chains the
 * MDGRelatedTBeanInfo descriptors as the parent and appends an empty local list. After base
 * construction, only the local descriptor range, located by the container's offset, is processed
 * here. It names Parser as the super class, asks for repeated referee-changed notifications to be
 * suppressed, and builds its config file name from the FUNCTIONS and PARSERS group names.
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
import com.zenvavio.transformer.tbeans.Parser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ParserInfo extends MDGRelatedTBeanInfo
{
	@Override // AbstractTBean
	public void init()
	{
		// No parser-specific setup; all initialisation comes from the superclass.
		super.init();
	}
	
	@Override // ConfigObject
	protected void endConstructionImpl(ConfigDecodableDecoder decoder, 
		ConfigDecodable parent) throws ConfigFileStructureException
	{
		// Inherited descriptors are handled by the superclass first; the local offset then starts
		// past them.
		super.endConstructionImpl(decoder, parent);
		ConfigObject.endConstruction(ParserInfoDescriptorsHolder.DESCRIPTORS_CONTAINER.
			getLocalDescriptors(),
			ParserInfoDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptorsOffset(),
			false, this);
	}

	private static class ParserInfoDescriptorsHolder
	{
		/**
		 * Inherited MDGRelatedTBeanInfo descriptors are passed as the parent, so the ordered set
		 * combines them with the empty local list.
		 */
		private static final DescriptorsContainer DESCRIPTORS_CONTAINER =
			new DescriptorsContainer(ParserInfo.class, MDGRelatedTBeanInfo.
				getMDGRelatedTBeanInfoDescriptors(),
					makeParserInfoDescriptors(), null);
	}

	private static Collection<XMLFieldDescriptor> makeParserInfoDescriptors()
	{
		List<XMLFieldDescriptor> l = new ArrayList<>();
		return l;
	}

	protected static OrderedXMLFieldDescriptors getParserInfoDescriptors()
	{
		return ParserInfoDescriptorsHolder.DESCRIPTORS_CONTAINER.getDescriptors();
	}

	@Override // ConfigObject
	protected OrderedXMLFieldDescriptors getDescriptors()
	{
		return getParserInfoDescriptors();
	}
	
	@Override // MDGRelatedTBeanInfo (really - AbstractTBeanInfo)
	protected boolean suppressRepeatedRefereeChangedNotifications()
	{
		// Returning true opts this info type into suppression of repeated referee-changed
		// notifications handled by the base class.
		return true;
	}
	
	@Override // AbstractTBeanInfo
	public Class getSuperClass()
	{
		// Ties this info object to the Parser bean class.
		return Parser.class;
	}

	@Override // AbstractTBeanInfo
	public String getCanonicalConfigFileName()
	{
		// Group order matters: FUNCTIONS is the outer group and PARSERS the related one passed to
		// the namer.
		return ConfigFileNamerUtils.getConfigFileNameForGroupRelated(this, GroupName.FUNCTIONS,
			GroupName.PARSERS);
	}
}
