/*
 * A DataStateException that carries a scenario, node spec and cause but records no stack frames,
 * which makes constructing it cheaper.
 */
package com.zenvavio.transformer.mom.dom;

import com.zenvavio.transformer.dad.NodeSpec;
import com.zenvavio.transformer.dad.simpletypes.AER_Scenario;
import com.zenvavio.transformer.mom.DataStateException;
import com.zenvavio.transformer.mom.MomNodeException;

/**
 * A DataStateException that does not fill in its stack trace.
 */
public class DataStateExceptionNST extends DataStateException {

	public DataStateExceptionNST(	final AER_Scenario aerScenario, 
							final NodeSpec nodeSpec, 
							final MomNodeException cause ) {
		// The third superclass argument is passed as null. Only the scenario, node spec and cause
		// are carried.
		super( aerScenario, nodeSpec, null, cause );
	}
	
	@Override
	public synchronized Throwable fillInStackTrace() {
	    // Returning this without calling the superclass method skips the stack walk that normally
	    // happens at construction.
	    return this;
	}
}
