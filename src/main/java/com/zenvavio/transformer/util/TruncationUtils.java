package com.zenvavio.transformer.util;

import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.truncation.Truncatable;
import com.zenvavio.truncation.TruncationLimitDecider;
import com.zenvavio.util.StringUtils;

/**
 * A class of utilities to support {@link Truncatable}.
 * 
 * @see TruncationLimitDecider
 * @see Truncatable
 */
public class TruncationUtils {

    private TruncationUtils() {
    }

    /**
     * Truncates the {@link Truncatable} of the {@link ConfigObject} until the
     * {@link TruncationLimitDecider} finds it small enough or it can't be truncated any more.
     * 
     * @param co
     *            the {@link ConfigObject} object for which to find the truncated <code>String</code>
     * @param decider
     *            the {@link TruncationLimitDecider} to use for determining when the
     *            {@link Truncatable}'s {@link Truncatable#toString()} is small enough.
     * @return the truncated string, or <code>null</code> if there is no {@link Truncatable}
     */
    public static String getTruncatedString(ConfigObject co, TruncationLimitDecider decider) {
        Truncatable trunk = co.getTruncatable();
        return trunk == null ? null : getTruncatedString(trunk, decider);
    }

    /**
     * @see #getTruncatedString(ConfigObject,TruncationLimitDecider)
     * @param trunk the truncatable thing to describe
     * @param decider decides when the string is small enough
     * @return a {@link String} describing the truncatable thing
     */
    public static String getTruncatedString(Truncatable trunk, TruncationLimitDecider decider) {
        // Ends when the decider accepts the string or no '/' is left. Each step removes one slash,
        // so the loop ends as long as truncate() keeps doing that.
        for (;;) {
            String s = trunk.toString();
            if ((trunk.getTruncatability() == 0) || decider.isSmallEnough(s)) return s;
            trunk.truncate();
        }
    }

    /**
     * Get the <i>minimally</i> truncated <code>String</code> from the {@link ConfigObject}, which
     * is just the last "piece" of the {@link Truncatable}. For example, if we are truncating a path
     * string (say, <code>/foo/bar/baz/blah</code>) then
     * <code>getMinimalTruncatedString(co)</code> will return <code>blah</code>.
     * 
     * @param co
     *            the {@link ConfigObject} object for which to find the truncated <code>String</code>
     */
    public static String getMinimalTruncatedString(ConfigObject co) {
        Truncatable trunk = co.getTruncatable();
        if (trunk == null) return null;
        // Truncating changes the shared Truncatable in place, so later calls on co return the
        // shortened string.
        trunk.truncateAsMuchAsPossible();
        return trunk.toString();
    }

    /**
     * Get the <b>untruncated</b> <code>String</code> from the {@link ConfigObject}. This is
     * different from {@link #getMinimalTruncatedString(ConfigObject)}, which provides the minimal
     * truncation.
     * 
     * @param co
     *            the {@link ConfigObject} object for which to find the untruncated <code>String</code>
     */
    public static String getUntruncatedString(ConfigObject co) {
        Truncatable trunk = co.getTruncatable();
        return trunk == null ? null : trunk.toString();
    }

    public static String getUntruncatedString(Truncatable trunk) {
        return trunk.toString();
    }

    /**
     * Is the truncatability of the {@link Truncatable} greater then 0. The {@link Truncatable} must
     * exist (be non-<code>null</code>) for it to be truncatable.
     */
    public static boolean isTruncatable(ConfigObject co) {
        Truncatable trunk = co.getTruncatable();
        return trunk == null ? false : trunk.getTruncatability() > 0;
    }

    /**
     * Truncates a possibly large value fragment to a short form.
     * 
     * @param declaredValueString
     *            the fragment (sub-segment of XML text) to possibly truncate
     */
    public static String truncateValueFragment(String declaredValueString) {

        if (declaredValueString == null) return null;

        // Remove carriage returns from the string
        String value = StringUtils.remove(declaredValueString, '\r');

        // Only show the first 23 characters of values longer than 30
        if (value.length() > 30) value = value.substring(0, 23) + " (more)";

        return value;
    }

}
