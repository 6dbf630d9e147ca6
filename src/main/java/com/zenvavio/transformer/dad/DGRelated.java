package com.zenvavio.transformer.dad;

import com.zenvavio.transformer.configfiles.ConfigUpdater;
import com.zenvavio.transformer.configfiles.GroupRelated;
import com.zenvavio.transformer.dad.smartreferences.DefinitionGroupReference;

/**
 * An object that implements DGRelated has a reference to a DefinitionGroup.
 */
public interface DGRelated extends GroupRelated<DefinitionGroupReference>
{
	/**
	 * Narrows the generic group reference to a DefinitionGroupReference.
	 */
	@Override
	public DefinitionGroupReference getGroupReference();
	/**
	 * Sets the reference by group name; implementations treat a null name as clearing it.
	 */
	@Override
	void setGroupReference(String aName, ConfigUpdater originator);
}
