/*
 * Maps a value to its length in Unicode code points as a BigInteger, so a surrogate pair counts
 * once; null maps to zero and any type other than String throws IllegalStateException.
 */
package com.zenvavio.transformer.tbeans.unicodefrl;

import com.zenvavio.transformer.dad.ActionRuntime;
import com.zenvavio.transformer.dad.FunctionCall;
import com.zenvavio.transformer.mom.ActionException;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.SkipAction;
import com.zenvavio.transformer.tbeans.mappers.StringLength;

import java.math.BigInteger;
import java.util.Map;

/**
 * String length mapper which counts Unicode code points. A null input has length zero.
 *
 */
public class UnicodeStringLength extends StringLength
{
    @Override
    public Object mapObject(FunctionCall owner,
                            Map properties,
                            ActionRuntime runtime,
                            Object inputObject) throws MomNodeException, ActionException, SkipAction
    {
        if (inputObject == null)
        {
            return BigInteger.ZERO;
        }
        if (inputObject instanceof String)
        {
            String s = (String)inputObject;
            // For example "a" followed by one supplementary character has String length 3 but
            // yields 2 here.
            return BigInteger.valueOf(s.codePointCount(0, s.length()));
        }
        throw new IllegalStateException("Unexpected Input Object: " + inputObject);
    }

}
