/*
 * Replaces every match of a regular expression within a string with a substitution string.
 * validateConfiguration compiles the pattern only when it is given as a literal, marking the
 * property unusable with the syntax message, so patterns read from nodes are checked only at
 * runtime. mapString takes input, pattern and substitution from a String array, compiles the
 * pattern on every call and returns Matcher.replaceAll. For example, "a1b22" with pattern "\\d+"
 * and substitution "#" gives "a#b#"; as in java.util.regex, "$" and "\\" in the substitution act
 * as group references and escapes.
 */
package com.zenvavio.transformer.tbeans.mappers;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.ActionRuntime;
import com.zenvavio.transformer.dad.FunctionCall;
import com.zenvavio.transformer.dad.NodeSpec;
import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.dad.simpletypes.Literal;
import com.zenvavio.transformer.mom.ActionException;
import com.zenvavio.transformer.mom.DataStateException;
import com.zenvavio.transformer.mom.MomNodeException;
import com.zenvavio.transformer.mom.SkipAction;
import com.zenvavio.transformer.tbeans.StringMapperFunction;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * <p>
 * <code>Function</code> for performing Regular Expression substitution in
 * strings.
 *
 */
public class RegularSubstitution extends StringMapperFunction
{
    private static final String PATTERN = "Pattern";


    @Override
    public void validateConfiguration(ConfigObject owner, TBeanConfiguration configuration)
    {
        NodeSpec ns = (NodeSpec) configuration.getPropertyValue(PATTERN);
        // A null literal means the pattern comes from elsewhere and cannot be checked now.
        Literal l = ns.getLiteral();
        
        if (l != null)
        {
            try
            {
                Pattern.compile(l.toString());
            }
            catch (PatternSyntaxException prob)
            {
                configuration.setPropertyUnusable(PATTERN, "Unusable Pattern. " + prob.getMessage());
            }
        }
    }

    
    @Override
    @SuppressWarnings("unchecked")
    public String mapString(FunctionCall owner, Map properties, ActionRuntime runtime, Object input) throws MomNodeException, ActionException,
            SkipAction
    {
        String[] inParam = (String[]) input;

        // Input string
        String in = inParam[0];

        // Regular expresion Pattern
        String pattern = inParam[1];

        // Substitution pattern.
        String sub = inParam[2];

        // Simplest cases are taken care of first.
        if (in == null)
        {
            // A null input yields null before the pattern is examined, so a null pattern is
            // tolerated here.
            return null;
        }
        else if (pattern == null)
        {
            // A null pattern with non-null input is treated as a data error.
            throw new DataStateException("Pattern cannot be null");
        }
        else if (sub == null)
        {
            // A null substitution deletes each match.
            sub = "";
        }

        try
        {
            Pattern p = Pattern.compile(pattern);
            Matcher m = p.matcher(in);
            return m.replaceAll(sub);
        }
        catch (PatternSyntaxException prob)
        {
            // A bad pattern that was not a literal surfaces here as a data error with the same
            // message format used at validation.
            throw new DataStateException("Unusable Pattern. " + prob.getMessage());
        }
    }

}
