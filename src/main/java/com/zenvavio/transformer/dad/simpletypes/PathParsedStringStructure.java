package com.zenvavio.transformer.dad.simpletypes;

import com.zenvavio.transformer.mom.RuntimeVariableResolver;
import com.zenvavio.transformer.util.OffsetCharSequence;
import com.zenvavio.validation.StringValidation;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Decomposition of an XPath-style path expression into constituent parts. These are mainly provided for easy
 * access: they are not checked for exact XPath syntax correctness.
 */
public class PathParsedStringStructure
{
    /** The path specification as held originally */
    CharSequence _pathExpression;

    /** Count of leading &lt;..> */
    int _leadingDotDots;

    /** Name portions of the path - eg {foo, bar, baz} for foo/bar/baz. */
    OffsetCharSequence[] _sNodeName;

    /** Parallel array to _sNodeName: the position specifier (the text between the square brackets)
     *  of each location step, or null if it has none. Will be null unless at least one
     *  location step has a position specifier. */
    OffsetCharSequence[] _sPositionSpecifier;

    /** Element test applied to the context node, if the path starts with one */
    PathElementTest _sContextElementTest;

    /** Parallel array of element tests following each location step. Will be null
     *  unless at least one location step has an element test. */
    PathElementTest[] _sElementTest;

    /** Number of location steps in the path */
    int _sNodeCount;

    String _pathStepsSyntaxError;
    String _posnSpecsSyntaxError;

    short _usageType;

    /** Set of indexes of position specifiers which I stuffed up parsing. I may have
     * installed a position specifier between a path step and a slash, or at the
     * end of the string. If this is not null no element in it will itself be null.
     */
    private Set<Integer> _stuffedUpPosnSpecs;

    // Used for splitting off "(at character NN)" text on end of exception messages
    private static final Pattern OFFSET_ERROR_PATTERN = Pattern.compile(" \\(at character (\\d+)\\)$");

    /**
     * Leaves every array null and the node count zero.
     */
    PathParsedStringStructure()
    {
        _usageType = Path.USAGE_TYPE_NOT_DETERMINED;
    }

    /**
     * Parse the specified path
     * @param xpathStyleName Name in "XPath" style. Must not be null
     */
    public PathParsedStringStructure(CharSequence xpathStyleName)
    {
        String asString = xpathStyleName.toString();
        // An unspecified value is not parsed. A placeholder is shown instead, the arrays stay
        // null, the node count stays zero and _usageType stays 0.
        if (StringValidation.isNotSpecified(asString))
        {
            _pathExpression = "- Please Specify -";
            _pathStepsSyntaxError = "No value has been specified";
        }
        else
        {
            _pathExpression = xpathStyleName;
            // An OffsetCharSequence is used as it is, so that its offsets, and the error positions
            // built from them, refer to the larger expression it came from. A plain string starts
            // its offsets at 0.
            OffsetCharSequence ocs = xpathStyleName instanceof OffsetCharSequence
                ? (OffsetCharSequence)xpathStyleName
                : OffsetCharSequence.asAdjustedString(asString, 0);
            parse(ocs);
        }
    }

    /**
     * Return the original path expression, or "&lt;ALL>" if it is ".".
     * @return Path expression, or an empty string if there is none
     */
    @Override
    public String toString()
    {
        if (".".equals(_pathExpression)) return "<ALL>";
        return _pathExpression==null? "": _pathExpression.toString();
    }

    /**
     * Return the number of nodes in the path, including leading "..". May be zero.
     * @return Node count
     */
    public int getNodeCount()
    {
        return _sNodeCount;
    }

    /**
     * Return the name of the specified path step, without leading/trailing slashes.
     * @param ptr Index of the name. The leftmost node has ptr of 0
     * @return Name of the specified path step
     */
    public String getNodeName(int ptr)
    {
        return _sNodeName[ptr].toString();
    }

    /**
     * Return the position specifier of the specified location step, or null if has none.
     * @param ptr Index of the name. The leftmost node has ptr of 0
     * @return Position specifier string (if any), eg ".=2323"
     */
    public String getPositionSpecifier(int ptr)
    {
        return _sPositionSpecifier == null   ||   _sPositionSpecifier[ptr] == null
            ? null
            : _sPositionSpecifier[ptr].toString();
    }

    /**
     * Return the element test (if any) following the specified location step.
     * @param ptr Index of the name. The leftmost node has ptr of 0
     * @return Element test in the specified location step, or null if no test
     */
    PathElementTest getElementTest(int ptr)
    {
        return _sElementTest==null? null: _sElementTest[ptr];
    }

    /**
     * @return True if the path specifies a node set (eg "house[]");
     *         false otherwise
     */
    public boolean isNodeSet()
    {
        return this._usageType == Path.USAGE_TYPE_NODESET;
    }

    /**
     * @return True if the path specifies a repeat count (eg "house[#]");
     *         false otherwise
     */
    public boolean isRepeatCount()
    {
        return this._usageType == Path.USAGE_TYPE_REPEAT_COUNT;
    }

    /**
     * Return the portion of the path expression with the first component
     * stripped off. eg "startA/midB/end" becomes "midB/end"
     * If there are fewer than two components, we will return "."
     * @return Shortened path expression.
     */
    public String shiftLeft()
    {
        if (_sNodeCount<2) return ".";
        return toString(1, _sNodeCount-1);
    }

    /**
     * Return a new structure for the path without its first "shift" steps, keeping
     * the character offsets of the original expression.
     */
    PathParsedStringStructure shiftLeftAndPreserveOffsets(int shift)
    {
        if (_sNodeCount < shift) throw new IndexOutOfBoundsException("Cannot shift: "+shift+" > "+_sNodeCount);
        // "<ALL>" parses as a single step that is then removed, so the result has no nodes and
        // toString gives "<ALL>".
        if (_sNodeCount == shift) return new PathParsedStringStructure("<ALL>");
        int start = _sNodeName[shift].getSubstringStart();
        // Cutting the subsequence from the original expression, rather than rebuilding the text,
        // keeps error offsets pointing into the original string.
        OffsetCharSequence subsequence = OffsetCharSequence.asSubSequence(_pathExpression, start, _pathExpression.length());
        return new PathParsedStringStructure(subsequence);
    }

    /**
     * Generate the path expression from (and including) the specified node offset to
     * (and including) the last node offset.
     * @param firstNodeOffset First node offset
     * @param lastNodeOffset Last node offset - must be &gt;= firstNodeOffset
     * @return String representation of the specified nodes
     */
    public String toString(int firstNodeOffset, int lastNodeOffset)
    {
        if (firstNodeOffset > _sNodeCount-1) throw new IndexOutOfBoundsException("Invalid index "+firstNodeOffset+" - size is "+_sNodeCount);
        if (lastNodeOffset > _sNodeCount-1) throw new IndexOutOfBoundsException("Invalid index "+lastNodeOffset+" - size is "+_sNodeCount);
        if (firstNodeOffset > lastNodeOffset) throw new IllegalArgumentException("first must not be greater than last");

        StringBuilder sb = new StringBuilder();
        // The context element test is printed only when the range starts at the first node.
        if (firstNodeOffset==0 && _sContextElementTest!=null)
        {
            _sContextElementTest.appendToString(sb);
            sb.append('/');
        }
        for (int i=firstNodeOffset; i<lastNodeOffset+1; i++)
        {
            sb.append(_sNodeName[i]);
            if (_sPositionSpecifier != null  &&  _sPositionSpecifier[i] != null)
            {
                // The ']' is left out when the stored text already contains it or when it never
                // had one.
                boolean rubbishFromParse = _stuffedUpPosnSpecs != null && _stuffedUpPosnSpecs.contains(i);
                sb.append('[');
                sb.append(_sPositionSpecifier[i]);
                if (!rubbishFromParse) sb.append(']');
            }
            if (_sElementTest!=null && _sElementTest[i]!=null)
            {
                sb.append('/');
                _sElementTest[i].appendToString(sb);
            }
            if (i<lastNodeOffset) sb.append('/');
        }
        return sb.toString();
    }


    /**
     * Prefix the path with the specified component name.
     * @param leftName The left-hand component name of the new path, eg "edi".
     * @return The new path, eg "edi/contents/type" for the path "contents/type"
     */
    public String shiftRight(String leftName)
    {
        StringBuilder sb = new StringBuilder();
        sb.append(leftName);
        if (_sNodeCount>0) sb.append('/').append(toString(0, _sNodeCount-1));
        return sb.toString();
    }

    /**
     * Scans the path once with a three-state machine (name, inside brackets, after the closing
     * bracket). nameList, positionList and elementTestList are kept parallel, one slot per name,
     * so index i in each refers to the same step. Errors are recorded rather than thrown, so
     * parsing always completes and getSyntaxError reports the first problem found.
     */
    private void parse(OffsetCharSequence ocs)
    {
        // NB "ocs" contains the original string

        // Identify a trailing "[#]" or "[]", which gives the usage type.
        if (ocs.endsWith("[#]"))
        {
            _usageType = Path.USAGE_TYPE_REPEAT_COUNT;
        }
        else if (ocs.endsWith("[]"))
        {
            _usageType = Path.USAGE_TYPE_NODESET;
        }
        else _usageType = Path.USAGE_TYPE_NOT_DETERMINED;


        ArrayList<OffsetCharSequence> nameList = new ArrayList<OffsetCharSequence>();
        ArrayList<OffsetCharSequence> positionList = new ArrayList<OffsetCharSequence>();

        // Parallel to nameList: the element test following each name, or null
        ArrayList<PathElementTest> elementTestList = new ArrayList<PathElementTest>();
        // Holds indexes into positionList whose text was not closed by a single ']' in the usual
        // way. It is set to null at the end when empty, so other code only has to test for null.
        _stuffedUpPosnSpecs = new HashSet<Integer>();

        final short STATE_NAME=1, STATE_POSNSPEC=2, STATE_SLASH_OR_END=3;
        final int len = ocs.length();

        int tokenStartPos = 0;
        short currentTokenType = STATE_NAME;

        // Nonzero when actions are within square brackets
        int unmatchedSquareBrackets = 0;

        // Quote character which opened the quoted region; doubled to escape it
        char quoteChar = 0;

        // True while inside a quoted region
        boolean inQuotedRegion = false;

        // Previous character was the first of a doubled quote
        boolean consecutiveQuote = false;

        // Adjusted offset of the opening quote, kept so that an "Unmatched quote" error points at
        // where the quote opened rather than at the end of the string.
        int quoteOffset = -1;

        for (int i=0; i<len; i++)
        {
            char c = ocs.charAt(i);
            switch (currentTokenType)
            {
                case STATE_NAME:
                    if (c=='/')
                    {
                        if (i==tokenStartPos)
                        {
                            setPathStepsSyntaxError("A name cannot be empty", ocs.getAdjustedOffset(i));
                        }
                        OffsetCharSequence token = ocs.subSequence(tokenStartPos, i);
                        if (!parseNameOrElementTest(token, false, nameList, elementTestList))
                        {
                            // A true result means the token was stored as an element test, which
                            // takes no position slot. A name followed by '[' gets its slot later,
                            // when the matching ']' is found.
                            positionList.add(null);  // Only add position if "[" did not follow name
                        }
                        tokenStartPos = i+1;
                    }
                    else if (c=='[')
                    {
                        if (i==tokenStartPos)
                        {
                            setPathStepsSyntaxError("A name cannot be empty", ocs.getAdjustedOffset(i));
                        }
                        OffsetCharSequence token = ocs.subSequence(tokenStartPos, i);
                        parseNameOrElementTest(token, true, nameList, elementTestList);
                        currentTokenType = STATE_POSNSPEC;
                        tokenStartPos = i+1;
                        // Brackets may nest, as in "a[b[1]=2]". The specifier ends only when this
                        // count returns to zero.
                        unmatchedSquareBrackets = 1;
                        quoteChar = 0;
                        inQuotedRegion = false;
                        consecutiveQuote = false;
                    }
                    break;

                case STATE_POSNSPEC:
                    // Move to STATE_SLASH_OR_END when we have found the matching ']'
                    if (c=='\''  ||  c=='"')
                    {
                        if (quoteChar==0  &&  !inQuotedRegion)
                        {
                            quoteChar = c;
                            inQuotedRegion = true;
                            quoteOffset = ocs.getAdjustedOffset(i);
                        }
                        else if (c==quoteChar  &&  inQuotedRegion)
                        {
                            // Inside a quoted region, a doubled quote stands for one literal quote
                            // and does not close the region. For 'it''s', the first of the pair
                            // sets consecutiveQuote and the second clears it, so the region stays
                            // open. Only a lone matching quote closes it. The other quote
                            // character is plain text while a region is open.
                            if (consecutiveQuote) consecutiveQuote = false; // "abc'' : on second iteration
                            else if (i<len-1  &&  ocs.charAt(i+1)==c) consecutiveQuote = true; // "abc'' : on first iteration
                            else inQuotedRegion = false;    // "abc'"  and "abc'] ("
                        }
                    }
                    // Brackets inside quotes are not counted, so "[.=']']" ends at the last ']'.
                    if (!inQuotedRegion)
                    {
                        if (c=='[') unmatchedSquareBrackets++;
                        else if (c==']')
                        {
                            if (--unmatchedSquareBrackets==0)
                            {
                                OffsetCharSequence poss = ocs.subSequence(tokenStartPos, i);
                                positionList.add(poss);
                                currentTokenType = STATE_SLASH_OR_END;
                            }
                        }
                    }
                    break;

                case STATE_SLASH_OR_END:
                    // Move to STATE_NAME when see '/'
                    if (c=='/')
                    {
                        currentTokenType = STATE_NAME;
                        tokenStartPos = i+1;
                    }
                    else
                    {
                        // Most probably "name[1]xxx" or "name[.='ss']xxx"
                        setPathStepsSyntaxError("Position specifier must be followed by '/'", ocs.getAdjustedOffset(i));
                        // Record which position specifiers are stuffed up
                        int index = positionList.size()-1;
                        _stuffedUpPosnSpecs.add(Integer.valueOf(index));
                        positionList.remove(index);
                        // The replacement text already contains the ']', so toString must not
                        // append another one for this index.
                        positionList.add(ocs.subSequence(tokenStartPos, i+1));
                    }
                    break;
            }
        } // end 'for'


        // tokenStartPos can equal len here, which is why the final name check compares it with
        // len.
        int adjustedTokenStart = ocs.getAdjustedOffset(tokenStartPos);
        switch (currentTokenType)
        {
            case STATE_NAME:
                if (len == tokenStartPos)
                {
                    setPathStepsSyntaxError("Path cannot finish with '/'", adjustedTokenStart);
                }
                OffsetCharSequence token = ocs.subSequence(tokenStartPos, len);
                if (!parseNameOrElementTest(token, false, nameList, elementTestList))
                {
                    positionList.add(null);  // Only add position if "[" did not follow name
                }
                break;

            case STATE_POSNSPEC:
                // Unterminated square bracket
                _stuffedUpPosnSpecs.add(positionList.size());
                positionList.add(ocs.subSequence(tokenStartPos, len));
                if (inQuotedRegion)
                {
                    setPathStepsSyntaxError("Unmatched quote", quoteOffset);
                }
                else
                {
                    // The offset is moved back one place so that the error points at the '['
                    // itself rather than at the first character after it.
                    setPathStepsSyntaxError("Unmatched [", adjustedTokenStart-1);
                }
                break;
        }

        // The last name has had no chance to receive its element-test slot, so a null is added to
        // keep the three lists the same length.
        if (elementTestList.size() < nameList.size()) elementTestList.add(null); // Add dummy entry
        assert elementTestList.size() == nameList.size();

        // Work back from the end of the list of names, removing ".", ".." and "<ALL>" entries;
        // each ".." cancels the nearest name to its left.
        List<OffsetCharSequence> pendingDotDots = new ArrayList<OffsetCharSequence>();
        for (int i = nameList.size()-1; i>=0; i--)
        {
            OffsetCharSequence nocs = nameList.get(i);
            String s = nocs.toString();
            if (".".equals(s) || "..".equals(s) || s.equals("<ALL>"))
            {
                if (positionList.get(i) != null)
                {
                    setPathStepsSyntaxError("'"+s+"' cannot be used with a position specifier", nocs.getAdjustedOffset(0));
                }
                if (elementTestList.get(i) != null)
                {
                    setPathStepsSyntaxError("'"+s+"' cannot be used with an element test", nocs.getAdjustedOffset(0));
                }
                nameList.remove(i);
                positionList.remove(i);
                elementTestList.remove(i);
                if ("..".equals(s)) pendingDotDots.add(nocs);
            }
            else
            {
                // Not a '.', '..' or '<ALL>', so a pending '..' cancels this name.
                if (!pendingDotDots.isEmpty())
                {
                    nameList.remove(i);
                    positionList.remove(i);
                    elementTestList.remove(i);
                    pendingDotDots.remove(pendingDotDots.size()-1);
                }
            }
        }
        _leadingDotDots = pendingDotDots.size();
        // Any '..' without a name to cancel stays at the front of the path
        for (int i=0; i<_leadingDotDots; i++)
        {
            // The leftover ".." entries are put back in their original left-to-right order, each
            // with empty position and element-test slots so the lists stay parallel.
            nameList.add(0, pendingDotDots.get(i));
            positionList.add(0, null);
            elementTestList.add(0, null);
        }

        _sNodeCount = nameList.size();
        _sNodeName = new OffsetCharSequence[_sNodeCount];
        nameList.toArray(_sNodeName);
        // The specifier and element-test arrays are created only when at least one entry is
        // non-null. Readers therefore test the array for null before indexing it.
        if (listHasNonNull(positionList))
        {
            _sPositionSpecifier = new OffsetCharSequence[_sNodeCount];
            positionList.toArray(_sPositionSpecifier);
            // Specifiers are checked only when the steps themselves parsed without error. A steps
            // error takes priority anyway in getSyntaxError.
            if (this._pathStepsSyntaxError == null) validatePositionSpecifierSyntax();
        }
        if (listHasNonNull(elementTestList))
        {
            _sElementTest = new PathElementTest[_sNodeCount];
            elementTestList.toArray(_sElementTest);
        }
        // No stuffed-up position specifiers: use null
        if (_stuffedUpPosnSpecs.isEmpty()) _stuffedUpPosnSpecs = null;

        // If no explicit indication of the nature of the path, it is a pointer
        if (this._usageType == Path.USAGE_TYPE_NOT_DETERMINED) this._usageType = Path.USAGE_TYPE_SINGLE_NODE;
        // An empty path such as "." or "<ALL>" means the context node. A trailing "[#]" or "[]"
        // leaves nothing to count or collect, since the bracket becomes part of the removed step.
        if (_sNodeCount==0)
        {
            int adjustedOffset = ocs.getAdjustedOffset(0);
            if (_usageType == Path.USAGE_TYPE_REPEAT_COUNT) setPathStepsSyntaxError("Path cannot refer to repeat count of context node", adjustedOffset);
            else if (_usageType == Path.USAGE_TYPE_NODESET)  setPathStepsSyntaxError("Path cannot refer to node set of context node", adjustedOffset);
        }
    }

    /**
     * Cast it in a form suitable for throwing
     * @return If a form of syntax error was found, return a descriptive string, otherwise return null
     */
    String getSyntaxError()
    {
        return _pathStepsSyntaxError != null
            ? _pathStepsSyntaxError
            : _posnSpecsSyntaxError;
    }

    /**
     * Messages use 1-based positions: an adjusted offset of 0 is printed as "(at character 1)".
     * Any existing suffix is replaced, so calling this again with a new offset does not stack two
     * suffixes.
     */
    public static String combineMessageAndOffset(String errorMessage, int adjustedOffset)
    {
        // Strip any existing offset from the message
        Matcher matcher = OFFSET_ERROR_PATTERN.matcher(errorMessage);
        int idx;
        if (matcher.find())
        {
            idx = matcher.start();
        }
        else
        {
            idx = errorMessage.length();
        }

        // Add the new offset to the end of the message
        return errorMessage.substring(0, idx)+" (at character "+(adjustedOffset+1)+")";
    }

    public static int extractOffset(String errorMessage)
    {
        Matcher matcher = OFFSET_ERROR_PATTERN.matcher(errorMessage);
        if (matcher.find())
        {
            String digits = matcher.group(1);
            // Converts the 1-based position back to a 0-based offset. The result is -1 when there
            // is no suffix.
            return Integer.parseInt(digits) - 1;
        }
        else
        {
            return -1;
        }
    }

    public static String removeOffset(String errorMessage)
    {
        Matcher matcher = OFFSET_ERROR_PATTERN.matcher(errorMessage);
        if (matcher.find())
        {
            int index = matcher.start(0);
            return errorMessage.substring(0, index);
        }
        else
        {
            return errorMessage;
        }
    }

    private void setPathStepsSyntaxError(String errorMessage, int adjustedOffset)
    {
        // Only the first error is kept, which is normally the leftmost one, because the scan goes
        // from left to right.
        if (_pathStepsSyntaxError==null) _pathStepsSyntaxError = combineMessageAndOffset(errorMessage, adjustedOffset);
    }

    private void setPosnSpecSyntaxError(String errorMessage)
    {
        if (_posnSpecsSyntaxError==null) _posnSpecsSyntaxError = errorMessage;
    }



    /**
     * Ensure the position specifiers can be correctly interpreted, recording the
     * first error found.
     */
    private void validatePositionSpecifierSyntax()
    {
        for (int i = 0; i < _sPositionSpecifier.length; i++)
        {
            OffsetCharSequence s = _sPositionSpecifier[i];
            if (s==null) continue;
            PathPosnSpecifierSpecification ppss = new PathPosnSpecifierSpecification(s);
            // When one specifier carries the value -21, usage type 4 is taken if no other type has
            // been set. Mixing it with any other usage type, or with other specifiers once type 4
            // is set, is reported through setMisuseOfAllErrorMessage. Because parse sets
            // _usageType to at least 1 before this method is called, the branch that sets 4 is
            // reached only if the method is called while _usageType is still 0.
            if (ppss._asInt == RuntimeVariableResolver.POS_ALL)
            {
                if (_usageType == Path.USAGE_TYPE_NOT_DETERMINED)
                {
                    _usageType = Path.USAGE_TYPE_ALL_REPETITIONS;
                }
                else if (_usageType != Path.USAGE_TYPE_ALL_REPETITIONS)
                {
                    ppss.setMisuseOfAllErrorMessage();
                }
            }
            else if (_usageType == Path.USAGE_TYPE_ALL_REPETITIONS)
            {
                ppss.setMisuseOfAllErrorMessage();
            }

            if (i < _sPositionSpecifier.length-1)
            {
                // Only the last path element can have any form of position specifier
                ppss.validateNonFinalPositionSpecifier();
            }
            // Only the first specifier error is kept.
            if (ppss._syntaxErrorMessage != null) setPosnSpecSyntaxError(ppss._syntaxErrorMessage);
        }
    }


    private boolean parseNameOrElementTest(OffsetCharSequence token, boolean hasPositionSpecifier, ArrayList<OffsetCharSequence> nameList, ArrayList<PathElementTest> elementTestList)
    {
        // Check for an element test
        if (token.startsWith("self::"))
        {
            // An element test ("self::...") is accepted in two places: straight after a name that
            // does not yet have one, or at the very start of the path, where it applies to the
            // context node. Anywhere else, an error is set and the token is stored as an ordinary
            // name.
            if (elementTestList.size() == nameList.size()-1  ||  nameList.isEmpty())
            {
                PathElementTest et = new PathElementTest(token.toString());
                if (et.getErrorMessage()!=null) setPathStepsSyntaxError(et.getErrorMessage(), token.getAdjustedOffset(0));
                else
                {
                    if (hasPositionSpecifier) setPathStepsSyntaxError("Element test cannot have position specifier", token.getAdjustedOffset(0));
                }
                if (elementTestList.size() == nameList.size()-1) elementTestList.add(et);
                else if (nameList.isEmpty()) _sContextElementTest = et;
                return true;
            }
            else
            {
                setPathStepsSyntaxError("Element test must follow name", token.getAdjustedOffset(0));
            }
        }
        // If the previous name had no element test, its slot is filled with null before the new
        // name is added, which keeps both lists the same length.
        if (elementTestList.size() == nameList.size()-1) elementTestList.add(null);
        assert elementTestList.size() == nameList.size();
        nameList.add(token);
        return false;
    }

    static boolean listHasNonNull(List list)
    {
        for (int i=list.size()-1; i>=0; i--)
        {
            if (list.get(i) != null) return true;
        }
        return false;
    }
}
