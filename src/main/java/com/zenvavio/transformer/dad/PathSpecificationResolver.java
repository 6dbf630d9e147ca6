package com.zenvavio.transformer.dad;

import com.zenvavio.transformer.dad.simpletypes.NodeSpecType;

/**
 * Interface definition for clients to satisfy in order to resolve and check paths.
 */
public interface PathSpecificationResolver
{
	/**
	 * Return the DadNode of the definition as stored in this Resolver.
	 */
	DadNode getDadNodeForVariableType( NodeSpecType nodeSpecType );
	
	/**
	 * Reports whether any bound variable definitions are in scope for the current resolution.
	 */
	boolean areAnyBoundVariablesInScope();
	
	/**
	 * Return the DadNode of the definition as stored in this Resolver.
	 */
	DadNode getDadNodeForVariable( NodeSpecType nodeSpecType, String definitionCandidate );
		
	/**
	 * Decides whether a reference to this definition must carry a position specifier.
	 */
	boolean isVariableRepeating( NodeSpecType nodeSpecType, String definitionCandidate );

	/**
	 * If the passed NodeSpecType may have only up to one of these per the scope of the current transform, then the return value is
	 * the name of the definition.
	 * @param typeDefinition The node spec type to check
	 * @return The implied name for this type, else null.
	 */
	public String getImpliedVariableName( NodeSpecType typeDefinition );

	/**
	 * Returns null for an unknown prefix, which resolve reports as an error.
	 */
	NodeSpecType getNodeSpecType( String namespacePrefix );
	
	/**
	 * True to resolve from the named context node, false to resolve the whole path from the
	 * variable type across the NAS.
	 */
	boolean resolveWithinContext();
}
