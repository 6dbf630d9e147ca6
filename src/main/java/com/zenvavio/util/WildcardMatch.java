package com.zenvavio.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * WildcardMatch implements a simple Wildcard Matching method - made deliberately simple
 * so that it does not depend on external libraries.
 * <p>
 *   Should be used internally only.
 * </p>
 *
 */
public class WildcardMatch {

    public static boolean matches(String pattern, String text, boolean matchCase) {
        // An empty pattern or empty text never matches, even though an empty regex would match
        // anything.
        if (pattern == null || text == null || pattern.length() == 0 || text.length() == 0)
            return false;
        
        Pattern p = getPatternForString(pattern, matchCase, true);        
        Matcher m = p.matcher(text);
        // find rather than matches: with the \A anchor the text must start with the pattern but
        // may carry extra characters after it, so "ab" matches "abc".
        return m.find();
    }

    public static boolean matches(Pattern pattern, String text) {
        if (pattern == null || text == null)
            return false;
        
        Matcher m = pattern.matcher(text);
        return m.find();
    }

    /**
	 * Factory method to return a <CODE>java.util.regex.Pattern</CODE> object
	 * based on the wildcard string supplied
	 * 
	 * @param patternString
	 *            A wildcard pattern using '*' and '?'
	 * @return A Java Regexp Pattern based on the String supplied
	 */
    public static Pattern getPatternForString(String patternString, boolean matchCase, boolean anchorToStart) {
        // Converts '*' to any run and '?' to at most one character; for example "a?c*" becomes
        // \Aa(.?)c(.*) when anchored.
        int patternLength = patternString.length();
        
        StringBuffer tempPattern = new StringBuffer();
        if (anchorToStart)
            tempPattern.append(WILDCARD_START);
        
        for (int i = 0; i < patternLength; i++) {
            char c = patternString.charAt(i);
            if (c == REG_MULTI) {
                tempPattern.append(WILDCARD_MULTI);
            } else if (c == REG_SINGLE) {
                tempPattern.append(WILDCARD_SINGLE);
            } else if (REG_EXPRESSIONS.indexOf(c) >= 0) {
                tempPattern.append(WILDCARD_SLASH).append(c);
            } else
                tempPattern.append(c);
        }

        Pattern p;
        if (matchCase) 
            p = Pattern.compile(tempPattern.toString());
        else
            p = Pattern.compile(tempPattern.toString(), Pattern.CASE_INSENSITIVE);

        return p;
    }
    
    private static String WILDCARD_MULTI = "(.*)";
    /**
     * "(.?)" also matches zero characters, so '?' means zero or one character, not exactly one.
     */
    private static String WILDCARD_SINGLE = "(.?)";
    private static char WILDCARD_SLASH = '\\';
    private static String WILDCARD_START = "\\A";
    
    private static char REG_MULTI = '*';
    private static char REG_SINGLE = '?';
    private static String REG_EXPRESSIONS = "([{\\^-$|]})+."; 
}
