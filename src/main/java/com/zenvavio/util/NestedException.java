package com.zenvavio.util;

import java.io.CharArrayWriter;
import java.io.PrintWriter;

/**
 * A Simple Library Class to replace functionality missing in Exception Hierarchies
 * where Cause Exceptions are supported
 */

public abstract class NestedException {

    /**
     * Private Constructor to prevent instantiation of an instance of
     * NestedException, as this class is a collection of Static Methods
     */
    private NestedException() {
        // Throwing here, not just hiding the constructor, stops reflective instantiation as well
        // as ordinary calls; the class holds only static methods.
        throw new UnsupportedOperationException("non-instantiable");
    }

    /**
     * Obtains the StackTrace for an Exception and returns it as a String
     *
     * @param t
     *            The Exception Instance whose StackTrace is sought
     * @return A String with the StackTrace of the Exception
     */
    public static String getStackTrace(Throwable t) {
        CharArrayWriter cWriter = new CharArrayWriter();
        // PrintWriter over a CharArrayWriter keeps the whole trace in memory; toString reads what
        // printStackTrace wrote, with no flush needed because CharArrayWriter has no buffering of
        // its own.
        PrintWriter pWriter = new PrintWriter(cWriter);
        t.printStackTrace(pWriter);
        return cWriter.toString();
    }

    /**
     * Obtains an approximate StackTrace for an Exception that is missing its context, this happens when an Exception is
     * re-thrown in a lower method. The StackTrace is not available, but is constructed by comparing the StackTrace of
     * the New Exception to the StackTrace within its Cause
     *
     * @param t
     *            The Exception Instance whose StackTrace is sought
     * @return A String with the Reconstructed StackTrace ~of~ the Exception
     */
    public static String getCausalStackTrace(Throwable t) {
        Throwable cause;
        // With no cause there is nothing to compare against, so only the throwable's own toString
        // is returned, without any frames.
        if ((cause = t.getCause()) != null) {
            return getStackDifference(t, cause);
        }
        return t.toString();
    }

    /**
     * Generates the StackDifference between an Exception and its Cause.
     *
     * @param t1
     *            first Throwable Instance
     * @param t2
     *            Throwable Cause Instance
     * @return A String for the ~approximate~ Difference between the Stack Traces of two Exception Instances
     */
    private static String getStackDifference(Throwable t1, Throwable t2) {
        StackTraceElement[] ele = t1.getStackTrace();
        StackTraceElement[] causeEle = t2.getStackTrace();
        StringBuilder s = new StringBuilder();
        // If no frame of the cause matches the outer throwable's top class, every frame of the
        // cause is printed.
        int lastIndex = causeEle.length - 1;
        for (int i = 0; i < causeEle.length; i++) {
            String className = causeEle[i].getClassName();
            // Match is by class-name prefix against the outer top frame, so a nested class of that
            // top class also matches; ele[0] requires the outer trace to be non-empty.
            if (className.startsWith(ele[0].getClassName())) {
                lastIndex = i;
                break;
            }
        }
        s.append(t2.toString());
        // Frames are printed from the top of the cause down to and including the first matching
        // frame, so the result ends where the outer throwable took over.
        for (int i = 0; i <= lastIndex; i++) {
            s.append("\tat ").append(causeEle[i].toString()).append("\n");
        }
        return s.toString();
    }

}
