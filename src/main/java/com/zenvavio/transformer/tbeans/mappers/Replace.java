/*
 * Replaces occurrences of a search string in an input string with a replacement string. The three
 * string inputs come in the order source, search text, replacement. Configuration checks require
 * the search text to be given, and a NodeSpec search text may be neither a null value nor an
 * empty-string generator.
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
import com.zenvavio.transformer.tbeans.valuegenerators.EmptyString;
import com.zenvavio.util.StringUtils;

import java.util.Map;

public class Replace extends StringMapperFunction {


    private static final String WHAT_PARAM = "What";


    @Override
    public void validateConfiguration(ConfigObject owner, TBeanConfiguration configuration) {
        // The base StringMapperFunction checks run first; the checks below only add further
        // unusable markings.
        super.validateConfiguration(owner, configuration);
        Object whatParam = configuration.getPropertyValue(WHAT_PARAM);

        // If the user didn't specify a 'WHAT' value to look for, then we have
        // to complain because there's no point in running the mapper now.
        if (whatParam == null)
            configuration.setReferenceUnusable(WHAT_PARAM + " Must Be Specified");

        // A null What also fails this test, so only a NodeSpec value gets the null and empty
        // checks.
        if (whatParam instanceof NodeSpec) {
            NodeSpec ns = (NodeSpec) whatParam;

            if (ns.getNullValue() != null)
                configuration.setPropertyUnusable(WHAT_PARAM, " Must be a simple type - can not be null");
            if (ns.dgetValueGenerator() instanceof EmptyString)
                configuration.setPropertyUnusable(WHAT_PARAM, " Must be a simple type - can not be empty");


        }
    }


    public String mapString(FunctionCall owner, Map properties, ActionRuntime runtime, Object input) throws MomNodeException, ActionException, SkipAction {
        String[] inputs = (String[]) input;
        String inputStr = inputs[0];
        // A null source yields null rather than an empty string.
        if (inputStr == null)
            return null;

        // An absent or empty search string returns the source unchanged, e.g. source 'a-b' with
        // What '' gives 'a-b'.
        String what = inputs[1];
        if (what == null || "".equals(what))
            return inputStr;

        // A null replacement becomes '', so matches are replaced by nothing.
        String with = provideValidParams(inputs[2]);

        return StringUtils.replace(inputStr, what, with);
    }


    private static String provideValidParams(String str) {
        return str == null ? "" : str;
    }

}
