/*
 * Finds the 1-based position of a token among the pieces of a string split on a separator, and
 * returns it as a string.
 */
package com.zenvavio.transformer.tbeans.mappers;

import com.zenvavio.transformer.dad.ActionRuntime;
import com.zenvavio.transformer.dad.FunctionCall;
import com.zenvavio.transformer.mom.ActionException;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.SkipAction;
import com.zenvavio.transformer.tbeans.StringMapperFunction;
import com.zenvavio.util.StringUtils;

import java.util.Map;

public class FindToken extends StringMapperFunction 
{
	public static final String PRESERVE_EMPTY_TOKENS_NAME = "PreserveEmptyTokens";
	
	public String mapString(FunctionCall owner, Map properties, ActionRuntime runtime, Object input) throws ActionException, SkipAction, MomNodeException
	{
		// The input holds three strings: the text, the separator and the token to find. If any of
		// them is null or the absent-node marker, the result is null.
		String[] inputArray = (String[]) input;
		if ( inputArray[0] == null ||  inputArray[0] == "** absent node **" ||
		     inputArray[1] == null ||  inputArray[1] == "** absent node **" ||
		     inputArray[2] == null ||  inputArray[2] == "** absent node **" ){
			return null;
		}
		String sep = inputArray[1];
		// Empty tokens are preserved only when the property is exactly Boolean.TRUE, so a missing
		// value counts as false.
		String[] split = StringUtils.splitTokens(inputArray[0], sep, Boolean.TRUE.equals(properties.get(PRESERVE_EMPTY_TOKENS_NAME)));
		// Stays 0 when no piece matches, and the first match wins: if the split yields [a, b, a]
		// and the token is a, the result is "1".
		int rVal = 0;
		for(int i = 0; i < split.length; i ++){
			if (split[i].equals(inputArray[2])){
				rVal = i + 1;
				break;
			}
		}
		return Integer.toString(rVal);
		
	}

}
