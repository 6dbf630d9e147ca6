/*
 * Indexes path usages, recorded from PathNodeSpec objects under a DadNode key, so callers can ask
 * which steps of a mapping refer to a selected path. It registers with the project on construction
 * and unregisters in finished. Its status moves between AVAILABLE_TO_BUILD, BUILT and UNAVAILABLE:
 * group changes clear a built map, bulk changes destroy its content, and the next property change
 * after that asks for a rebuild. Each of these transitions is announced to the registered
 * listeners. Nothing here sets BUILT; subclasses do that through the protected status field.
 */
package com.zenvavio.transformer.dad;

import com.zenvavio.transformer.configfiles.ConfigFile;
import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.configfiles.FileChangingEvent;
import com.zenvavio.transformer.configfiles.GroupName;
import com.zenvavio.transformer.configfiles.Project;
import com.zenvavio.transformer.configfiles.ProjectListener;
import com.zenvavio.transformer.dad.simpletypes.IPathSpecification;
import com.zenvavio.transformer.dad.simpletypes.Path;
import com.zenvavio.transformer.util.NestedMap;
import com.zenvavio.transformer.util.NestedMapElement;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public abstract class ActionsReferenceMap
	implements ProjectListener, PropertyChangeListener
	{

	/**
	 * Starts empty and AVAILABLE_TO_BUILD; finished must be called later to undo both project
	 * registrations.
	 */
	protected ActionsReferenceMap(Project project)
		{
		_status = Status.AVAILABLE_TO_BUILD;
		_map = new HashMap<DadNode , List<PathUsageContext>>();
		_project = project;
		project.addProjectListener(this);
		project.addProjectStateListener(this);
		}
		
	/**
	 * The map is null afterwards, so the object must not be stored into or queried again.
	 */
	public void finished()
		{ 
		_map = null;
		_project.removeProjectListener(this);
		_project.removeProjectStateListener(this);
		_status = Status.UNAVAILABLE;
		}

	public enum Status
		{
		AVAILABLE_TO_BUILD, // Is available to build - not built yet
		UNAVAILABLE,  // Is no longer available as it belongs to a previous project
		BUILT; // Is built and can be queried
		}
	
	protected static enum MapAction
		{
		DESTROY, 
		CREATE,
		UPDATE,
		BUILD_REQUEST; 	
		}
	
	public void fileChanging(FileChangingEvent event)
		{ }

	public void fileDiscardUnsaved(ConfigFile source)
		{ }

	public void projectGroupInsertion(List<NestedMap> path,
			NestedMapElement element)
		{ projectGroupChanged(path.toArray(new NestedMap[path.size()])); }

	public void projectGroupRemoval(List<NestedMap> path,
			NestedMapElement element)
		{ projectGroupChanged(path.toArray(new NestedMap[path.size()])); }

	/**
	 * Only a built map reacts; changes under the test-data or external-data groups are ignored,
	 * and any other group change clears the map and requests a rebuild.
	 */
	public void projectGroupChanged(NestedMapElement[] path)
		{
		if (_status == Status.BUILT)
			{
			if (isExternalData(path))
				{ return; }
			else
				{ clear(); }
			}
		}

	/**
	 * During a bulk change the content is destroyed; the first property change outside a bulk
	 * change then moves an unavailable map back to AVAILABLE_TO_BUILD and asks listeners to build.
	 */
	public void propertyChange(PropertyChangeEvent evt)
		{
		if (_project.isBulkChangeInProgress()) 
			{ 
			destroy(); 
			}
		else if (_status == Status.UNAVAILABLE) 
			{
			_status = Status.AVAILABLE_TO_BUILD;
			tellListeners(MapAction.BUILD_REQUEST);
			}
		}	
		
	/**
	 * Only the element at index 1 is checked, so a path of length 0 or 1 never counts as external
	 * data.
	 */
	protected boolean isExternalData(NestedMapElement[] path)
		{ return
			(path.length > 1) && 
			(GroupName.TEST_DATA.toString().equals(path[1].getRelativeName()) ||
				GroupName.EXTERNAL_DATA_FILES.toString().equals(path[1].getRelativeName())); 
		}
	
	/**
	 * Strips wrappers from the addressee and returns null when the path, the addressee or its
	 * defining object is missing, or when the root object is not a DadNode. Otherwise the key is
	 * the defining named component, falling back to the addressee, so addressees that share a
	 * named component share one key.
	 */
	private static DadNode getKeyForPath(Path p)
		{
		if (p == null)
			{ return null; }
		DadNode addressee = DadNodeUtils.unwrapWrappers(p.getAddressee());
		if (addressee == null ||  addressee.getDefiningConfigObject() == null)
			{ return null; }
		ConfigObject rootObject = addressee.getDefiningConfigObject().getRootObject();
		if ( !(rootObject instanceof DadNode) )
			{ return null; }
			
		final NamedComponent nc;
		nc = addressee.dgetDefiningNamedComponent();		
		return nc != null ? nc : addressee;
		}
	
	/**
	 * The third usage argument is false only for the first path specification, the addressee. A
	 * path with no key is skipped but still uses up that first position.
	 */
	void store(PathNodeSpec pns)
		{
		PathSpecification ps = pns.dgetPathSpecificationInReferee();
		if (ps!= null)
			{
			boolean firstOne = true; // first one is the addressee.

			for (IPathSpecification ips : ps.getIPathSpecifications())
				{
				PathUsageContext usage = new PathUsageContext(ips, pns, !firstOne);
				firstOne = false;

				Path p = ips.getAbsolutePath();
				DadNode key = getKeyForPath(p);
				if (key == null)
					{ continue; }

				List<PathUsageContext> usageList = _map.get(key);
				if (usageList == null)
					{
					usageList = new ArrayList<PathUsageContext>();
					_map.put(key, usageList);
					}
				usageList.add(usage);
				}
			}
		}

	/**
	 * A null or unknown key gives an empty iterator instead of null.
	 */
	public Iterator<PathUsageContext> getAllUsagesForKey(DadNode key)
		{
		if (key != null)
			{
			List<PathUsageContext> list = _map.get(key);
			if (list != null)
				{ return list.iterator(); }
			}
		
		Collection<PathUsageContext> result = Collections.emptySet();
		return result.iterator();
		}
	
	/**
	 * The early-return flag stops the search at the first match.
	 */
	public boolean hasRelevantPathsInMapping(Path selectedPath, DataUsageTypeFilter criteria)
		{
		Iterator it = retrievePathUsagesInMapping(selectedPath, criteria, true);
		return it.hasNext();
		}

	public Iterator<PathUsageContext> getRelevantPathsInMapping(Path selectedPath, DataUsageTypeFilter criteria)
		{ return retrievePathUsagesInMapping(selectedPath, criteria, false); }
		
	public void clear()
		{
		if (_status == Status.BUILT)
			{
			destroy();
			_status = Status.AVAILABLE_TO_BUILD;
			tellListeners(MapAction.BUILD_REQUEST);
			}
		}

	/**
	 * Calling again once UNAVAILABLE does nothing and notifies no one.
	 */
	protected void destroy()
		{
		if (_status != Status.UNAVAILABLE)
			{
			_status = Status.UNAVAILABLE;
			_map.clear();
			tellListeners(MapAction.DESTROY);
			}
		}

	public Status getStatus()
		{ return _status; }
		
	/* package */ boolean isEmpty()
		{ return _map.isEmpty(); }

	public void addListener(ActionsReferenceMapListener listener)
		{ _mapListeners.add(listener); }

	public void removeListener(ActionsReferenceMapListener listener)
		{ _mapListeners.remove(listener); }

	/**
	 * Listeners are told in the order they were added; each action maps to one listener method.
	 */
	protected void tellListeners(MapAction updateType)
		{
		for (ActionsReferenceMapListener listener : _mapListeners)
			{
			switch(updateType)
				{
				case DESTROY:
					listener.referenceMapDestroyed();
					break;
				case CREATE:
					listener.referenceMapCreated();
					break;
				case UPDATE:
					listener.referenceMapUpdated();
					break;
				case BUILD_REQUEST:
					listener.referenceMapBuildRequest();
					break;
				default:
					throw new IllegalArgumentException("Bad argument to tellListeners");
				}				
			}
		}

	/**
	 * For each usage under the key, works out whether its PathNodeSpec sits in a destination
	 * NodeSpec and applies the filter. The stored path must have at least as many single-node
	 * steps as the selected one and be compatible at the difference: selected 3 against stored 5
	 * checks offset 2, while selected 6 against stored 5 is skipped.
	 */
	private Iterator<PathUsageContext> retrievePathUsagesInMapping(Path selectedPath, DataUsageTypeFilter criteria, boolean earlyReturn)
		{
		Collection<PathUsageContext> emptyCollection = Collections.emptyList();
		DadNode key = getKeyForPath(selectedPath);
		if (key == null)
			{ return emptyCollection.iterator(); }
	
		List<PathUsageContext> usageList = _map.get(key);
		if (usageList == null)
			{ return emptyCollection.iterator(); }

		int nodesInSelected = selectedPath.getNodeCount(Path.USAGE_TYPE_SINGLE_NODE);

		List<PathUsageContext> matchedPaths = new ArrayList<PathUsageContext>();
		for (PathUsageContext gotim : usageList)
			{
			boolean isDest = false;
			ConfigObject connie = gotim._pns.getContainingObject();
			if (connie instanceof NodeSpec)
				{ isDest = ((NodeSpec)connie).dIsDestination(); }
			
			if (isFilteredOut(gotim, isDest, criteria))
				{ continue; }

			Path gotPath = gotim._pathSpec.getAbsolutePath();
			int gotNodes = gotPath.getNodeCount(Path.USAGE_TYPE_SINGLE_NODE);
			if (nodesInSelected > gotNodes
					|| !selectedPath.isCompatible(gotPath, gotNodes - nodesInSelected, isDest))
				{ continue; }

			matchedPaths.add(gotim);

			if (earlyReturn)
				{ break; }
			}

		return matchedPaths.iterator();
		}

	/**
	 * ACTIONS_AND_CONDITIONS keeps everything, ACTIONS_ONLY drops usages ignored by actions, FROM
	 * also drops destinations, and TO keeps only destinations.
	 */
	private boolean isFilteredOut(PathUsageContext usage, boolean isDest, DataUsageTypeFilter criteria)
		{
		switch (criteria)
			{
			case ACTIONS_AND_CONDITIONS:
				return false;
			case ACTIONS_ONLY:
				return ignoreInActions(usage);
			case ACTIONS_ONLY_FROM:
				return isDest || ignoreInActions(usage);
			case ACTIONS_ONLY_TO:
				return !isDest || ignoreInActions(usage);
			}
		return true;	
		}
		
	/**
	 * Predicate usages, and usages whose step has no function call, do not count as action usages.
	 */
	private boolean ignoreInActions(PathUsageContext usage)
		{ return usage._usedInPredicate || ActionStep.getActionStep(usage._pns).getFunctionCall() == null; }

	protected Project _project;
	protected Map<DadNode , List<PathUsageContext>> _map = new HashMap<DadNode , List<PathUsageContext>>();
	protected Status _status;
	private List<ActionsReferenceMapListener> _mapListeners = new ArrayList<ActionsReferenceMapListener>();

	}
