/*
 * Turns a parsed format, held as blocks of single-character literals and character-class patterns,
 * into a matcher for field text, and derives schema facets, traits and sample values from the same
 * blocks. A subclass parses the format text into finalised blocks and then calls interpretPattern.
 * That call moves all-literal runs at the two ends into leading and trailing delimiters and caches
 * the fixed length, the maximum length and the multi-line flag. parseMatch, payloadMatch and
 * matchBlockList all share _magicSignParsed and _leadingNewlineParsed, which are reset at the
 * start of each match, and the public entry points that touch them are synchronized. The
 * multi-line maximum length reads _lineSeparatorLength, so the separator set before
 * interpretPattern decides the stored maximum.
 */
package com.zenvavio.transformer.tbeans;

import com.ellaria.translator.regex.RegexUtil;
import com.zenvavio.transformer.configfiles.ConfigObject;
import com.zenvavio.transformer.dad.DadNode;
import com.zenvavio.transformer.dad.FormatSpecificationTraitKey;
import com.zenvavio.transformer.dad.FormatSpecifications;
import com.zenvavio.transformer.dad.Generator;
import com.zenvavio.transformer.mom.ConverterConstraintException;
import com.zenvavio.transformer.mom.MomNode;
import com.zenvavio.transformer.mom.ReadableMessageContent;
import com.zenvavio.transformer.mom.SimpleNode;
import com.zenvavio.transformer.mom.StringRMC;
import com.zenvavio.transformer.mom.WritableMessageContent;
import com.zenvavio.transformer.mom.WriteMessageContentException;
import com.zenvavio.transformer.tbeans.swift.FormatMatchStatus;
import com.zenvavio.transformer.tbeans.swift.SwiftConverterException;
import com.zenvavio.transformer.w3c.xmlschema.facets.ComparableFacetImpl;
import com.zenvavio.transformer.w3c.xmlschema.facets.IntFacetImpl;
import com.zenvavio.transformer.w3c.xmlschema.facets.PatternFacetImpl;
import com.zenvavio.w3c.xmlschema.ConstrainingFacet;

import java.nio.charset.CharacterCodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * The primary object for holding and evaluating a field format object.
 */
public abstract class FormatMatch {
    /**
     * Protected types for the format specific application.
     */
    protected static final int UNRECOGNIZED_FORMAT_TYPE = -1;
    /**
     * Bit flags that are ORed into a Pattern's _type. typeToRegExp, isNumeric and isDecimal test
     * single bits. The charset bits are turned into regex text only by the subclass's
     * charsetToRegExp.
     */
    protected static final int ALLOW_NONE = 0x00;
    protected static final int ALLOW_CHARSET_W = 0x01;
    protected static final int ALLOW_CHARSET_X = 0x02;
    protected static final int ALLOW_CHARSET_Y = 0x04;
    protected static final int ALLOW_CHARSET_Z = 0x08;
    protected static final int SHIFT_LOWER_CASE = 0x10;
    protected static final int ALLOW_LOWER_CASE = 0x20;
    protected static final int ALLOW_UPPER_CASE = 0x40;
    protected static final int CHECK_CHARSET_Q = 0x80;
    protected static final int ALLOW_DIGITS = 0x100;
    protected static final int ALLOW_DECIMAL = 0x200;
    protected static final int ALLOW_HEX_LETTERS = 0x400;
    protected static final int ALLOW_SIGN = 0x800;
    protected static final int ALLOW_SPACE = 0x1000;
    protected static final int ALLOW_ALL_SPACE = 0x2000;
    protected static final int ALLOW_CHARSET_P = 0x4000;
    protected static final int IS_NUMERIC = 0x8000;
    /**
     * Literal text taken from the head of the first block and the tail of the last block, but only
     * when that block is mandatory. Each stays null when there is no such text.
     */
    private String _leadingDelimiter, _trailingDelimiter;
    /**
     * Char form of the trailing delimiter, passed to rmc.indexOf when the end of a field is
     * searched for.
     */
    private char[] _trailingDelimAsChar;
    /**
     * Sentinel that fixedLength returns when a part, block or format can vary in length.
     */
    private static final int NOT_FIXED_LENGTH = -1;
    /**
     * Sum of every payload block's maximum, optional blocks included. payloadMatch compares it
     * with the match position to tell over-long input from a bad character.
     */
    private int _maximumLength;
    /**
     * Sum of the block fixed lengths, or NOT_FIXED_LENGTH as soon as any block varies. An optional
     * block always varies.
     */
    private int _fixedLength;
    /**
     * True when at least one payload block has a fixed length, even when _fixedLength as a whole
     * is NOT_FIXED_LENGTH.
     */
    private boolean _hasFixedLengthBlock;
    private boolean _isMultiLine;
    /**
     * Set only at the end of interpretPattern. Until then getValidationMessage returns the
     * subclass's error text.
     */
    private boolean _valid;
    private String _originalFormat;
    /**
     * Blocks left after the delimiters are removed. Null when the whole format was literals, and
     * every matching or facet method checks or assumes this.
     */
    private Block[] _payloadPatternBlocks;
    /**
     * Set by parseMatch when a line separator came before the field. headSkipToPayload then adds
     * the separator length.
     */
    private boolean _leadingNewlineParsed;
    /**
     * Per-match flag set when the _magicSign literal is consumed. matchBlockList clears and
     * restores it as it backtracks over optional blocks.
     */
    private boolean _magicSignParsed;
    /**
     * Compared by identity, not by character, in Literal.matchPart and signTransmitPart.
     */
    protected Literal _magicSign;
    protected boolean _signReceiver;
    protected boolean _signTransmitter;
    private String _lineSeparator;
    /**
     * Cached for Pattern.maximumLength. It is zero until setLineSeparator is called.
     */
    private int _lineSeparatorLength;
    /**
     * -1 means fractionDigits is worked out from the pattern lengths in getNumericFacets. Any
     * other value overrides it.
     */
    private int _maxDecimalPlaces = -1;

    public enum SpecialDelimit {NONE, DOUBLE_SLASH, LINE_BREAK}

    ;

    /**
     * Sign conventions for checkSingleNumericPattern. SWIFT rejects a '-' literal sign, STANDARD
     * rejects an 'N' literal sign, and CREST accepts both.
     */
    public enum SignType {STANDARD, SWIFT, CREST}

    /**
     * States of the checkTwoPartDecimalPattern scan: integer pattern, then ',', then optional
     * fraction pattern.
     */
    private enum DPStates {START, INTSIZE_SEEN, DECIMAL_SEEN, FRACTION_SEEN}

    protected enum ValidNumeric {SIGNED, UNSIGNED, INVALID}

    protected abstract int identifyType(char ch, StringRMC rmc);

    /**
     * Called from Pattern.matchPart. It must advance rmc past what it accepts and return OK or a
     * failure status. foundStrings is null when called through payloadMatch.
     */
    protected abstract FormatMatchStatus matchPatternPart(Pattern myPattern, ReadableMessageContent rmc, SpecialDelimit sep, String[] foundStrings) throws CharacterCodingException;

    /**
     * One-argument form used by isValidDecimalFormat, isValidIntegerFormat and the unsigned
     * checks, with the type bits to look for.
     */
    protected abstract ValidNumeric checkSingleNumericPattern(int type);

    /**
     * Its result is placed inside the brackets built by typeToRegExp, so it must be
     * character-class content without brackets.
     */
    protected abstract String charsetToRegExp(int type);

    /**
     * Reported by getValidationMessage while interpretPattern has not completed.
     */
    protected abstract String getFormatsValidationError();

    /**
     * Classes that know how to match themselves against an rmc.
     */
    protected interface Matchable {
        boolean isSingleLine();

        boolean isNumeric();

        boolean isDecimal();

        /**
         * Returns NOT_FIXED_LENGTH when the part can match different lengths.
         */
        int fixedLength();

        int minimumLength();

        int maximumLength();

        String asRegExp();

        /**
         * Reads from rmc and returns OK or the failure status. On failure the reader may be left
         * part-way, so callers rewind.
         */
        FormatMatchStatus matchPart(ReadableMessageContent rmc, SpecialDelimit sep, String[] foundStrings) throws CharacterCodingException;
    }

    /**
     * A class to hold blocks of patterns.
     * Note that this class is used as part of the (single thread) parsing
     * phase and does not need to concern itself with multithreaded access.
     */
    protected static class Block {
        /**
         * Parts are collected here while parsing. finalise moves them into _partArray, after which
         * this list is empty and hasParts returns false.
         */
        public ArrayList<Matchable> _partList;
        public boolean _optional;
        /**
         * Tells matchBlockList to clear or restore _magicSignParsed when it backtracks over this
         * block.
         */
        public boolean _containsMagicSign;
        public Matchable[] _partArray = null;

        public Block(boolean opt) {
            _partList = new ArrayList<Matchable>();
            _optional = opt;
            _containsMagicSign = false;
        }

        public void add(Matchable m) {
            _partList.add(m);
        }

        private void setOptional(boolean value) {
            _optional = value;
        }

        /**
         * Checks only the working list, so it reports false for a block that is already finalised.
         */
        public boolean hasParts() {
            return _partList.size() > 0;
        }

        /**
         * Must run before any length, match or extract call, because those read only _partArray.
         */
        public void finalise() {
            _partArray = _partList.toArray(new Matchable[_partList.size()]);
            _partList.clear();
        }

        /**
         * Returns src without the range [extractStart, extractEnd), or null when nothing is left.
         * For length 5, start 0 and end 2: tailLen 3, totalLen 3, and src[2..4] are copied. For
         * start 3 and end 5: tailLen 0, and only the first three are kept.
         */
        private Matchable[] remainder(Matchable[] src, int extractStart, int extractEnd) {
            int tailLen = src.length - extractEnd;
            int totalLen = extractStart + tailLen;
            if (totalLen == 0)
                return null;
            Matchable[] copy = new Matchable[totalLen];
            if (extractStart > 0)
                System.arraycopy(src, 0, copy, 0, extractStart);
            if (tailLen > 0)
                System.arraycopy(src, extractEnd, copy, extractStart, tailLen);
            return copy;
        }

        /**
         * Every part in the range must be a Literal, because of the cast. The chars are joined and
         * removed from the block, so _partArray can become null.
         */
        private String extractLiteral(int start, int end) {
            StringBuilder s = new StringBuilder(end - start);
            for (int x = start; x < end; x++) {
                Literal l = (Literal) _partArray[x];
                s.append(l._lit);
            }
            _partArray = remainder(_partArray, start, end);
            return s.toString();
        }

        /**
         * An optional block may be absent, so it never counts as fixed. For example, parts of
         * fixed length 3 and 1 give 4, while one variable part makes the whole block variable.
         */
        private int fixedLength() {
            if (_optional)
                return NOT_FIXED_LENGTH;
            int cumLength = 0;
            for (Matchable m : _partArray) {
                if (m.fixedLength() == NOT_FIXED_LENGTH)
                    return NOT_FIXED_LENGTH;
                cumLength += m.fixedLength();
            }
            return cumLength;
        }

        /**
         * Sums the part maximums whether or not the block is optional.
         */
        private int maximumLength() {
            int cumLength = 0;
            for (Matchable m : _partArray) {
                cumLength += m.maximumLength();
            }
            return cumLength;
        }

        /**
         * Stops at the first part that does not return OK and returns its status. Rewinding is
         * left to the caller.
         */
        private FormatMatchStatus matchBlock(ReadableMessageContent rmc, SpecialDelimit sep, String[] foundStrings) throws CharacterCodingException {
            for (Matchable m : _partArray) {
                FormatMatchStatus result = m.matchPart(rmc, sep, foundStrings);
                if (result != FormatMatchStatus.OK)
                    return result;
            }
            return FormatMatchStatus.OK;
        }
    }

    /**
     * Inner class so that it can read _lineSeparatorLength and hand matching to the enclosing
     * subclass's matchPatternPart.
     */
    protected class Pattern implements Matchable {
        public int _type;
        private int _minLen;
        private int _maxLen;
        /**
         * A _maxLines of 0 marks a single-line pattern, and _maxLen then bounds the whole match
         * rather than each line.
         */
        private int _minLines;
        private int _maxLines;

        public Pattern(int min, int max, int minLines, int maxLines, int type) {
            _minLen = min;
            _maxLen = max;
            _minLines = minLines;
            _maxLines = maxLines;
            _type = type;
        }

        /**
         * Exactly one character of the given type on one line.
         */
        public Pattern(int type) {
            this(1, 1, 0, 0, type);
        }

        public boolean isSingleLine() {
            return _maxLines == 0;
        }

        public int minLines() {
            return _minLines;
        }

        public int maxLines() {
            return _maxLines;
        }

        public int fixedLength() {
            if (!isSingleLine() || _minLen != _maxLen)
                return NOT_FIXED_LENGTH;
            return _maxLen;
        }

        public int minimumLength() {
            return _minLen;
        }

        /**
         * A multi-line maximum counts every line at full width plus the separators between lines.
         * For example, 4 lines of 35 with a 2-character separator give 4*37-2 = 146.
         */
        public int maximumLength() {
            if (isSingleLine())
                return _maxLen;
            return _maxLines * (_maxLen + _lineSeparatorLength) - _lineSeparatorLength;
        }

        public int maxLineLength() {
            return _maxLen;
        }

        /**
         * True if any bit is shared, not only when all of them are.
         */
        public boolean allowsType(int type) {
            return (_type & type) != 0;
        }

        public boolean isNumeric() {
            return (_type & IS_NUMERIC) == IS_NUMERIC;
        }

        public boolean isDecimal() {
            return (_type & ALLOW_DECIMAL) == ALLOW_DECIMAL;
        }

        /**
         * Adds quantifiers to the character class. With 4 lines of 35 it yields C{0,35}(\n
         * C{0,35}){0,3} (shown spaced), so each line may be empty. A variable single-line pattern
         * of 1 to 16 gives C{1,16}. A fixed length 3 gives C{3}, and a fixed length 1 gives bare
         * C. Lines are always joined with \n here, whatever _lineSeparator holds.
         */
        public String asRegExp() {
            String allowed = typeToRegExp(_type);
            StringBuilder sb = new StringBuilder(allowed);
            if (!isSingleLine()) {
                sb.append("{0,");
                sb.append(_maxLen);
                sb.append("}");
                if (_maxLines > 1) {
                    sb.append("(\\n");
                    sb.append(allowed);
                    sb.append("{0,");
                    sb.append(_maxLen);
                    sb.append("}){0,");
                    sb.append(_maxLines - 1);
                    sb.append("}");
                }
            } else {
                if (fixedLength() == NOT_FIXED_LENGTH) {
                    sb.append("{");
                    sb.append(_minLen);
                    sb.append(",");
                    sb.append(_maxLen);
                    sb.append("}");
                } else {
                    if (_maxLen > 1) {
                        sb.append("{");
                        sb.append(_maxLen);
                        sb.append("}");
                    }
                }
            }
            return sb.toString();
        }

        public FormatMatchStatus matchPart(ReadableMessageContent rmc, SpecialDelimit sep, String[] foundStrings) throws CharacterCodingException {
            return matchPatternPart(this, rmc, sep, foundStrings);
        }

        /**
         * Appends ranges in fixed bit order and then the subclass's charset text, inside one
         * bracket pair. For example, ALLOW_UPPER_CASE|ALLOW_DIGITS gives "[A-Z0-9" followed by
         * charsetToRegExp's text and "]".
         */
        private String typeToRegExp(int type) {
            StringBuilder sb = new StringBuilder("[");
            if ((type & ALLOW_UPPER_CASE) == ALLOW_UPPER_CASE) {
                sb.append("A-Z");
            }
            if ((type & ALLOW_LOWER_CASE) == ALLOW_LOWER_CASE) {
                sb.append("a-z");
            }
            if ((type & ALLOW_SIGN) == ALLOW_SIGN) {
                sb.append("+|-");
            }
            if ((type & ALLOW_DIGITS) == ALLOW_DIGITS) {
                sb.append("0-9");
            }
            if ((type & ALLOW_DECIMAL) == ALLOW_DECIMAL) {
                sb.append(",");
            }
            if ((type & ALLOW_HEX_LETTERS) == ALLOW_HEX_LETTERS) {
                sb.append("A-F");
            }
            if ((type & ALLOW_SPACE) == ALLOW_SPACE) {
                sb.append(" ");
            }
            sb.append(charsetToRegExp(type));
            sb.append("]");
            return sb.toString();
        }
    }

    /**
     * Matches exactly one fixed character. Because its length is always 1, literals never stop a
     * block from being fixed length.
     */
    protected class Literal implements Matchable {
        public char _lit;

        public Literal(char c) {
            _lit = c;
        }

        public boolean isSingleLine() {
            return true;
        }

        public boolean isNumeric() {
            return false;
        }

        public boolean isDecimal() {
            return false;
        }

        public int fixedLength() {
            return 1;
        }

        public int minimumLength() {
            return 1;
        }

        public int maximumLength() {
            return 1;
        }

        public String asRegExp() {
            return Character.toString(_lit);
        }

        /**
         * A wrong character and the end of input both give MISSING_SEPARATOR. A wrong character
         * stays consumed, and the caller rewinds.
         */
        public FormatMatchStatus matchPart(ReadableMessageContent rmc, SpecialDelimit sep, String[] foundStrings) throws CharacterCodingException {
            try {
                char ch = rmc.readChar();
                if (ch != _lit)
                    return FormatMatchStatus.MISSING_SEPARATOR;
                if (this == _magicSign)
                    _magicSignParsed = true;
                return FormatMatchStatus.OK;
            } catch (ReadableMessageContent.UnderflowException u) {

            }
            return FormatMatchStatus.MISSING_SEPARATOR;
        }
    }

    /**
     * Stores only the format text. Nothing can be matched until the subclass has called
     * interpretPattern.
     */
    protected FormatMatch(String format) {
        _originalFormat = format;
    }

    /**
     * For "12/" it reads 1 and 2, stops at '/', steps back one so that '/' is read next, and
     * returns 12. If the input ends while digits are being read, UnderflowException reaches the
     * caller.
     */
    protected int parseInt(char ch, StringRMC rmc) throws ReadableMessageContent.UnderflowException {
        // only called when ch is known to start a number; the character read
        // after the last digit is pushed back onto the rmc.
        int val = 0;
        while (Character.isDigit(ch)) {
            val = 10 * val + Character.digit(ch, 10);
            ch = rmc.readChar();
        }
        rmc.skipChars(-1);
        return val;
    }

    /**
     * Closes current only if it holds parts, and then returns a fresh block with the given
     * optional flag. An empty current block is reused with its flag changed, so the list never
     * gets an empty block.
     */
    protected Block delimitBlock(ArrayList<Block> list, Block current, boolean optional) {
        if (current.hasParts()) {
            current.finalise();
            list.add(current);
            current = new Block(optional);
        } else {
            current.setOptional(optional);
        }
        return current;
    }

    /**
     * Expects a non-empty array of finalised blocks. For one mandatory block [':', P, '/'], it
     * sets the leading delimiter to ":" and the trailing delimiter to "/", and leaves a single
     * payload block holding P.
     */
    protected synchronized void interpretPattern(Block[] formatBlockArray) {
        boolean stripFirst = false, stripLast = false;
        int blocks;
        Block b = formatBlockArray[0];
        if (!b._optional) {
            int leadEnd = findHeadLiteral(b);
            if (leadEnd > 0) {
                _leadingDelimiter = b.extractLiteral(0, leadEnd);
            }
        }
        // The whole first block was literals, so it is dropped from the payload.
        if (b._partArray == null)
            stripFirst = true;
        // With a single block this is the same block. If its literals were all taken as the
        // leading delimiter, _partArray is now null and no trailing delimiter is sought.
        b = formatBlockArray[formatBlockArray.length - 1];
        if (!b._optional) {
            if (b._partArray != null) {
                int trailStart = findTailLiteral(b);
                // trailStart below the length means at least one Literal ends the block.
                if (trailStart < b._partArray.length) {
                    _trailingDelimiter = b.extractLiteral(trailStart, b._partArray.length);
                    _trailingDelimAsChar = _trailingDelimiter.toCharArray();
                    // The whole last block was delimiter, so it is dropped as well.
                    if (b._partArray == null)
                        stripLast = true;
                }
            }
        }

        if (!stripFirst && !stripLast) {
            _payloadPatternBlocks = formatBlockArray;
        } else {
            // For example, three blocks with both ends stripped leave one. One all-literal block
            // sets only stripFirst, which leaves zero blocks and a null payload.
            blocks = formatBlockArray.length - (stripFirst ? 1 : 0);
            if (stripLast)
                blocks -= 1;
            if (blocks == 0) {
                _payloadPatternBlocks = null;
            } else {
                _payloadPatternBlocks = new Block[blocks];
                System.arraycopy(formatBlockArray, stripFirst ? 1 : 0, _payloadPatternBlocks, 0, blocks);
            }
        }
        // The three cached values are read from _payloadPatternBlocks, so they must be set after
        // it.
        setFixedLength();
        setMaximumLength();
        setMultiLineFlag();
        _valid = true;
    }

    /**
     * Returns the index of the first non-Literal, or the length when all are literals. [L, L, P]
     * gives 2.
     */
    private int findHeadLiteral(Block b) {
        int x;

        for (x = 0; x < b._partArray.length; x++) {
            Matchable m = b._partArray[x];
            if (!(m instanceof Literal))
                return x;
        }
        return x;
    }

    /**
     * Returns one past the last non-Literal, or 0 when all are literals. [P, L, L] gives 1, so
     * parts 1 and 2 form the trailing delimiter.
     */
    private int findTailLiteral(Block b) {
        int x;

        for (x = b._partArray.length; x > 0; x--) {
            Matchable m = b._partArray[x - 1];
            if (!(m instanceof Literal))
                return x;
        }
        return x;
    }

    private void setFixedLength() {
        _fixedLength = 0;
        _hasFixedLengthBlock = false;
        boolean notFixedLength = false;
        if (_payloadPatternBlocks != null) {
            for (Block payloadPatternBlock : _payloadPatternBlocks) {
                int blkLength = payloadPatternBlock.fixedLength();
                if (blkLength == NOT_FIXED_LENGTH) {
                    notFixedLength = true;
                } else {
                    _hasFixedLengthBlock = true;
                    _fixedLength += blkLength;
                }
            }
        }
        // A single variable block makes the whole format variable. Its fixed blocks still leave
        // _hasFixedLengthBlock true.
        if (notFixedLength)
            _fixedLength = NOT_FIXED_LENGTH;
    }

    /**
     * Optional blocks are counted at full size, which matches the largest field that can appear.
     */
    private void setMaximumLength() {
        _maximumLength = 0;
        if (_payloadPatternBlocks != null) {
            for (Block payloadPatternBlock : _payloadPatternBlocks) {
                _maximumLength += payloadPatternBlock.maximumLength();
            }
        }
    }

    /**
     * True as soon as any part in any payload block is multi-line.
     */
    private void setMultiLineFlag() {
        if (_payloadPatternBlocks != null) {
            for (Block b : _payloadPatternBlocks) {
                for (Matchable m : b._partArray) {
                    if (!m.isSingleLine()) {
                        _isMultiLine = true;
                        return;
                    }
                }
            }
        }
        _isMultiLine = false;
    }

    /**
     * Should be called before interpretPattern, so that cached maximum lengths include separators,
     * and before parseMatch is asked to check for a newline.
     */
    protected synchronized void setLineSeparator(String sep) {
        _lineSeparator = sep;
        _lineSeparatorLength = sep.length();
    }

    protected void setMaxDecimalPlaces(int val) {
        _maxDecimalPlaces = val;
    }

    public final String toString() {
        return _originalFormat;
    }

    /**
     * Cuts the delimiter lengths off the two ends of the original format text. For ":abc/" with
     * ":" and "/" as delimiters, it returns "abc".
     */
    public String getCoreString() {
        int headOff = getLeadingDelimiter() == null ? 0 : getLeadingDelimiter().length();
        int tailOff = _trailingDelimiter == null ? _originalFormat.length() : _originalFormat.length() - _trailingDelimiter.length();
        return _originalFormat.substring(headOff, tailOff);
    }

    public boolean shiftsToUpperCase() {
        return false;
    }

    public boolean isValidDecimalFormat() {
        return checkSingleNumericPattern(IS_NUMERIC | ALLOW_DIGITS | ALLOW_DECIMAL) != ValidNumeric.INVALID;
    }

    public boolean isValidIntegerFormat() {
        return checkSingleNumericPattern(IS_NUMERIC | ALLOW_DIGITS) != ValidNumeric.INVALID;
    }

    private boolean unsignedDecimal() {
        return checkSingleNumericPattern(IS_NUMERIC | ALLOW_DIGITS | ALLOW_DECIMAL) == ValidNumeric.UNSIGNED;
    }

    private boolean unsignedInteger() {
        return checkSingleNumericPattern(IS_NUMERIC | ALLOW_DIGITS) == ValidNumeric.UNSIGNED;
    }

    /**
     * Accepts exactly one mandatory Pattern whose _type equals seek exactly. It also accepts at
     * most one sign, given as an optional Pattern of type ALLOW_SIGN alone or as an optional '-'
     * or 'N' literal. The sign must sit before the number when signLeading is set and after it
     * otherwise. For example, [opt 'N'][P seek] with signLeading and CREST gives SIGNED, while
     * STANDARD gives INVALID.
     */
    protected ValidNumeric checkSingleNumericPattern(int seek, boolean signLeading, SignType typeAllowed) {
        if (_payloadPatternBlocks == null)
            return ValidNumeric.INVALID;
        boolean signSeen = false, patternFound = false;

        for (Block b : _payloadPatternBlocks) {
            for (Matchable mat : b._partArray) {
                if (mat instanceof Pattern) {
                    Pattern p = (Pattern) mat;
                    if (b._optional) {
                        // An optional pattern other than a lone sign, or a second sign, fails.
                        if (p._type != ALLOW_SIGN || signSeen)
                            return ValidNumeric.INVALID;
                        if (signLeading && patternFound)
                            return ValidNumeric.INVALID;
                        if (!signLeading && !patternFound)
                            return ValidNumeric.INVALID;
                        signSeen = true;
                    } else {
                        if (p._type != seek || patternFound)
                            return ValidNumeric.INVALID;
                        patternFound = true;
                    }
                } else {
                    // Only optional blocks may hold literals here, and only '-' or 'N' as
                    // permitted by typeAllowed.
                    if (!b._optional)
                        return ValidNumeric.INVALID;
                    Literal l = (Literal) mat;
                    switch (l._lit) {
                        case '-':
                            if (typeAllowed == SignType.SWIFT)
                                return ValidNumeric.INVALID;
                            break;
                        case 'N':
                            if (typeAllowed == SignType.STANDARD)
                                return ValidNumeric.INVALID;
                            break;
                        default:
                            return ValidNumeric.INVALID;
                    }
                    if (signSeen)
                        return ValidNumeric.INVALID;
                    if (signLeading && patternFound)
                        return ValidNumeric.INVALID;
                    if (!signLeading && !patternFound)
                        return ValidNumeric.INVALID;
                    signSeen = true;
                }
            }
        }
        // A sign with no number is INVALID. A number without a sign is UNSIGNED.
        if (patternFound)
            return signSeen ? ValidNumeric.SIGNED : ValidNumeric.UNSIGNED;
        return ValidNumeric.INVALID;
    }

    public boolean isTwoPartDecimalPattern() {
        return checkTwoPartDecimalPattern() != ValidNumeric.INVALID;
    }

    private boolean unsignedTwoPartDecimalPattern() {
        return checkTwoPartDecimalPattern() == ValidNumeric.UNSIGNED;
    }

    /**
     * Scans for a mandatory digits pattern, a mandatory ',' literal and an optional digits
     * pattern. For [opt 'N'][P ','][opt P], the states go START, sign seen, INTSIZE_SEEN,
     * DECIMAL_SEEN, FRACTION_SEEN, and the result is SIGNED.
     */
    private ValidNumeric checkTwoPartDecimalPattern() {
        if (_payloadPatternBlocks == null)
            return ValidNumeric.INVALID;
        boolean signSeen = false;
        DPStates state = DPStates.START;

        for (Block b : _payloadPatternBlocks) {
            for (Matchable mat : b._partArray) {
                if (mat instanceof Pattern) {
                    Pattern p = (Pattern) mat;
                    if (p._type != (IS_NUMERIC | ALLOW_DIGITS))
                        return ValidNumeric.INVALID;
                    if (b._optional) {
                        if (state != DPStates.DECIMAL_SEEN)
                            return ValidNumeric.INVALID;
                        state = DPStates.FRACTION_SEEN;
                    } else {
                        if (state != DPStates.START)
                            return ValidNumeric.INVALID;
                        state = DPStates.INTSIZE_SEEN;
                    }
                } else {
                    Literal l = (Literal) mat;
                    // In START, literals are passed over and only an optional 'N' marks a sign.
                    // After FRACTION_SEEN, literals are ignored. A literal in DECIMAL_SEEN fails.
                    switch (state) {
                        case START:
                            if (signSeen)
                                return ValidNumeric.INVALID;
                            if (b._optional && l._lit == 'N')
                                signSeen = true;
                            break;
                        case INTSIZE_SEEN:
                            if (b._optional || l._lit != ',')
                                return ValidNumeric.INVALID;
                            state = DPStates.DECIMAL_SEEN;
                            break;
                        case FRACTION_SEEN:
                            break;
                        default:
                            return ValidNumeric.INVALID;
                    }
                }
            }
        }
        // A missing ',' makes the pattern INVALID even if the integer part matched.
        if (state != DPStates.DECIMAL_SEEN && state != DPStates.FRACTION_SEEN)
            return ValidNumeric.INVALID;
        return signSeen ? ValidNumeric.SIGNED : ValidNumeric.UNSIGNED;
    }

    public int getLeadingSignFixedLength() {
        return evaluateNumericFixedLength(true);
    }

    public int getTrailingSignFixedLength() {
        return evaluateNumericFixedLength(false);
    }

    /**
     * Expects a non-null payload. A leading sign skips the first block when there are two or more
     * blocks and takes the second block's first part. Otherwise the first part of the first block
     * is used.
     */
    private int evaluateNumericFixedLength(boolean leading) {
        Matchable m;
        if (_payloadPatternBlocks.length == 1 || !leading)
            m = _payloadPatternBlocks[0]._partArray[0];
        else
            m = _payloadPatternBlocks[1]._partArray[0];
        return m.fixedLength();
    }

    public boolean isMultiLine() {
        return _isMultiLine;
    }

    protected boolean hasFixedLengthBlock() {
        return _hasFixedLengthBlock;
    }

    private int skipDelimiterLength(String delim) {
        return delim != null ? delim.length() : 0;
    }

    /**
     * Depends on the last parseMatch, which records whether a line separator was consumed before
     * the leading delimiter.
     */
    public synchronized int headSkipToPayload() {
        if (_leadingNewlineParsed)
            return skipDelimiterLength(_leadingDelimiter) + _lineSeparator.length();
        return skipDelimiterLength(_leadingDelimiter);
    }

    public int tailSkipToPayload() {
        return skipDelimiterLength(_trailingDelimiter);
    }

    public synchronized String getLeadingDelimiter() {
        return _leadingDelimiter;
    }

    public String getTrailingDelimiter() {
        return _trailingDelimiter;
    }

    /**
     * Null once interpretPattern has finished.
     */
    public String getValidationMessage() {
        if (_valid)
            return null;
        return getFormatsValidationError();
    }

    /**
     * Works through the blocks recursively and backtracks only at optional blocks. A failed
     * optional block is rewound and skipped. If it matches but the rest fails, the rest is retried
     * from where the optional block began, in case it consumed text a later block needed. If both
     * tries fail, the first try's failure and position are returned.
     */
    private FormatMatchStatus matchBlockList(ReadableMessageContent rmc, int currentBlock, SpecialDelimit sep, String[] foundStrings) throws CharacterCodingException {
        FormatMatchStatus result = FormatMatchStatus.OK;
        if (currentBlock >= _payloadPatternBlocks.length)
            return FormatMatchStatus.OK;
        Block b = _payloadPatternBlocks[currentBlock];
        int startPos = rmc.getPosition();

        result = b.matchBlock(rmc, sep, foundStrings);
        if (!b._optional) {
            if (result != FormatMatchStatus.OK)
                return result;
            return matchBlockList(rmc, currentBlock + 1, sep, foundStrings);
        }

        if (result != FormatMatchStatus.OK) {
            rmc.setPosition(startPos);
            if (b._containsMagicSign)
                _magicSignParsed = false;
            return matchBlockList(rmc, currentBlock + 1, sep, foundStrings);
        }

        result = matchBlockList(rmc, currentBlock + 1, sep, foundStrings);

        if (result != FormatMatchStatus.OK) {
            // Keeps the first try's end position so that, if the retry also fails, the reader
            // matches the status being returned.
            int savePosition = rmc.getPosition();
            rmc.setPosition(startPos);
            if (b._containsMagicSign)
                _magicSignParsed = false;
            FormatMatchStatus tmp = matchBlockList(rmc, currentBlock + 1, sep, foundStrings);
            if (tmp == FormatMatchStatus.OK) {
                result = tmp;
            } else {
                rmc.setPosition(savePosition);
                if (b._containsMagicSign)
                    _magicSignParsed = true;
            }
        }
        return result;
    }

    private FormatMatchStatus matchPattern(ReadableMessageContent rmc, SpecialDelimit sep, String[] foundStrings) throws CharacterCodingException {
        // remember that _payloadPatternBlocks is null in a literal pattern.
        if (_payloadPatternBlocks == null)
            return FormatMatchStatus.OK;
        return matchBlockList(rmc, 0, sep, foundStrings);
    }

    /**
     * Matches the value against the payload only, without delimiters, and then requires every
     * character to be used. Text left after a successful match gives EXCESSIVE_SUBFIELD once the
     * maximum length is reached, and CHARSET_ERROR otherwise. With a maximum of 35, a match
     * stopping at 35 of 40 characters is EXCESSIVE_SUBFIELD. A match stopping at position 2 of
     * "AB#" is CHARSET_ERROR.
     */
    protected synchronized FormatMatchStatus payloadMatch(String value) {
        _leadingNewlineParsed = false;
        _magicSignParsed = false;
        StringRMC rmc = new StringRMC(value);
        FormatMatchStatus status;
        try {
            status = matchPattern(rmc, SpecialDelimit.NONE, null);
        } catch (CharacterCodingException ignored) {
            return FormatMatchStatus.CHARSET_ERROR;
        }
        if (status != FormatMatchStatus.OK) {
            return status;
        }
        int matched = rmc.getPosition();
        if (matched < value.length()) {
            if (matched >= _maximumLength)
                return FormatMatchStatus.EXCESSIVE_SUBFIELD;
            return FormatMatchStatus.CHARSET_ERROR;
        }
        return status;
    }

    /**
     * On any failure the reader is rewound to where it started, except that a non-strict pattern
     * match that consumed input stays where it stopped, so the caller takes the bad text into the
     * node. With strict matching, the payload
     * and trailing delimiter are fully checked. Otherwise the end of the field is found by the
     * trailing delimiter, the parent's end, the fixed length, or a pattern match, in that order of
     * preference.
     */
    public synchronized FormatMatchStatus parseMatch(ReadableMessageContent rmc, boolean checkForNewline, DefinedPosition position, int parentPayloadEnd, boolean mandatoryNode, SpecialDelimit sep, String[] foundStrings, boolean strictMatching) throws CharacterCodingException {
        int startPos, startPay, endPos;
        _leadingNewlineParsed = false;
        _magicSignParsed = false;
        startPos = rmc.getPosition();
        startPay = startPos;
        // The line separator is expected before the leading delimiter, and both failures rewind to
        // startPos.
        if (checkForNewline) {
            startPay = matchString(rmc, _lineSeparator);
            if (startPay == -1) {
                rmc.setPosition(startPos);
                return FormatMatchStatus.MISSING_SEPARATOR;
            }
            _leadingNewlineParsed = true;
        }
        if (_leadingDelimiter != null) {
            startPay = matchString(rmc, _leadingDelimiter);
            if (startPay == -1) {
                rmc.setPosition(startPos);
                return FormatMatchStatus.MISSING_SEPARATOR;
            }
        }

        // Strict mode checks each payload character and then the trailing delimiter right after
        // it.
        if (strictMatching) {
            FormatMatchStatus status = matchPattern(rmc, sep, foundStrings);
            if (status != FormatMatchStatus.OK) {
                rmc.setPosition(startPos);
                return status;
            }
            if (_trailingDelimiter != null && matchString(rmc, _trailingDelimiter) == -1) {
                rmc.setPosition(startPos);
                return FormatMatchStatus.MISSING_SEPARATOR;
            }
            if (position != DefinedPosition.REGULAR) {
                // this is a sequence or choice and needs to end at the same
                // point as the enclosing structure.
                int limit = rmc.getLimit();
                if (parentPayloadEnd != -1 && parentPayloadEnd < limit)
                    limit = parentPayloadEnd;
                if (rmc.getPosition() != limit) {
                    rmc.setPosition(startPos);
                    return FormatMatchStatus.CHARACTER_UNEXPECTED;
                }
            }
            return FormatMatchStatus.OK;
        }
        // In non-strict mode the field ends at the first trailing delimiter that rmc.indexOf
        // finds. The payload inside is not checked.
        if (_trailingDelimiter != null) {
            endPos = rmc.indexOf(_trailingDelimAsChar);
            if (endPos == -1) {
                rmc.setPosition(startPos);
                return FormatMatchStatus.MISSING_SEPARATOR;
            } else if (endPos == startPay) {
                // an empty field.
                rmc.setPosition(startPos);
                return FormatMatchStatus.OK;
            }
            // Moves past the delimiter, so the caller sees the whole field consumed.
            endPos += _trailingDelimiter.length();
            rmc.setPosition(endPos);
        } else if (position == DefinedPosition.END_OF_SEQUENCE && parentPayloadEnd != -1) {
            rmc.setPosition(parentPayloadEnd);
        } else {
            // A mandatory fixed-length field takes _fixedLength characters, fewer at the input
            // limit, without checking their content.
            if (_fixedLength != NOT_FIXED_LENGTH && mandatoryNode) {
                endPos = Math.min(rmc.getPosition() + _fixedLength, rmc.getLimit());
                rmc.setPosition(endPos);
            } else {
                // If anything was consumed the status is returned as is, even a failure, so the
                // caller keeps the text.
                FormatMatchStatus status = matchPattern(rmc, sep, foundStrings);
                int gotTo = rmc.getPosition();
                if (gotTo > startPay) {
                    return status;
                }
                // no pattern to evaluate, assume a match.
                rmc.setPosition(startPos);
            }
        }
        return FormatMatchStatus.OK;
    }

    /**
     * Returns the position just after seek, or -1. On a mismatch the reader stays advanced, and
     * every caller rewinds or falls back itself.
     */
    private int matchString(ReadableMessageContent rmc, String seek) throws CharacterCodingException {
        String test = rmc.readString(seek.length());
        if (test.equals(seek))
            return rmc.getPosition();
        return -1;
    }

    /**
     * Finds the payload bounds of a field already known to end at endPos, and always reports them
     * to the node. For ":abc/" from 0 to 5, the leading ":" gives startPay 1 and the '/' at 4
     * satisfies 4+1 == 5, so foundByParser(5, 1, 4) is called. A missing delimiter gives
     * MISSING_SEPARATOR and widens that side to the whole field.
     */
    public synchronized FormatMatchStatus removePossibleDelimiters(MomNode node, ReadableMessageContent rmc, int endPos) throws CharacterCodingException {
        int startPos = rmc.getPosition();
        int startPay, endPay;
        FormatMatchStatus result = FormatMatchStatus.OK;

        if (_leadingDelimiter != null) {
            startPay = matchString(rmc, _leadingDelimiter);
            if (startPay == -1) {
                result = FormatMatchStatus.MISSING_SEPARATOR;
                startPay = startPos;
            }
        } else {
            startPay = startPos;
        }
        if (_trailingDelimiter != null) {
            endPay = rmc.indexOf(_trailingDelimAsChar);
            if (endPay == -1 || endPay + _trailingDelimiter.length() != endPos) {
                result = FormatMatchStatus.MISSING_SEPARATOR;
                endPay = endPos;
            }
        } else {
            endPay = endPos;
        }
        node.foundByParser(endPos, startPay, endPay);
        return result;
    }

    /**
     * True when soFar is a prefix of any code, so an empty soFar matches whenever codes is
     * non-empty.
     */
    protected boolean possibleEntry(String soFar, String[] codes) {
        for (String code : codes) {
            if (code.startsWith(soFar)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reflects the most recent parseMatch or payloadMatch call.
     */
    public boolean magicSignSeen() {
        return _magicSignParsed;
    }

    public boolean isSignTransmitter() {
        return _signTransmitter;
    }


    public boolean isSignReceiver() {
        return _signReceiver;
    }

    public boolean validateValue(String value) {
        FormatMatchStatus status = payloadMatch(value);
        return status == FormatMatchStatus.OK;
    }

    public String getValidatedValue(SimpleNode node) throws ConverterConstraintException {
        String value = node.getStringValue();
        // a missing value is validated as an empty one
        validateAgainstFormat(value == null ? "" : value);
        return value;
    }

    /**
     * Wraps any status other than OK in a SwiftConverterException.
     */
    protected void validateAgainstFormat(String value) throws ConverterConstraintException {
        FormatMatchStatus status = payloadMatch(value);
        if (status != FormatMatchStatus.OK)
            throw new SwiftConverterException(status);
    }

    /**
     * Only multi-line patterns count, so a single-line format gives 0, which trait lookups treat
     * as absent.
     */
    private int getMaxLines() {
        if (_payloadPatternBlocks == null)
            return 0;
        int maxLines = 0;
        for (Block b : _payloadPatternBlocks) {
            for (Matchable mat : b._partArray) {
                if (mat instanceof Pattern) {
                    Pattern p = (Pattern) mat;
                    if (!p.isSingleLine())
                        maxLines += p.maxLines();
                }
            }
        }
        return maxLines;
    }

    private int getMinLines() {
        if (_payloadPatternBlocks == null)
            return 0;
        int minLines = 0;
        for (Block b : _payloadPatternBlocks) {
            for (Matchable mat : b._partArray) {
                if (mat instanceof Pattern) {
                    Pattern p = (Pattern) mat;
                    if (!p.isSingleLine())
                        minLines += p.minLines();
                }
            }
        }
        return minLines;
    }

    /**
     * Gives a width only when the payload's first Pattern is mandatory and multi-line and no other
     * Pattern follows it. One pattern of 4 lines of 35 gives 35. Any later Pattern gives 0.
     */
    public int getWrapWidth() {
        if (_payloadPatternBlocks == null)
            return 0;
        int width = 0;
        boolean found = false;

        for (Block b : _payloadPatternBlocks) {
            for (Matchable mat : b._partArray) {
                if (mat instanceof Pattern) {
                    if (b._optional || found)
                        return 0; // no wrap width for optional or interrupted fields.
                    Pattern p = (Pattern) mat;
                    if (p.isSingleLine())
                        return 0;
                    width = p.maxLineLength();
                    found = true;
                }
            }
        }
        return width;
    }


    /**
     * Writes the leading delimiter, the value and the trailing delimiter, skipping nulls, without
     * checking the value against the format.
     */
    public void formatSimpleValue(WritableMessageContent wmc, SimpleNode node) throws WriteMessageContentException {
        String value = getLeadingDelimiter();
        if (value != null)
            wmc.append(value);
        value = node.getStringValue();
        if (value != null)
            wmc.append(value);
        value = getTrailingDelimiter();
        if (value != null)
            wmc.append(value);
    }


    /**
     * Keys are compared by identity. Line counts or widths of zero give null, and so does
     * PATTERN_STRING for an all-literal format.
     */
    @SuppressWarnings("unchecked") // this is just casting obj
    public <T> T getFormatSpecificationTrait(FormatSpecificationTraitKey<T> key) {
        Integer i;

        if (key == FormatSpecificationTraitKey.MAX_LINES) {
            i = getMaxLines();
            if (i != 0)
                return (T) i;
        } else if (key == FormatSpecificationTraitKey.MIN_LINES) {
            i = getMinLines();
            if (i != 0)
                return (T) i;
        } else if (key == FormatSpecificationTraitKey.LINE_WIDTH) {
            i = getWrapWidth();
            if (i != 0)
                return (T) i;
        } else if (key == FormatSpecificationTraitKey.PATTERN_STRING) {
            // Optional blocks become (...)?, so [P][opt '-'] yields the pattern regex followed by
            // "(-)?".
            if (_payloadPatternBlocks != null) {
                StringBuilder sb = new StringBuilder();
                for (Block b : _payloadPatternBlocks) {
                    if (b._optional)
                        sb.append("(");
                    for (Matchable mat : b._partArray)
                        sb.append(mat.asRegExp());
                    if (b._optional)
                        sb.append(")?");
                }
                return (T) (sb.toString());
            }
        } else if (key == FormatSpecificationTraitKey.GENERATOR) {
            return (T) (new FormatGenerator());
        }
        return null;
    }

    /**
     * Holds only the three numeric traits, and only when they are non-zero. The pattern string and
     * generator are left out.
     */
    public Map<FormatSpecificationTraitKey, Object> getFormatSpecificationTraits() {
        Map<FormatSpecificationTraitKey, Object> map = new HashMap<FormatSpecificationTraitKey, Object>();
        Integer i;

        i = getMaxLines();
        if (i != 0)
            map.put(FormatSpecificationTraitKey.MAX_LINES, i);
        i = getMinLines();
        if (i != 0)
            map.put(FormatSpecificationTraitKey.MIN_LINES, i);
        i = getWrapWidth();
        if (i != 0)
            map.put(FormatSpecificationTraitKey.LINE_WIDTH, i);
        return map;
    }

    /**
     * Expects a non-null payload. The first numeric part sets totalDigits. A second numeric part
     * takes the fraction size, and maxExclusive becomes 1 followed by the integer digit count in
     * zeros. For digits of 5, then ',', then digits of 2, this gives totalDigits 7, fractionDigits
     * 2 and maxExclusive 100000.
     */
    public Collection<ConstrainingFacet> getNumericFacets() {
        int totalDigits = 0, fractionDigits = 0;
        StringBuilder maxEx = null;

        for (Block b : _payloadPatternBlocks) {
            for (Matchable mat : b._partArray) {
                if (mat.isNumeric()) {
                    if (totalDigits > 0) {
                        fractionDigits = mat.maximumLength();
                        maxEx = new StringBuilder("1");
                        for (int i = 0; i < totalDigits; i++)
                            maxEx.append("0");
                    }
                    totalDigits += mat.maximumLength();
                    // A decimal part's length includes the comma, so one is subtracted. A decimal
                    // pattern of 15 gives totalDigits 14 and fractionDigits 13, unless
                    // _maxDecimalPlaces is set.
                    if (mat.isDecimal()) {
                        totalDigits -= 1;
                        fractionDigits = totalDigits - 1;
                        if (_maxDecimalPlaces != -1)
                            fractionDigits = _maxDecimalPlaces;
                    }
                }
            }
        }

        ArrayList<ConstrainingFacet> list = new ArrayList<ConstrainingFacet>();
        if (totalDigits > 0) {
            IntFacetImpl f = new IntFacetImpl(totalDigits);
            f.setFacetName("totalDigits");
            list.add(f);
        }

        if (fractionDigits > 0) {
            IntFacetImpl f = new IntFacetImpl(fractionDigits);
            f.setFacetName("fractionDigits");
            list.add(f);
        }

        if (maxEx != null) {
            ComparableFacetImpl f = new ComparableFacetImpl(maxEx.toString());
            f.setFacetName("maxExclusive");
            list.add(f);
        }

        // Any unsigned numeric shape adds a lower bound of zero.
        if (unsignedDecimal() || unsignedInteger() || unsignedTwoPartDecimalPattern()) {
            IntFacetImpl f = new IntFacetImpl(0);
            f.setFacetName("minInclusive");
            list.add(f);
        }
        return list;
    }

    /**
     * Mandatory parts add to both minimum and maximum, and optional blocks add only to the
     * maximum, wrapped in (...)?. An optional block holding only the magic sign literal is left
     * out of the pattern and the lengths. For [P 1..3][opt '-'], minLength is 1, maxLength is 4,
     * and the pattern ends with "(-)?".
     */
    public Collection<ConstrainingFacet> getStringFacets(FormatSpecifications fs) {
        int minLen = 0, maxLen = 0;
        StringBuilder sb = new StringBuilder();

        if (_payloadPatternBlocks != null) {
            for (Block b : _payloadPatternBlocks) {
                if (!b._optional) {
                    for (Matchable mat : b._partArray) {
                        minLen += mat.minimumLength();
                        maxLen += mat.maximumLength();
                        sb.append(mat.asRegExp());
                    }
                } else {
                    if (!signTransmitPart(b._partArray)) {
                        sb.append("(");
                        for (Matchable mat : b._partArray) {
                            maxLen += mat.maximumLength();
                            sb.append(mat.asRegExp());
                        }
                        sb.append(")?");
                    }
                }
            }
            // a nillable enclosing node allows an empty value
            ConfigObject co = fs.getContainingObject();
            // Walks up to the nearest containing DadNode. Non-DadNode containers in between are
            // skipped.
            while (co != null && !(co instanceof DadNode))
                co = co.getContainingObject();
            if (co != null && ((DadNode) co).isNillable()) {
                minLen = 0;
            }
        }
        ArrayList<ConstrainingFacet> list = new ArrayList<ConstrainingFacet>();
        // No facets at all are produced when the payload cannot hold any characters.
        if (maxLen > 0) {
            if (minLen > 0) {
                IntFacetImpl f = new IntFacetImpl(minLen);
                f.setFacetName("minLength");
                list.add(f);
            }
            IntFacetImpl f = new IntFacetImpl(maxLen);
            f.setFacetName("maxLength");
            list.add(f);
            PatternFacetImpl p = new PatternFacetImpl(sb.toString());
            list.add(p);
        }
        return list;
    }

    /**
     * Matches only a block of exactly one part that is the _magicSign instance itself.
     */
    private boolean signTransmitPart(Matchable[] parts) {
        if (_magicSign == null || parts.length != 1)
            return false;
        return parts[0] == _magicSign;
    }

    /**
     * With random choices it builds the same regex as PATTERN_STRING and asks RegexUtil for a
     * matching string. Without them, only a fixed-length format gets a value. Every other case
     * gives null.
     */
    private class FormatGenerator implements Generator {
        public String generate(GenerateDataProperties properties) {
            boolean random = properties.getRandomChoices();
            if (random) {
                if (_payloadPatternBlocks != null) {
                    StringBuilder sb = new StringBuilder();
                    for (Block b : _payloadPatternBlocks) {
                        if (b._optional)
                            sb.append("(");
                        for (Matchable mat : b._partArray)
                            sb.append(mat.asRegExp());
                        if (b._optional)
                            sb.append(")?");
                    }
                    String regex = sb.toString();
                    return RegexUtil.generateStringFor(regex);
                }
            } else if (_fixedLength != NOT_FIXED_LENGTH) {
                String def = getDefaultValue(properties);
                return ensureLength(_fixedLength, def);
            }
            return null;
        }

        /**
         * Numeric formats get "1", and all others get the caller's simple value.
         */
        private String getDefaultValue(GenerateDataProperties properties) {
            if (isValidDecimalFormat() || isValidIntegerFormat())
                return "1";
            return properties.getSimpleValue();
        }

        /**
         * Repeats or cuts the value to the exact length. "1" to 4 gives "1111". "abcdef" to 4
         * gives "abcd". "ab" to 5 grows to "ababab" and is then cut to "ababa".
         */
        private String ensureLength(int length, String value) {
            StringBuilder rtn = new StringBuilder(value);
            while (rtn.length() != length) {
                if (rtn.length() > length) {
                    rtn = new StringBuilder(rtn.substring(0, length));
                } else {
                    rtn.append(value);
                }
            }
            return rtn.toString();
        }
    }
}
