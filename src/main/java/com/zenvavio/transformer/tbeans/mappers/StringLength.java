/*
 * Returns the number of characters in a String input as a BigInteger, and counts a null input as
 * length zero. setProperties is empty because the function reads no properties.
 */
package com.zenvavio.transformer.tbeans.mappers;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.ActionRuntime;
import com.zenvavio.transformer.dad.FunctionCall;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.mom.ActionException;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.SkipAction;
import com.zenvavio.transformer.tbeans.ObjectMapperFunction;

import java.math.BigInteger;
import java.util.Map;

public class StringLength extends ObjectMapperFunction {

    @Override
    public void setProperties(ConfigObject owner, Map properties, TBeanConfiguration configuration) {

    }

    @Override
    public Object mapObject(FunctionCall owner, Map properties, ActionRuntime runtime, Object inputObject) throws MomNodeException, ActionException, SkipAction {
        if (inputObject == null) {
            return BigInteger.ZERO;
        }
        if (inputObject instanceof String) {
            String s = (String) inputObject;
            // length counts UTF-16 code units, so a character outside the Basic Multilingual Plane
            // adds 2.
            return new BigInteger(String.valueOf(s.length()));
        } else {
            // Any input that is neither null nor a String fails with an unchecked exception.
            throw new IllegalStateException("Unexpected Input Object: " + inputObject);
        }

    }

}
