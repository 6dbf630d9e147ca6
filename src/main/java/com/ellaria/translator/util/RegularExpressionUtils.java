package com.ellaria.translator.util;

import java.text.MessageFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helpers for running regular expressions on data that may come from outside, where a pattern
 * that backtracks without end must not hold a thread forever.
 */
public final class RegularExpressionUtils {

    /**
     * Throws even when reached by reflection.
     */
    private RegularExpressionUtils() {
        throw new UnsupportedOperationException( "This is a utility class and cannot be instantiated" );
    }

    /**
     * Creates a matcher of the pattern over the input that gives up once the timeout has passed.
     * The clock starts here, so the matcher is meant to be used at once. Every character the
     * matcher reads after the deadline makes it throw an IllegalStateException, whichever matcher
     * operation is running (find, matches, replaceAll, ...).
     *
     * @param input the text to match
     * @param pattern the compiled pattern
     * @param timeoutMillis the time allowed, in milliseconds
     * @return a matcher over the input
     */
    public static Matcher createMatcherWithTimeout( String input, Pattern pattern, int timeoutMillis ) {
        // For example, a timeout of 500 starting at clock 1000 gives deadline 1500; a read at 1501
        // throws. With a timeout of 0, reads in the same millisecond still pass.
        long deadline = System.currentTimeMillis() + timeoutMillis;
        return pattern.matcher( new TimeoutCharSequence( input, deadline, pattern, timeoutMillis ) );
    }

    /**
     * The input as the matcher sees it: each charAt checks the deadline first.
     */
    private static final class TimeoutCharSequence implements CharSequence {

        private final CharSequence inner;
        private final long deadline;
        private final Pattern pattern;
        private final int timeoutMillis;

        TimeoutCharSequence( CharSequence inner, long deadline, Pattern pattern, int timeoutMillis ) {
            this.inner = inner;
            this.deadline = deadline;
            this.pattern = pattern;
            this.timeoutMillis = timeoutMillis;
        }

        @Override
        public char charAt( int index ) {
            // The check is strict: a read at exactly the deadline still succeeds. Each character
            // read costs one clock read.
            if ( System.currentTimeMillis() > deadline ) {
                // This is unchecked, so callers must catch IllegalStateException themselves. ''
                // prints one quote, and Integer.toString keeps MessageFormat from grouping digits,
                // so 1500 does not print as 1,500.
                throw new IllegalStateException( MessageFormat.format(
                        "Regular expression ''{0}'' timed out after {1} ms", pattern.pattern(), Integer.toString( timeoutMillis ) ) );
            }
            return inner.charAt( index );
        }

        @Override
        public int length() {
            // length does not check the deadline.
            return inner.length();
        }

        @Override
        public CharSequence subSequence( int start, int end ) {
            // Sub-sequences keep the same deadline.
            return new TimeoutCharSequence( inner.subSequence( start, end ), deadline, pattern, timeoutMillis );
        }

        @Override
        public String toString() {
            // toString returns the text without checking the deadline.
            return inner.toString();
        }
    }
}
