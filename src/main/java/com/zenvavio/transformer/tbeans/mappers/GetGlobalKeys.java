/*
 * Joins the runtime context's user keys into one string, using the input value as the separator
 * between them. A missing runtime context or an empty key set gives the empty string. For example,
 * the keys a and b with the separator "," give "a,b", in the order the set iterates.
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
import java.util.Set;

public class GetGlobalKeys extends StringMapperFunction {

	@Override
	public String mapString(FunctionCall owner, Map properties,
			ActionRuntime runtime, Object input) throws MomNodeException,
			SkipAction, ActionException {
		String separator = (String) input;
		RuntimeContext rtc = runtime.getRuntimeContext();
		StringBuilder sb = new StringBuilder();
		if (rtc != null) {
			// The flag puts separators only between keys, never before the first key or after the
			// last.
			boolean first = true;
			Set keys = rtc.getUserKeys();
			for (Object key : keys) {
				if (!first) {
					sb.append(separator);
				}
				sb.append(key);
				first = false;
			}
		}
		return sb.toString();
	}

}
