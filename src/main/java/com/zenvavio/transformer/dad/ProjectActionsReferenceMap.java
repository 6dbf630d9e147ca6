/*
 * Keeps, for each DadNode, the path usages found in a project's named action sets, and keeps them
 * current as config files change. rebuildMap walks the project group tree and scans each
 * NamedActionSet with a ferret recursion that stores every PathNodeSpec it meets. fileChanged acts
 * only while the map is built. When one NodeSpec inside an action step is replaced, only that
 * spec's usages are swapped. Any other NamedActionSet update rescans that set, and any other
 * content change clears the map. Listeners hear of creation and updates.
 */
package com.zenvavio.transformer.dad;

import com.zenvavio.transformer.configfiles.ConfigFile;
import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.configfiles.ConfigObjectRecursion;
import com.zenvavio.transformer.configfiles.ConfigObjectUpdate;
import com.zenvavio.transformer.configfiles.ConfigType;
import com.zenvavio.transformer.configfiles.FileChangedEvent;
import com.zenvavio.transformer.configfiles.GroupName;
import com.zenvavio.transformer.configfiles.Project;
import com.zenvavio.transformer.util.NestedMap;
import com.zenvavio.transformer.util.NestedMapElement;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ProjectActionsReferenceMap extends ActionsReferenceMap
{
	public ProjectActionsReferenceMap( Project p )
	{
		super( p );
	}
	
	/**
	 * Rebuild the map.
	 */
	public void rebuildMap()
	{
		// A built map is destroyed before the group tree is walked again.
		if( _status == Status.UNAVAILABLE )
			throw new IllegalStateException( "Unavailable - cannot rebuild at this time" );
		if( _status == Status.BUILT )
			destroy();
		_project.getProjectGroup().recurse( new ActionsReferenceRecursion() );
		_status = Status.BUILT;
		tellListeners( MapAction.CREATE );
	}

	public void fileChanged( FileChangedEvent event )
	{
		if( _status != Status.BUILT )
			return;
		ConfigFile cf = event.sourceConfigFile();
		// Files with no relative name, types that are not config objects, and property names other
		// than "ContentChanged" are all ignored.
		if( cf.getRelativeName() == null )
			return;
		ConfigType configType = cf.getType();
		if( configType == null || ! configType.isTypeClassAConfigObject() )
			return;
		if( ! "ContentChanged".equals( event.getPropertyName() ) )
			return;
		Object eNewValue = event.getNewValue();
		Object eUpdate = event.getUpdate();
		if( eUpdate instanceof ConfigObjectUpdate && eNewValue instanceof NamedActionSet )
		{
			NamedActionSet nas = (NamedActionSet)eNewValue;
			ConfigObjectUpdate cou = (ConfigObjectUpdate)eUpdate;
			ConfigObject updatedCo = cou.getUpdatedObject();
			ActionStep updatedAs = ActionStep.getActionStep( updatedCo );
			// Both old and new values must be NodeSpecs within an action step to take the narrow
			// replacement path.
			if( updatedAs != null && cou._oldValue instanceof NodeSpec && cou._newValue instanceof NodeSpec )
				findAndReplace( ((NodeSpec)cou._oldValue).getPathNodeSpec(), ((NodeSpec)cou._newValue).getPathNodeSpec() );
			else
				findAndReplaceAll( nas );
			tellListeners( MapAction.UPDATE );
		}
		else
		{
			// Not an update of a NamedActionSet: drop the map contents.
			clear();
		}
	}	
	
	private void findAndReplace( PathNodeSpec asWas, PathNodeSpec asIs )
	{
		PnsRedundancyChecker rc = new PnsRedundancyChecker()
		{
			public boolean isRedundant( PathNodeSpec pns )
			{
				// This compares identity, so an equal but distinct PathNodeSpec instance is kept.
				return pns == asWas;
			}
		};
		removeRedundantUsages( rc );
		if( asIs != null )
			store( asIs);
	}
		
	private void findAndReplaceAll( final NamedActionSet nas )
	{
		PnsRedundancyChecker rc = new PnsRedundancyChecker()
		{
			public boolean isRedundant( PathNodeSpec pns )
			{
				ConfigObject rootObject = pns.getRootObject();
				// For example, a usage rooted in nas is dropped and then found again by the
				// ferret. A usage whose root is no longer a NamedActionSet is dropped and not
				// re-added.
				return rootObject == nas || ! (rootObject instanceof NamedActionSet); // also drop usages no longer rooted in a NamedActionSet
			}
		};
		// A null set removes nothing and scans nothing.
		if( nas != null )
		{
			removeRedundantUsages( rc );
			PathNodeSpecFerret ferret = new PathNodeSpecFerret();
			ferret.recurse( nas );
		}
	}
	
	private void removeRedundantUsages( PnsRedundancyChecker rc )
	{
		for( Map.Entry<DadNode, List<PathUsageContext>>entry : _map.entrySet() )
		{
			List<PathUsageContext> list = entry.getValue();
			// The iterator's remove edits each list while looping over it. A list left empty stays
			// in the map under its key.
			for( Iterator<PathUsageContext> it = list.iterator(); it.hasNext(); )
			{
				PathUsageContext puc = it.next();
				if( rc.isRedundant( puc._pns ))
					it.remove();
			}
		}
	}

	private class ActionsReferenceRecursion extends NestedMap.Recursion
	{
		public boolean branchPreCallback( NestedMap origin, NestedMap branch )
		{
			// Only direct children of the origin are filtered by group name; deeper branches are
			// always entered.
			if( origin == branch.getParent() )
			{
				String name = branch.getRelativeName();
				return GroupName.MESSAGE_DEFINITION_GROUPS.toString().equals( name ) 
					|| GroupName.MAPPING_DEFINITION_GROUPS.toString().equals( name ) 
					|| GroupName.RULE_DEFINITION_GROUPS.toString().equals( name ) 
					|| GroupName.RULE_SETS.toString().equals( name );
			}
			return true;
		}
	
		public void leafCallback( NestedMap origin,	NestedMapElement value )
		{
			if( value instanceof ConfigFile )
			{
				ConfigFile cf = (ConfigFile)value;
				// Files with no type are skipped, and only NamedActionSet objects are scanned.
				if( cf.getType() != null )
				{
					ConfigObject co = cf.getObject();
					if( co instanceof NamedActionSet )
						new PathNodeSpecFerret().recurse( co );				
				}
			}
		}
	}
	
	private interface PnsRedundancyChecker
	{
		boolean isRedundant( PathNodeSpec pns );
	}

	private class PathNodeSpecFerret extends ConfigObjectRecursion
	{
		public void postCallback( ConfigObject origin, ConfigObject branch )
		{
			// This runs after the branch's children are visited, so nested PathNodeSpecs are
			// stored too.
			if( branch instanceof PathNodeSpec )
				store( (PathNodeSpec)branch );
		}
	}
}
