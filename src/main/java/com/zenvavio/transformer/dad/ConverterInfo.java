/*
 * Describes an MDG-related bean whose referee type is Converter, stored in a config file named
 * from the FUNCTIONS and CONVERTERS group names. It adds no XML fields, so its descriptor
 * container, built lazily in a nested holder, combines MDGRelatedTBeanInfo's descriptors with an
 * empty local list. Every descriptor accessor here returns that shared container's set. End of
 * construction finishes superclass fields before the local ones, and repeated referee-changed
 * notifications are suppressed for this type.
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
import com.zenvavio.transformer.tbeans.Converter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

// =======================================================================
// ConverterInfo tbean for reading/writing

/**
 * ConverterInfo is a MDGRelatedTBeanInfo except its referee is a Converter.
 */
public class ConverterInfo extends MDGRelatedTBeanInfo
{

	// ===========================================================
	// methods from TBeanInfo and overrides
	// ===========================================================

	@Override
	public void init() {
		super.init();
	}

	@Override
	protected void endConstructionImpl(
		ConfigDecodableDecoder aDecoder,
		ConfigDecodable containingObject)
		throws ConfigFileStructureException
	{
		super.endConstructionImpl(aDecoder, containingObject);
		// Runs after the superclass has finished the inherited fields, using this class's local
		// descriptors and their offset in the container.
		ConfigObject.endConstruction(
			ConverterInfoDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptors(),
			ConverterInfoDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptorsOffset(),
			false /* aGetExternal */,
			this);
	}

	// ===========================================================
	// static descriptor holder
	// ===========================================================

	private static class ConverterInfoDescriptorsHolder
	{
		/**
		 * The nested holder delays building the container until it is first read, when
		 * MDGRelatedTBeanInfo's descriptors are fetched and joined with the empty local list.
		 */
		private static final DescriptorsContainer DESCRIPTORS_CONTAINER =
			new DescriptorsContainer(
				ConverterInfo.class,
				MDGRelatedTBeanInfo.getMDGRelatedTBeanInfoDescriptors(),
				makeConverterInfoDescriptors(),
				null);
	}

	/**
	 * Descriptor list for ConverterInfo
	 */
	private static Collection<XMLFieldDescriptor> makeConverterInfoDescriptors()
	{
		//  No additional references as yet: if added, should be accounted
		//  for in getFieldValuesOfTypeSmartReference().
		List<XMLFieldDescriptor> l = new ArrayList<XMLFieldDescriptor>();
		return l;
	}

	protected static OrderedXMLFieldDescriptors getConverterInfoDescriptors()
	{
		return ConverterInfoDescriptorsHolder.DESCRIPTORS_CONTAINER.getDescriptors();
	}

	/**
	 * Returns the descriptors for this object alone - must be implemented by every subclass.
	 * Trivial: return getXXXDescriptors()
	 */
	@Override
	protected OrderedXMLFieldDescriptors getDescriptors()
	{
		return getConverterInfoDescriptors();
	}

	@Override
	protected boolean suppressRepeatedRefereeChangedNotifications() {
		// Returning true turns on the superclass's suppression of repeated referee-changed
		// notifications for converter infos.
		return true;
	}

	@Override
	public Class getSuperClass() {return Converter.class;}
	@Override
	public String getCanonicalConfigFileName() {
		// The file name is derived from this object and the FUNCTIONS and CONVERTERS group names.
		return ConfigFileNamerUtils.getConfigFileNameForGroupRelated(this, GroupName.FUNCTIONS, GroupName.CONVERTERS);
	}
}
