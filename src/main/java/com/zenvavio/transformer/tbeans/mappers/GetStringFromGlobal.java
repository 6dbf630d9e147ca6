/*
 * Reads a value stored under a key among the runtime context's user objects and returns it as a
 * string. When nothing is stored, it falls back to a default or, outside the normal runtime state,
 * to a test value.
 */
package com.zenvavio.transformer.tbeans.mappers;

import com.zenvavio.transformer.configfiles.RuntimeContext;
import com.zenvavio.transformer.dad.ActionRuntime;
import com.zenvavio.transformer.dad.FunctionCall;
import com.zenvavio.transformer.mom.ActionException;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.SkipAction;
import com.zenvavio.transformer.tbeans.StringMapperFunction;

import java.util.Map;

public class GetStringFromGlobal extends StringMapperFunction
{

	public String mapString(FunctionCall owner, Map properties, ActionRuntime runtime, Object input) throws MomNodeException, SkipAction, ActionException
	{
		// Inputs are the key, an optional default and an optional test value, in that order.
		Object[] inputs = (Object[])input;
		String key = (String)inputs[0];
		String defaultValue = null;
		if(inputs.length>= 2)
		{
			defaultValue = (String)inputs[1];
		}
		String testValue = null;
		if(inputs.length>= 3)
		{
			testValue = (String)inputs[2];
		}
		
		RuntimeContext rtc = runtime.getRuntimeContext();
		String returnValue = null;
		if(rtc != null)
		{
			Object userObject = rtc.getUserObject(key);
			returnValue = userObject == null? null : userObject.toString();
		}
		// Example: inputs ["k", "d", "t"] with no stored object give "t" outside the normal state
		// and "d" in it.
		if((returnValue == null) && (runtime.getRuntimeState()!=ActionRuntime.NORMAL_STATE))
		{
			if (testValue == null)
				returnValue = defaultValue;
			else
				returnValue = testValue;
		}
		
		if(returnValue == null)
		{
			returnValue = defaultValue;
		}
			
		return returnValue;
	}

}
