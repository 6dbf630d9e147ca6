/*
 * Splits an input string on a separator and returns the token at a 1-based index taken from the
 * Index node spec. setProperties stores that node spec, and mapString resolves it at run time on
 * each call.
 */
package com.zenvavio.transformer.tbeans.mappers;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.ActionRuntime;
import com.zenvavio.transformer.dad.FunctionCall;
import com.zenvavio.transformer.dad.NodeSpec;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.mom.ActionException;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.SkipAction;
import com.zenvavio.transformer.tbeans.StringMapperFunction;
import com.zenvavio.util.StringUtils;

import java.util.Map;

public class GetToken extends StringMapperFunction
{
	private NodeSpec _indexSpec;
	public static final String INDEX_NAME = "Index";
	public static final String PRESERVE_EMPTY_TOKENS_NAME = "PreserveEmptyTokens";


	public void setProperties(ConfigObject owner, Map properties, TBeanConfiguration configuration)
	{
		_indexSpec =(NodeSpec) properties.get(INDEX_NAME);
	}


	public String mapString(FunctionCall owner, Map properties, ActionRuntime runtime, Object input) throws ActionException, SkipAction, MomNodeException
	{
		String[] inputArray = (String[])input;
		// The text, the separator and the third input slot must all be present; if any is null or
		// the absent-node marker, the result is null.
		if(inputArray[0] == null || inputArray[0] == "** absent node **" || inputArray[1] == null || inputArray[1] == "** absent node **" || inputArray[2] == null || inputArray[2] == "** absent node **" )
		{
			return null;
		}
		String sep = inputArray[1];
		// Empty tokens are kept only when PreserveEmptyTokens is exactly Boolean.TRUE; a missing
		// property counts as false.
		String[] split = StringUtils.splitTokens(inputArray[0], sep, Boolean.TRUE.equals(properties.get(PRESERVE_EMPTY_TOKENS_NAME)));
		// Index is 1-based
		int index = ((Number) runtime.getObjectFromNodeSpec(_indexSpec)).intValue();
		if(index <= 0)
			return null;
		// Example: "a,b,c" split on "," gives three tokens, so index 2 returns "b" and index 4
		// returns null.
		if(index > split.length)
			return null;
		return split[index-1];
	}


}
