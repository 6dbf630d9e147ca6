package com.zenvavio.transformer.configfiles;

import com.zenvavio.transformer.dad.DefinitionGroup;

/**
 * An event that notifies a change to a SmartReference. 
 */
public class ReferenceChangedEvent extends OriginalEvent
{
	public SmartReference reference;
	public ConfigFile oldReferee;
	public ConfigFile newReferee;
	private ConfigFile sourceConfigFile;
	private boolean impliesReResolveReferences;

	/** Takes the SmartReference that changed and the ConfigFiles it referred to before and after the change */
	public ReferenceChangedEvent(SmartReference srcRef, ConfigFile oldReferee, ConfigFile newReferee)
	{
		// Old and new referees are passed to the base event as old and new values.
		super(srcRef, "ReferenceChanged", oldReferee, newReferee);
		reference = srcRef;
		this.oldReferee = oldReferee;
		this.newReferee = newReferee;
		// Taken once at construction, so a later move of the reference does not change the
		// reported source.
		sourceConfigFile = reference.getContainingObject().getRootObject().getConfigFile();
		
		// A change of reference from or to a DefinitionGroup triggers reference re-resolution
		if(oldReferee != null && oldReferee.getType() != null &&
			DefinitionGroup.class.isAssignableFrom(oldReferee.getType().getConfigClass()))
		{
			// Either side being a DefinitionGroup is enough; a null referee or type falls through
			// to the next check.
			impliesReResolveReferences = true;
		}
		else if(newReferee != null && newReferee.getType() != null &&
			 	DefinitionGroup.class.isAssignableFrom(newReferee.getType().getConfigClass()))
		{
			impliesReResolveReferences = true;
		}
		else
		{
			// Otherwise the base class decides.
			impliesReResolveReferences = super.impliesReResolveReferences();
		}
	}

	/** Accessor: return the ConfigFile containing the changed reference */
	@Override
	public ConfigFile sourceConfigFile()
	{
		return sourceConfigFile;
	}
	
	@Override
	public boolean impliesReResolveReferences()
	{
		return impliesReResolveReferences;
	}	
}
