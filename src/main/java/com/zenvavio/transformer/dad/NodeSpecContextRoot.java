package com.zenvavio.transformer.dad;

/**
 * An interface which is expected to be implemented by the method
 * getNodeSpecContextRoot() in any implementation of ConfigObject, and which
 * provides information needed when interpreting what NodeSpecs mean in the
 * context of that object.
 */

public interface NodeSpecContextRoot
{
	/**
	 * whether or not the begin scope NodeSpec context to use if the
	 * NodeSpecContextRoot is used for a href in a scope node.
	 */
	boolean inputPathIncludesContext();

	/**
	 * the begin scope NodeSpec context to use if the NodeSpecContextRoot is
	 * used for a href in a scope node.
	 */
	String getFixedInputContextName();

	/**
	 * whether or not the output NodeSpec context to use if the
	 * NodeSpecContextRoot is used for a href in a scope node.
	 */
	boolean outputPathIncludesContext();

	/**
	 * the output NodeSpec context to use if the NodeSpecContextRoot is
	 * used for a href in a scope node.
	 */
	String getFixedOutputContextName();

	/**
	 * Monikers naming the source and target data.
	 */
	String getFromDataMoniker();

	String getToDataMoniker();

	/**
	 * Whether any input and output data definitions are present.
	 */
	boolean hasInputDataDefinitions();

	boolean hasOutputDataDefinitions();
}
