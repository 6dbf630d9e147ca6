/*
 * Lower-cases a string input using the default locale's rules, and returns an empty string when
 * the input is null or is the absent-node marker.
 */
package com.zenvavio.transformer.tbeans.mappers;

import com.zenvavio.transformer.dad.ActionRuntime;
import com.zenvavio.transformer.dad.FunctionCall;
import com.zenvavio.transformer.tbeans.StringMapperFunction;

import java.util.Map;

public class ToLower extends StringMapperFunction
{
    @Override
    public String mapString(FunctionCall owner,
                            Map properties,
                            ActionRuntime runtime,
                            Object input)
    {
        //A missing or absent input yields an empty string:
        if (input == null || input == "** absent node **")
        {
            return "";
        }

        // Any other non-String input makes this cast throw ClassCastException.
        return ((String)input).toLowerCase();
    }
}
