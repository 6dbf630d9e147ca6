package com.zenvavio.transformer.dad;

import com.zenvavio.transformer.mom.RuntimeVariableResolver;

/**
 * Runtime context used when evaluating NodeSpecs. It provides tracing and
 * variable resolution in the current situation.
 */

public interface NodeSpecRuntimeContext extends RuntimeVariableResolver
{
	/**
	 * Tracing switches checked before calling trace.
	 */
	boolean isDetailedTraceEnabled();

	boolean isSummaryTraceEnabled();

	void trace(String s);
}
