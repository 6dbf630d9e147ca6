package com.zenvavio.transformer.util;

import com.zenvavio.transformer.dad.ActionRuntime;
import com.zenvavio.transformer.dad.NodeSpec;
import com.zenvavio.transformer.mom.ActionException;
import com.zenvavio.transformer.mom.ConfigurationRelatedActionException;
import com.zenvavio.transformer.mom.SkipAction;
import com.zenvavio.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class PlaceholderStringUtils {

   /** 
     * Combines the string (found in the first <code>nodespec</code>) with '<code>%</code>' characters in it with all the other <code>nodespec</code>s
     * (minus the first), one replacing each '<code>%</code>' in the first <code>nodespec</code>'s transformer tree node's data; use '<code>\%</code>' 
     * to escape '<code>%</code>'s that should be used literally instead of being replaced.
     *
     *  Note: an absent node will be replaced by '<code><ABSENT></code>', a <code>null</code> string by '<code><NULL></code>',
     *        an empty string by '<code><EMPTY></code>', and a non-existent node by '<code><NO OBJECT></code>' (in all of these cases
     *        not surrounded by the quotes!).
     *        
     * @param runtime the runtime from which to get the <code>transformerNode</code>s (which are not 
     *                themselves stored in the <code>NodeSpec</code>s
     * @param nodespecs the <code>NodeSpec</code>s from which to get <code>transformerNode</code>s; 
     *                  the first of them holds the formatting string
     * @return the final string
     * @throws SkipAction if the action is to be skipped while resolving a <code>NodeSpec</code>
     * @throws ActionException if the String cannot be obtained from one of the <code>NodeSpec</code>s,
     *         or the format string has more '<code>%</code>' characters than there are replacements
     */

    public static String combineStrings(ActionRuntime runtime, NodeSpec[] nodespecs)
           throws ActionException, SkipAction { 
       // The first nodespec supplies the format text. It goes through the marker substitution too,
       // so an absent format node becomes "<ABSENT>".
       String formatString = getDistinguishableString(runtime, nodespecs[0]);
       List<String> pieces = parseFormatString(formatString);
       return combineStrings(runtime, nodespecs, pieces);
       }

    /** 
     * Combines the preparsed format string (originally found in the first <code>nodespec</code>) 
     * with all the other <code>nodespec</code>s (minus the first), one replacing each '<code>%</code>'.
     * A <code>null</code> <code>nodespec</code> drops the piece that would have followed it.
     *
     *  Note: an absent node will be replaced by '<code><ABSENT></code>', a <code>null</code> string by
     *        '<code><NULL></code>', an empty string by '<code><EMPTY></code>', and a non-existent node 
     *        by '<code><NO OBJECT></code>' (in all of these cases not surrounded by the quotes!).
     *        
     * @param runtime the runtime from which to get the <code>transformerNode</code>s (which are not 
     *                themselves stored in the <code>NodeSpec</code>s
     * @param nodespecs the <code>NodeSpec</code>s from which to get <code>transformerNode</code>s; 
     *                  the first of them holds the formatting string
     * @param pieces the pieces of the parsed format string, as returned by {@link #parseFormatString}
     * @return the final string
     * @throws SkipAction if the action is to be skipped while resolving a <code>NodeSpec</code>
     * @throws ActionException if the String cannot be obtained from one of the <code>NodeSpec</code>s,
     *         or the format string has more '<code>%</code>' characters than there are replacements
     */

    public static String combineStrings(ActionRuntime runtime, NodeSpec[] nodespecs, List<String> pieces)
                         throws ActionException, SkipAction {

        StringBuilder sb = new StringBuilder();
        sb.append(pieces.get(0));

        // pieces.size() - 1 placeholders each need a nodespec after index 0. Fewer placeholders
        // than nodespecs leaves the extras unused.
        if (pieces.size() > nodespecs.length) throw new ConfigurationRelatedActionException("Number of % characters " +
                                                                                            (pieces.size()-1) +
                                                                                            " exceeds the number replacements");

        // i walks the nodespecs and j walks the pieces. A null nodespec advances j without adding
        // anything, so the literal after it is dropped.
        for (int i=1, j=1; j<pieces.size(); i++) {

           NodeSpec ns = nodespecs[i];
           if (ns == null) {
              j++;
              continue;
              }
           sb.append(getDistinguishableString(runtime, ns));
           sb.append(pieces.get(j++));

           }

        return sb.toString();
        }
    
    private static String getDistinguishableString(ActionRuntime runtime, NodeSpec ns)
                    throws ActionException, SkipAction {

        // The marker strings are compared with ==, so only the exact instances returned by
        // rgetString match; an equal string built elsewhere passes through unchanged.
        String s = ns.rgetString(runtime);
        // marker strings are compared by identity
        if (s == "** absent node **")               return "<ABSENT>";
        if (s == null)                                return "<NULL>";
        // Null is tested first so that length() never sees null.
        if (s.length() == 0)                          return "<EMPTY>";
        if (s == "** node has bot exception **")    return "<NO OBJECT>";
        return s;
        }

    /**
     * Splits the format string at each unescaped '<code>%</code>'; in each piece '<code>\%</code>'
     * is replaced by '<code>%</code>'.
     *
     * @param s the format string
     * @return the pieces between the placeholders
     */

    public static List<String> parseFormatString(String s) {

        // A string with n unescaped '%' always gives n + 1 pieces. For example "a%b%" gives ["a",
        // "b", ""].
        List<String> list = new ArrayList<>();

        int len = s.length();
        int nextPieceStart = 0;
        boolean seenBackslashedPercent = false;

        for (int i=0; i<len; i++) {
           if (s.charAt(i) == '%') {
              // A backslash just before '%' escapes it. Only pieces containing an escape get the
              // replacement, and the backslash itself is removed.
              if ((i != 0) && (s.charAt(i-1) == '\\')) seenBackslashedPercent = true;
              else {
                 String piece = s.substring(nextPieceStart, i);
                 if (seenBackslashedPercent) piece = StringUtils.replace(piece, "\\%", "%");
                 list.add(piece);
                 nextPieceStart = i+1;
                 seenBackslashedPercent = false;
                 }
              }
           }

        // A trailing '%' or an empty string adds an empty last piece, so pieces.get(0) always
        // exists.
        if (nextPieceStart >= len) list.add("");
        else {
           String piece = s.substring(nextPieceStart, len);
           if (seenBackslashedPercent) piece = StringUtils.replace(piece, "\\%", "%");
           list.add(piece);
           }

        return list;

        }

    /**
     * Escapes the <code>toEscape</code> character in <code>message</code> by
     * prepending it with a backslash (<code>\</code>). If <code>message</code>
     * is <code>null</code>, simply return <code>null</code>.
     * 
     * This is the same thing as {@link #escapeChar(String,String)}, except that
     * this one takes a character.
     * 
     * @param message the message to be escaped
     * @param toEscape the character to escape
     * @return the escaped string
     */
    public static String escapeChar(String message, char toEscape) {
       return escapeChar(message, String.valueOf(toEscape));
       }

    /**
     * Escapes the <code>toEscape</code> {@link String} in
     * <code>message</code> by prepending it with a backslash (<code>\</code>).
     * If <code>message</code> is <code>null</code>, simply return
     * <code>null</code>.
     * 
     * This is the same thing as {@link #escapeChar(String,char)}, but takes a
     * {@link String} rather than a simple character.
     * 
     * @param message the message to be escaped
     * @param toEscape the string to escape
     * @return the escaped string
     */
    private static String escapeChar(String message, String toEscape) {
       // Every occurrence is escaped, including ones that already have a backslash before them.
       return message != null ? message.replace(toEscape, "\\" + toEscape) : null;
       }

    }
