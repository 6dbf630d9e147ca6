/*
 * Counts the tokens in a string and returns the count as a BigInteger. The input is a two-element
 * array holding the text and an optional separator. A null or absent-node input, or a null or
 * absent-node text, yields zero, and the PreserveEmptyTokens property controls whether empty
 * tokens count.
 */
package com.zenvavio.transformer.tbeans.mappers;

import com.zenvavio.transformer.dad.ActionRuntime;
import com.zenvavio.transformer.dad.FunctionCall;
import com.zenvavio.transformer.mom.ActionException;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.SkipAction;
import com.zenvavio.transformer.tbeans.ObjectMapperFunction;
import com.zenvavio.util.StringUtils;

import java.math.BigInteger;
import java.util.Map;

public class TokenCount extends ObjectMapperFunction
{

    public static final String PRESERVE_EMPTY_TOKENS_NAME = "PreserveEmptyTokens";

    @Override
    public Object mapObject(FunctionCall owner, Map properties, ActionRuntime runtime, Object input)
            throws ActionException, SkipAction, MomNodeException
    {
        if (input == null || input == "** absent node **")
        {
            return BigInteger.ZERO;
        }

        Object inParam[] = (Object[])input;

        if (inParam[0] == null || inParam[0] == "** absent node **")
        {
            return BigInteger.ZERO;
        }

        // A null separator becomes an empty string before it is passed to StringUtils.splitTokens.
        String separator = "";
        if (inParam[1] != null)
        {
            separator = (String)inParam[1];
        }

        // Only a Boolean TRUE in the property enables preserving empty tokens; a missing or any
        // other value disables it.
        String[] split = StringUtils.splitTokens(inParam[0].toString(), separator,
                Boolean.TRUE.equals(properties.get(PRESERVE_EMPTY_TOKENS_NAME)));

        return new BigInteger(Integer.toString(split.length));
    }

}
