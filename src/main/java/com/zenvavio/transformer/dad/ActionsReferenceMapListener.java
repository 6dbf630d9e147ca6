package com.zenvavio.transformer.dad;

/**
 * Callbacks that report the lifecycle of an ActionsReferenceMap.
 */
public interface ActionsReferenceMapListener
	{
	// The full recalculation is executed
	public void referenceMapUpdated();

	// The map content is switched off. The map itself still exists.
	public void referenceMapDestroyed();

	// The map instance is brand new. Map level listeners
	// should register to the map
	public void referenceMapCreated();
	
	// The client should call build on the map, it has been cleared
	public void referenceMapBuildRequest();
	}
