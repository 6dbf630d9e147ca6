package com.zenvavio.transformer.dad;

import com.zenvavio.transformer.dad.simpletypes.IPathSpecification;
import com.zenvavio.transformer.dad.simpletypes.NodeSpecType;
import com.zenvavio.transformer.dad.simpletypes.Path;
import com.zenvavio.transformer.dad.simpletypes.PathParsedStringStructure;
import com.zenvavio.transformer.dad.simpletypes.PathPosnSpecifierSpecification;
import com.zenvavio.transformer.dad.simpletypes.PathPredicateExpression;
import com.zenvavio.transformer.dad.simpletypes.RelativePathSpecification;
import com.zenvavio.transformer.dad.stubs.DadNodeStub;
import com.zenvavio.transformer.mom.MomPathFactory;
import com.zenvavio.transformer.mom.RuntimeVariableResolver;

import java.util.ArrayList;
import java.util.List;

/**
 * Class to hold absolute path specifications.
 */
public class PathSpecification implements IPathSpecification
{
	public static final String NO_REPEAT_VARIABLES_IN_SCOPE = "No repeat variables in scope";
	public static final String POSITION_SPECIFIER_IN_NON_REPEATING = "Path contains position specifier for non-repeating definition ";
	public static final String NO_POSITION_SPECIFIER_IN_REPEATING = "Path has omitted a position specifier for repeating definition ";

	/**
	 * The node spec type against which this specification is declared
	 */
	public NodeSpecType _contextType;	// set in ctor
	/**
	 * Unparsed path specification at point of reference.
	 */
	public CharSequence _pathStringComplete; // set in ctor
	/**
	 * Any namespace prefix was seen on the first node of the path
	 */
	public String _contextNamespacePrefix;
	/**
	 * Name of the context node -- first node of the path.
	 */
	public String _contextName;	// set in ctor
	/**
	 * A representation of a positional specifier of the context node. Positional specifiers are of the form [n] where the value of n determines
	 * which position amongst the nodes of its ancestor that shares the same name the node that starts the path shall be. May be other forms such
	 * as [@nid='something'] which depends on the context node after resolution. May also be "[]" (the whole repeat) or "[#]" (the repeat count).
	 */
	public String _contextPosnSpec;	// set in ctor
	/**
	 * The path specification following the context node
	 */
	public String _pathStringInContext; // set in ctor
	/**
	 * The parsed representation of the path specification, set by resolve.
	 */
	public Path _path; 	// set by resolve
	/**
	 * The resolved position of the context node: -1 for "[]", -2 for "[#]", -9 when no position specifier was given,
	 * otherwise the value taken from the resolved position specifier.
	 */
	public int _contextPosnIdx;
	/**
	 * The index into the NamedActionSet representation of the context node.
	 */
	public int r_contextIdxInNas = -1;
	/**
	 * The index into the NamedActionSet representation of the terminal node of the path.
	 */
	public int r_pathIndexInNas = -1;
	
	/**
	 * If the first node spec position specifier is not a constant, an expression.
	 */
	public PathPredicateExpression _contextPosnSpecPce;

	public String _errorMessage; // set by resolve
	
	/**
	 * TRUE if this path was resolved relative to its context node rather than as a fully-qualified path within the entire NAS.
	 */
	private boolean _resolvedWithinContext;
	
	public MomPathFactory r_momPathFactory;

	/**
	 * Default ctor.
	 */
	public PathSpecification()
	{		
	}
	
	/**
	 * Constructor when parsing.
	 * @param pathStringComplete The complete path specification as in the xml file stub 
	 * @param contextType The NodeSpecType as best the parser can guess
	 */
	public PathSpecification( String pathStringComplete, NodeSpecType contextType )
	{
		// The whole string is parsed once here only to split off the first node; resolve reparses
		// the relevant part into _path.
		Path p = new Path( pathStringComplete );
		PathParsedStringStructure ppss = p.getParsedStringStructure();
		if( ppss.getNodeCount() < 1 )
			throw new IllegalStateException( "Complete path string has no nodes" );
		_contextType = contextType;
		_pathStringComplete = pathStringComplete;

		_contextName = ppss.getNodeName( 0 );
		
		// A single-node path ending in "[]" or "[#]" keeps that marker as the context position
		// spec, since there is no later node to carry it.
		if( ppss.getNodeCount() == 1 && ppss.isNodeSet() )
			_contextPosnSpec = "[]";
		else if( ppss.getNodeCount() == 1 && ppss.isRepeatCount() )
			_contextPosnSpec = "[#]";
		else
			_contextPosnSpec = ppss.getPositionSpecifier( 0 );

		// Everything after the first node, resolved against the context node when the resolver
		// resolves within context.
		_pathStringInContext = p.shiftLeft();
	}
	

	
	/**
	 * Provide access to the absolute path object.
	 */
	public Path getAbsolutePath()
	{
		return _path;
	}

	/**
	 * Provide access to the node spec type of the context.
	 */
	public NodeSpecType getNodeSpecType()
	{
		return _contextType;
	}

	/**
	 * Provide access to the name of the first node.
	 */
	public String getContextName()
	{
		return _contextName;
	}
	
	/**
	 * Return the index into the passed NamedActionSet of the context.
	 */
	public int getContextIdxInNas( NamedActionSet nas )
	{
		return nas.indexOfParam( _contextType.asInt(), _contextName );
	}
	
	/**
	 * Return all of the absolute path specifications which are _dependencies_. This includes *this* path specification, since if this does not
	 * exist the absolute path specification is not usable. This also includes nested path specifications, such as are found in 
	 * runtime position comparison expressions such as xRule/compuus[nid = myMessage/@nid]/amount.
	 * @return This absolute path specification, plus all dependencies.
	 */
	public List<PathSpecification> getAbsolutePathSpecifications()
	{
		List<PathSpecification> l = new ArrayList<PathSpecification>();
		// The class token decides whether nested relative paths are wrapped and added, since they
		// are not PathSpecification instances.
		addPathSpecifications( PathSpecification.class, l );
		return l;
	}

	/**
	 * Return IPathSpecifications.
	 * @see getAbsolutePathSpecifications()
	 */
	public List<IPathSpecification> getIPathSpecifications()
	{
		List<IPathSpecification> l = new ArrayList<IPathSpecification>();
		addPathSpecifications( IPathSpecification.class, l );
		return l;
	}

	/**
	 * Add this path specification, and then search for and add all dependencies and then all of their dependencies recursively.
	 */
	private <T extends IPathSpecification> void addPathSpecifications( Class<T> clazz, List<T> l )
	{
		// This path is always added first, even when unresolved or in error; its dependencies are
		// searched only when _errorMessage is null.
		l.add( (T)this );
		if( _errorMessage == null )
		{
			// The context position expression exists only for within-context resolution, so it is
			// ignored after a NAS-wide resolve.
			if( _contextPosnSpecPce != null && _resolvedWithinContext )
				addNestedPathSpecifications( clazz, l, _contextPosnSpecPce );
			// Requires resolve to have run without error, since _path is set only by resolve.
			for( int i = 0, nodeCount = _path.getNodeCount( Path.USAGE_TYPE_NODESET ); i < nodeCount; i++ )
			{
				PathPredicateExpression ppce = _path.getRuntimePositionComparisonExpression( i );
				if( ppce != null )
					addNestedPathSpecifications( clazz, l, ppce );
			}
		}
	}
	
	private <T extends IPathSpecification> void addNestedPathSpecifications( Class<T> clazz, List<T> l, PathPredicateExpression ppe )
	{
		for( int j : PathPredicateExpression.OPERAND_NUMS )
		{
			PathPredicateExpression.OperandType operandType = ppe.getOperandType( j );
			if( operandType != null )
			{
				switch( operandType )
				{
				case ABSOLUTE_PATH:
					PathSpecification pso = ppe.getPathSpecificationOperand( j );
					pso.addPathSpecifications( clazz, l );
					break;
				case RELATIVE_PATH:
					RelativePathSpecification rpso = ppe.getRelativePathSpecificationOperand( j );
					// Only added when the requested element type can hold the private wrapper,
					// which holds for IPathSpecification but not PathSpecification.
					if( clazz.isAssignableFrom( NestedRelativePathSpecification.class ) )
						l.add( (T)new NestedRelativePathSpecification( rpso ) );
					// Predicates inside the relative path are still searched, whatever the
					// requested type.
					addNestedPathSpecifications( clazz, l, rpso._relativePath );
					break;
				default:
				}				
			}
		}
	}
	
	private <T extends IPathSpecification> void addNestedPathSpecifications( Class<T> clazz, List<T> l, Path relativePath )
	{
		for( int i = 0, nodeCount = relativePath.getNodeCount( Path.USAGE_TYPE_NODESET ); i < nodeCount; i++ )
		{
			PathPredicateExpression nestedPCE = relativePath.getRuntimePositionComparisonExpression( i );
			if( nestedPCE != null )
				addNestedPathSpecifications( clazz, l, nestedPCE );
		}
	}

	/**
	 * Private class implementing IPathSpecification for relative paths.
	 */
	private class NestedRelativePathSpecification implements IPathSpecification
	{
		Path _absolutePath;
		NestedRelativePathSpecification( RelativePathSpecification rps )
		{
			_absolutePath = rps.getAbsolutePath();
		}
		/**
		 * Provide access to the absolute path object.
		 */
		public Path getAbsolutePath()
		{
			return _absolutePath;
		}
		/**
		 * Provide access to the node spec type of the context.
		 */
		public NodeSpecType getNodeSpecType()
		{
			// Takes the context type and name of the enclosing absolute path, not of the relative
			// path.
			return _contextType;
		}
		/**
		 * Provide access to the name of the first node.
		 */
		public String getContextName()
		{
			return _contextName;
		}
	}
	
	/**
	 * Make an unresolved copy of this instance, holding only the parse-time values.
	 * Must be followed by resolve before use.
	 */
	PathSpecification createCopy()
	{
		// Only the parse-time fields are copied; _path, indexes and errors start empty.
		PathSpecification copy = new PathSpecification();
		
		copy._contextType 		= _contextType;
		copy._contextNamespacePrefix = _contextNamespacePrefix;
		copy._pathStringComplete = _pathStringComplete;
		copy._contextName 		= _contextName;
		copy._contextPosnSpec 	= _contextPosnSpec;
		copy._pathStringInContext = _pathStringInContext;
		
		return copy;
	}

	/**
	 * Resolve this PathSpecification using the passed Resolver, either within the context of the context node or within
	 * the entire NAS. An error message is set instead if the path is invalid.
	 * @param resolver The Resolver to use
	 */
	public void resolve( PathSpecificationResolver resolver )
	{
		if ( resolver == null )
			throw new IllegalArgumentException( "Cannot resolve with null Resolver" );

		// Parsed paths may lack a type, which is then looked up from the namespace prefix; with
		// neither, resolution stops with an error and _path stays null.
		if( _contextType == null )
		{
			if( _contextNamespacePrefix == null )
			{
				_errorMessage = "No namespace prefix and no context type";
				return;
			}
			_contextType = resolver.getNodeSpecType( _contextNamespacePrefix );
			if( _contextType == null )
			{
				_errorMessage = "Unknown namespace prefix: " + _contextNamespacePrefix;
				return;
			}
		}
		if( resolver.resolveWithinContext() )
			resolveWithinContext( resolver );
		else
			resolveWithinNAS( resolver );
	}

	private void resolveWithinNAS( PathSpecificationResolver resolver )
	{
		// The whole string is used here because the first node is resolved from the variable type,
		// not its name.
		_path = new Path( _pathStringComplete );
		DadNode dn = resolver.getDadNodeForVariableType( _contextType );
		// A bound variable path needs a real definition in scope; a missing node or a stub counts
		// as none.
		if( _contextType == NodeSpecType.BOUND_VAR_TYPE && (dn == null || dn instanceof DadNodeStub) )
		{
			_errorMessage = NO_REPEAT_VARIABLES_IN_SCOPE;
			_path.setUnusable( _errorMessage );
		}
		else
		{
			_path.setContextNode( dn, resolver );
			_errorMessage = _path.getValidationMessage();
		}
	}


	private void resolveWithinContext( PathSpecificationResolver resolver )
	{
		// Set before any error so that getAbsolutePathSpecifications knows to consider the context
		// position expression.
		_resolvedWithinContext = true;
		_path = new Path( _pathStringInContext );
		
		String contextErrorMessage = null;
		
		DadNode dn = resolver.getDadNodeForVariable( _contextType, _contextName );
		if( dn == null )
		{
			contextErrorMessage = "Unknown " + NodeSpecType.LABELS[ _contextType.asInt() ] + " name '" + _contextName + "'";
		}
		else
		{
			// Repeating definitions must name a position; non-repeating ones may carry only "[]"
			// or "[#]", and only when nothing follows the first node.
			if( resolver.isVariableRepeating( _contextType, _contextName ) )
			{
				if( _contextPosnSpec == null )
					contextErrorMessage = NO_POSITION_SPECIFIER_IN_REPEATING + _contextName;
			}
			else
			{
				if( _contextPosnSpec != null )
					if( _path.getParsedStringStructure().getNodeCount() > 0 
					 || ! ("[#]".equals( _contextPosnSpec ) || "[]".equals( _contextPosnSpec )))
						contextErrorMessage = POSITION_SPECIFIER_IN_NON_REPEATING + _contextName;
			}
		}
		if( contextErrorMessage == null )
		{
			// Markers map to -1 for "[]", -2 for "[#]" and -9 for none; other specs take the value
			// computed by the resolved specifier.
			if( "[]".equals( _contextPosnSpec ) )
				_contextPosnIdx = -1;
			else if( "[#]".equals( _contextPosnSpec ) )
				_contextPosnIdx = -2;
			else if( _contextPosnSpec != null )
			{
				PathPosnSpecifierSpecification psrr = new PathPosnSpecifierSpecification( _contextPosnSpec );
				psrr.resolve( resolver, dn );
				String errorMessage = psrr.getErrorMessage();
				if( errorMessage != null )
				{
					contextErrorMessage = errorMessage;
				}
				else
				{
					_contextPosnIdx = psrr.intValue();
					_contextPosnSpecPce = psrr.getPathPredicateExpression();
				}
			}
			else
				_contextPosnIdx = -9;
		}
		// The context node is set even on error so the path carries its structure before being
		// marked unusable.
		_path.setContextNode( dn, resolver );
		if( contextErrorMessage != null )
		{
			_errorMessage = contextErrorMessage;
			_path.setUnusable( contextErrorMessage );
		}

		// The final message comes from the path; it is expected to report the unusable reason set
		// just above.
		_errorMessage = _path.getValidationMessage();
	}

	void createAndSetMomPathFactory()
	{
		r_momPathFactory = createMomPathFactory();
	}

	MomPathFactory createMomPathFactory()
	{
		return MomPathFactory.makeFactory( _path, _contextPosnIdx, getContextPosnObject() );
	}
	
	/**
	 * Determine whether the _contextPosnIdx is defined by an expression or a string, and return one of those, or null.
	 */
	private Object getContextPosnObject()
	{
		// Values -33, -32 and -4 take the expression, and -3 the raw spec string; these come from
		// the specifier's intValue.
		switch( _contextPosnIdx )
		{
		case RuntimeVariableResolver.POS_PRESENT:
		case RuntimeVariableResolver.POS_COMPARISON:
		case RuntimeVariableResolver.POS_ABSOLUTE_PATH:
			return _contextPosnSpecPce;
		case RuntimeVariableResolver.POS_VARIABLE:
			return _contextPosnSpec;
		
		default:
			return null;
		}
	}

}
