package com.zenvavio.transformer.dad;

import com.zenvavio.transformer.dad.simpletypes.IPathSpecification;

/**
 * Object to hold a usage of a path and the path node spec it occurs in.  
 */
public class PathUsageContext
{
	/**
	 * Either an absolute path or a nested relative path found inside one.
	 */
	public IPathSpecification _pathSpec;
	public PathNodeSpec _pns;
	/**
	 * True when the path appears within a predicate rather than as the main path.
	 */
	public boolean _usedInPredicate;
	
	public PathUsageContext( IPathSpecification pathSpec, PathNodeSpec pns, boolean usedInPredicate )
	{
		_pathSpec = pathSpec;
		_pns = pns;
		_usedInPredicate = usedInPredicate;
	}
}
