/*
 * Describes an interrupt-repeat action whose XML form adds no fields beyond those of
 * InterruptRepeatAction and whose thrown object is a ContinueException. Its descriptor set is
 * built once, in a nested holder class, from the inherited descriptors plus an empty local list.
 * getDescriptors, getContinueDescriptors and endConstructionImpl all read that one shared
 * container. End of construction runs the superclass steps before finishing this class's own
 * descriptors.
 */
package com.zenvavio.transformer.dad;

import com.zenvavio.transformer.configfiles.ConfigDecodable;
import com.zenvavio.transformer.configfiles.ConfigDecodableDecoder;
import com.zenvavio.transformer.configfiles.ConfigFileStructureException;
import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.configfiles.DescriptorsContainer;
import com.zenvavio.transformer.configfiles.OrderedXMLFieldDescriptors;
import com.zenvavio.transformer.configfiles.XMLFieldDescriptor;
import com.zenvavio.transformer.mom.ContinueException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Represents the action part that continues an iteration on a definition group.
 */
public class Continue extends InterruptRepeatAction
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
		// The superclass finishes its inherited fields first; only then are this class's local
		// descriptors completed, using their offset from the container and not fetching external
		// values.
		super.endConstructionImpl(aDecoder, containingObject);
		ConfigObject.endConstruction(
			ContinueDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptors(),
			ContinueDescriptorsHolder.DESCRIPTORS_CONTAINER.getLocalDescriptorsOffset(),
			false /* aGetExternal */,
			this);
	}

	// ===========================================================
	// static descriptor holder
	// ===========================================================

	private static class ContinueDescriptorsHolder
	{
		/**
		 * Kept in a nested class so that the container, and the inherited descriptor lookup it
		 * performs, is built only when first read rather than when Continue itself is loaded.
		 */
		private static final DescriptorsContainer DESCRIPTORS_CONTAINER =
			new DescriptorsContainer(
				Continue.class,
				InterruptRepeatAction.getInterruptRepeatActionDescriptors(),
				makeContinueDescriptors(),
				null);
	}

	/**
	 * Descriptor list for Continue
	 */
	private static Collection<XMLFieldDescriptor> makeContinueDescriptors()
	{
		// Empty, so the combined descriptors are exactly the inherited ones.
		List<XMLFieldDescriptor> l = new ArrayList<XMLFieldDescriptor>();
		return l;
	}

	protected static OrderedXMLFieldDescriptors getContinueDescriptors()
	{
		return ContinueDescriptorsHolder.DESCRIPTORS_CONTAINER.getDescriptors();
	}

	/**
	 * Returns the descriptors for this object alone - must be implemented by every subclass.
	 * Trivial: return getXXXDescriptors()
	 */
	@Override
	protected OrderedXMLFieldDescriptors getDescriptors()
	{
		return getContinueDescriptors();
	}


	// ===========================================================
	// others
	// ===========================================================

    @Override
    public String getDisplayName() {return "Continue";}

	@Override
	protected ContinueException createThrowable(String name) {
		// The given name is passed straight into the exception; nothing else is recorded.
		return new ContinueException(name);
	}
}
