/*
 * Applies a regular expression to a string input and returns the whole match, capture groups, or
 * both. validateConfiguration requires a NodeSpec input and a non-empty pattern that compiles;
 * setProperties then compiles the pattern once and sizes the output from which Match and numbered
 * SubMatch properties are defined. doWork searches with a time-limited matcher and uses only the
 * first match found. updateDestination writes the result as a string to a simple node.
 */
package com.zenvavio.transformer.tbeans.mappers;

import com.ellaria.translator.util.RegularExpressionUtils;
import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.ActionRuntime;
import com.zenvavio.transformer.dad.NodeSpec;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.mom.ActionException;
import com.zenvavio.transformer.mom.DataStateException;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.SimpleNode;
import com.zenvavio.transformer.mom.SkipAction;
import com.zenvavio.transformer.tbeans.AER_Aware_ActionFunction;

import java.util.Arrays;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Function for matching a regular expression and returning matched results.
 *
 */
public class Regex extends AER_Aware_ActionFunction
{

    private static final String NAME_INPUT    = "Input";
    private static final String NAME_PATTERN  = "Pattern";
    private static final String NAME_MATCH    = "Match";
    private static final String NAME_SUBMATCH = "SubMatch";

    private Pattern _pattern;
    /**
     * True when a Match property is defined; the whole match then takes result slot 0.
     */
    private boolean _wantMatch;
    /**
     * Number of consecutively numbered SubMatch properties, starting at SubMatch1.
     */
    private int     _subMatchCount;

    @Override
    public void validateConfiguration(ConfigObject owner, TBeanConfiguration configuration)
    {
        Object o = configuration.getPropertyValue(NAME_INPUT);
        if (!(o instanceof NodeSpec))
        {
            configuration.setPropertyUnusable(NAME_INPUT, "must be specified");
        }

        o = configuration.getPropertyValue(NAME_PATTERN);
        if (!(o instanceof String))
        {
            configuration.setPropertyUnusable(NAME_PATTERN, "must be of type String");
        }
        else
        {
            String s = (String) o;
            if (s.length() < 1)
            {
                configuration.setPropertyUnusable(NAME_PATTERN, "must have length > 0");
            }
            else
            {
                try
                {
                    // Compiled here only to report syntax errors; the pattern used at runtime is
                    // compiled again in setProperties.
                    Pattern.compile(s);
                }
                catch (Exception e)
                {
                    configuration.setPropertyUnusable(NAME_PATTERN, "is not a valid regular expression");
                }
            }
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void setProperties(ConfigObject owner, Map properties, TBeanConfiguration configuration)
    {
        String pattern = (String) properties.get(NAME_PATTERN);
        _pattern = Pattern.compile(pattern);
        // Depends only on whether Match is defined, not on its value.
        _wantMatch = configuration.getPropertyDefinition(NAME_MATCH) != null;

        int count = 0;
        // Counting stops at the first gap: with SubMatch1, SubMatch2 and SubMatch4 defined, the
        // count is 2 and SubMatch4 is ignored.
        for (int x = 0; true; ++x)
        {
            String pName = NAME_SUBMATCH + (x + 1);
            if (configuration.getPropertyDefinition(pName) == null)
            {
                break;
            }
            else
            {
                ++count;
            }
        }
        _subMatchCount = count;
    }

    @Override
    protected Object getValidObject(NodeSpec mns, ActionRuntime runtime) throws SkipAction, ActionException
    {
        return runtime.getStringFromNodeSpec(mns);
    }

    @Override
    protected Object doWork(Object input, Object destination, ActionRuntime runtime) throws ActionException
    {
        // Group results start after the match slot. For example, with Match defined and two
        // submatches, the array has length 3: slot 0 holds the match, and slots 1 and 2 hold
        // groups 1 and 2.
        int   firstSubMatch = _wantMatch ? 1 : 0;
        int   totalResults  = firstSubMatch + _subMatchCount;
        Object[] returnValue = new Object[totalResults];

        // Simple null check. Do not need to check for match.
        if (input != null)
        {
            try
            {
                // The helper is given 1000 as its timeout argument along with the input and the
                // precompiled pattern.
                Matcher match = RegularExpressionUtils.createMatcherWithTimeout((String) input, _pattern, 1000);
                // Only do complex stuff if match is found.
                if (match.find())
                {
                    // Assign the match if desired.
                    if (_wantMatch)
                    {
                        returnValue[0] = match.group();
                    }

                    // Now process all the sub groups.
                    final int subGroups = match.groupCount();
                    // If the pattern has fewer groups than SubMatch outputs, the surplus slots
                    // stay null; for example, "(a)" with two submatches leaves group 2's slot
                    // null.
                    final int limit = Math.min(subGroups, _subMatchCount);
                    for (int x = 0; x < limit; ++x)
                    {
                        returnValue[firstSubMatch + x] = match.group(x + 1);
                    }
                }
                else
                {
                    // No match.
                    Arrays.fill(returnValue, null);
                }
            }
            catch (IllegalStateException e)
            {
                // IllegalStateException from the matcher is rethrown as a DataStateException with
                // the same message.
                throw new DataStateException(e.getMessage());
            }
        }

        // A single result is returned unwrapped, so a lone Match or SubMatch1 is a plain String;
        // otherwise the whole array is returned, and it is empty when nothing is defined.
        if (returnValue.length == 1)
        {
            return returnValue[0];
        }
        return returnValue;
    }

    /**
     * The output is cast to String, which fits the unwrapped single-result case from doWork.
     */
    @Override
    protected void updateDestination(Object input, Object destination, Object output, ActionRuntime runtime)
            throws MomNodeException
    {
        ((SimpleNode) destination).setStringValue((String) output, getExceptionMask());
    }

    @Override
    protected boolean doWorkAffectsDestination()
    {
        return false;
    }

}
