package com.zenvavio.transformer.dad;

import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * Tracks error messages by scope. The object counts as unusable while any scope holds a message,
 * and setting a message again for the same scope replaces it.
 */
public class UnusableErrorState implements PotentiallyUnusable
{
	public void setUnusable(String message, Object scope)
	{
		map.put( scope, message );
	}


	public void setUnusable(String message)
	{
		setUnusable( message, DEFAULT );
	}


	public void setUsable( Object scope )
	{
		map.remove( scope );
	}

	
	public void setUsable()
	{
		map.clear();
	}


	public boolean isUnusable()
	{
		return ! map.isEmpty();
	}


	public boolean isUnusable(Object scope)
	{
		return map.containsKey( scope );
	}


	/**
	 * Returns error message associated with the given scope, if any.
	 */
	public String getErrorMessage(Object scope)
	{
		return map.get( scope );
	}


	/**
	 * Returns an unspecified error message, if there is any.
	 */
	public String getErrorMessage()
	{
		// The map keeps insertion order, so this returns the message of the earliest scope still
		// marked unusable.
		if ( map.isEmpty() )
			return null;
		else
			return map.values().iterator().next();
	}


	// HashMap whose keys are the scopes for which it's unusable, and whose
	// values are the error messages for each.
	HashMap<Object, String> map = new LinkedHashMap<Object, String>();

	/**
	 * Scope used by the methods that take no scope argument; setUsable() with no argument clears
	 * every scope, not only this one.
	 */
	public static final String DEFAULT = "DEFAULT";
}
