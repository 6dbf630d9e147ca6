/*
 * Stores a key/value pair of strings as a user object in the action runtime's context instead of
 * writing to a node. Each input is read as a string by getValidObject into the String array that
 * makeInputArray creates. doWork treats the first input as the key and the second as the value,
 * and updateDestination does nothing.
 */
package com.zenvavio.transformer.tbeans.mappers;

import com.zenvavio.transformer.configfiles.RuntimeContext;
import com.zenvavio.transformer.configfiles.RuntimeContextImpl;
import com.zenvavio.transformer.dad.ActionRuntime;
import com.zenvavio.transformer.dad.NodeSpec;
import com.zenvavio.transformer.mom.ActionException;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.ParseException;
import com.zenvavio.transformer.mom.SkipAction;
import com.zenvavio.transformer.mom.StructureException;
import com.zenvavio.transformer.tbeans.AER_Aware_ActionFunction;

public class PutStringToGlobal extends AER_Aware_ActionFunction {


	@Override
	protected Object getValidObject(NodeSpec mns, ActionRuntime runtime) throws ActionException, StructureException,
			ParseException, SkipAction {
		
		return runtime.getStringFromNodeSpec(mns);
	}
	
	@Override
	protected final Object[] makeInputArray(final int inputCount) {
		// A String array is used so that doWork can cast the whole input to String[].
		return new String[inputCount];
	}

	@Override
	protected boolean doWorkAffectsDestination() {
		return false;
	}

	@Override
	protected Object doWork(Object input, Object destination,
			ActionRuntime runtime) throws MomNodeException, SkipAction,
			ActionException {
		// At least two inputs are required, or indexing the second one fails.
		String[] inputs = (String[]) input;
		String key = inputs[0];
		String value = inputs[1];
		RuntimeContext rtc = runtime.getRuntimeContext();
		// When the runtime has no context yet, a new RuntimeContextImpl is created and attached,
		// so later actions in the same runtime see the stored value.
		if(rtc==null)
		{
			rtc = new RuntimeContextImpl();
			runtime.setRuntimeContext(rtc);	
		}
		
		rtc.putUserObject(key, value);		
		
		
		// No output is produced because the result lives only in the runtime context.
		return null;
	}

	@Override
	protected void updateDestination(Object input, Object destination,
			Object output, ActionRuntime runtime) throws MomNodeException {
		// The value is stored in the runtime context; no destination node is written.
	}
	

}
