/*
 * Parses a SIC format pattern string into length, line-count and character-type patterns, then
 * matches message data against them. The constructor sets a newline line separator and two decimal
 * places, then constructSicFormat reads the format through a StringRMC, turning each item such as
 * "16x", "4*35x" or "=6t" into a Pattern. Patterns are grouped into Blocks and handed to
 * interpretPattern in the superclass. identifyType maps type letters to constraint flags, and
 * matchPatternPart consumes data characters while the current pattern accepts them, returning a
 * FormatMatchStatus. Static helpers build a format from a property map, or validate it and mark
 * the configuration property unusable on failure.
 */
package com.zenvavio.transformer.tbeans.sic;

import com.zenvavio.transformer.dad.TBeanConfiguration;
import com.zenvavio.transformer.mom.ReadableMessageContent;
import com.zenvavio.transformer.mom.StringRMC;
import com.zenvavio.transformer.tbeans.FormatMatch;
import com.zenvavio.transformer.tbeans.swift.FormatMatchStatus;

import java.nio.charset.CharacterCodingException;
import java.util.ArrayList;
import java.util.Map;

/**
 * Encapsulation of a SIC format pattern string from a SIC T-Bean property setting.
 *
 */

public class SicFormat extends FormatMatch
{
    /**
     * Property key used both to read the format from a property map and to mark the configuration
     * property unusable.
     */
    public static final String NAME_FORMAT = "Format";
    /**
     * A '-' straight after a numeric item becomes a Literal in its own block rather than part of
     * the number.
     */
    public static final char NEGATIVE_SUFFIX = '-';
    /**
     * The punctuation and space allowed by the X charset besides letters and digits, escaped for
     * use in a regular expression.
     */
    private static final String X_ONLY = " \\.<\\(\\+\\)\\-/,>\\?:#'";

    /**
     * Constructor from the string.
     */
    public SicFormat(String fmt)
    {
        // The line separator and the two decimal places are set before constructSicFormat parses
        // the format.
        super(fmt);
        setLineSeparator("\n");
        setMaxDecimalPlaces(2);
        constructSicFormat(fmt);
    }

    /**
     * Parse the format into parts that get matched to parts of the data.
     */

    private void constructSicFormat(String fmt)
    {
        // blists collects finished blocks, and cpatlis is the block still being filled.
        ArrayList<Block> blists = new ArrayList<Block>();
        Block cpatlis = new Block(false);
        try {
            StringRMC rmc = new StringRMC(fmt);
            while(!rmc.readExhausted()) {
                char c = rmc.readChar();
                boolean fixlen = false;
                // '=' is a fixed-length marker only when a digit follows; otherwise the extra
                // character is pushed back and c is reset to '=', so the digit check below ends
                // parsing.
                if(c == '=') {
                    c = rmc.readChar();
                    if(Character.isDigit(c)) {
                        fixlen = true;
                    } else {
                        fixlen = false;
                        rmc.skipChars(-1);
                        c = '=';
                    }
                }
                // An item that does not start with a digit ends parsing at once, so the blocks
                // already built are never passed to interpretPattern.
                if(!Character.isDigit(c)) {
                    return;
                }
                // max is the number parsed from the digit run that starts with c.
                int max = parseInt(c, rmc);
                c = rmc.readChar();  //  *
                int minlines = 0;
                int maxlines = 0;
                // With '*' the first number is the line count and the second the length, so
                // "4*35x" gives maxlines 4 and max 35; minlines stays 0 unless '=' came first, as
                // in "=4*35x", where it is 4.
                if(c == '*') {
                    maxlines = max;
                    if(fixlen) {
                        minlines = maxlines;
                    }
                    max = parseInt(rmc.readChar(), rmc);
                    c = rmc.readChar();
                }
                // A fixed item has equal bounds ("=6t" gives min 6, max 6); otherwise the length
                // may be 1 up to max ("16x" gives 1..16).
                int min = fixlen ? max : 1;
                int vconstraint = identifyType(c, rmc);
                Pattern patt = new Pattern(min, max, minlines, maxlines, vconstraint);
                cpatlis.add(patt);
                // Only a numeric item may carry the '-' suffix: the current block is closed, the
                // literal is added, then delimitBlock is called again so later items start in a
                // new block. A '-' after a non-numeric item stops parsing, and any other character
                // is pushed back to start the next item.
                if(!rmc.readExhausted()) {
                    c = rmc.readChar();
                    if(c == NEGATIVE_SUFFIX) {
                        if((vconstraint & IS_NUMERIC) == IS_NUMERIC) {
                            cpatlis = delimitBlock(blists, cpatlis, true);
                            cpatlis.add(new Literal(NEGATIVE_SUFFIX));
                            cpatlis = delimitBlock(blists, cpatlis, false);
                        } else {
                            return;
                        }
                    } else {
                        rmc.skipChars(-1);
                    }
                }
            }
        } catch(ReadableMessageContent.UnderflowException e) {
            return;
        }
        // The last block is kept only if it holds parts, and interpretPattern runs only when there
        // is at least one block.
        if(cpatlis.hasParts()) {
            cpatlis.finalise();
            blists.add(cpatlis);
        }
        if(blists.size() > 0) {
            interpretPattern(blists.toArray(new Block[blists.size()]));
        }
    }

    /**
     * Obtain the validation type relevant to a constraint character from the format.
     */
    @Override
    protected int identifyType(char c, StringRMC rmc)
    {
        // Unknown letters leave UNRECOGNIZED_FORMAT_TYPE; "n" and "x" map to fixed combined flag
        // values, "t" and "d" to digits only.
        int tipo = UNRECOGNIZED_FORMAT_TYPE;
        switch(c) {
            case 'n':                   // numeric
                tipo = 33024;
                break;
            case 'x':
                tipo = 354;
                break;
            case 't':
            case 'd':
                tipo = ALLOW_DIGITS;
                break;
            case 'a':
                // Two characters must remain before reading "mt", so readString is never called
                // past the limit; "amt" gives its own flag value, while a plain "a" pushes back
                // the two characters read so they are parsed as the next item.
                int ilen = rmc.getPosition()+2;
                if(ilen <= rmc.getLimit()) {
                    String teststring = rmc.readString(2);
                    if("mt".equals(teststring)) {
                        tipo = 33536;
                    } else {
                        rmc.skipChars(-2);
                        tipo = ALLOW_UPPER_CASE;
                    }
                } else {
                    tipo = ALLOW_UPPER_CASE;
                }
                break;
            default:
                tipo = UNRECOGNIZED_FORMAT_TYPE;
        }
        return tipo;
    }

    /**
     * Interpret a check type character derived from a formal definition
     * into a String containing the permitted characters.
     */
    @Override
    protected String charsetToRegExp(int type)
    {
        // Only patterns allowing the X charset add extra characters; every other type adds none.
        if((type & ALLOW_CHARSET_X) == ALLOW_CHARSET_X) {
            return X_ONLY;
        }
        return "";
    }

    /**
     * Helper to extract the format string from configuration properties.
     */
    public static SicFormat getFormatProperty(Map properties)
    {
        String fmt = (String)properties.get(NAME_FORMAT);
        return new SicFormat(fmt);
    }

    /**
     * Validate the format property value during configuration and return the property if successful.
     */
    public static SicFormat validateFormat(TBeanConfiguration cfg)
    {
        String fmt = (String)cfg.getPropertyValue(NAME_FORMAT);
        SicFormat sf = new SicFormat(fmt);
        // A non-null message means the format could not be interpreted; the property is marked
        // unusable and null is returned, so callers must check for null.
        String msg = sf.getValidationMessage();
        if(msg != null) {
            cfg.setPropertyUnusable(NAME_FORMAT, msg);
            return null;
        }
        return sf;
    }

    /**
     * Check a single numeric pattern using standard sign handling.
     */
    @Override
    protected ValidNumeric checkSingleNumericPattern(int i)
    {
        return checkSingleNumericPattern(i, false, FormatMatch.SignType.STANDARD);
    }

    /**
     * Check that the next sequence in rmc matches the given SIC pattern element.
     */
    @Override
    public FormatMatchStatus matchPatternPart(Pattern pattern, ReadableMessageContent rmc, SpecialDelimit delim, String[] codes) throws CharacterCodingException
    {
        // chars counts characters on the current line, line counts lines from 1, haspoint records
        // a decimal comma, and startpos marks where this part began for the code-list check.
        int chars = 0;
        int line = 1;
        boolean haspoint = false;
        boolean cestok = true;
        int startpos = rmc.getPosition();

        // Each pass reads one character; a rejected character clears cestok and is pushed back
        // below, so the next pattern part sees it.
        while(cestok && !rmc.readExhausted()) {
            char c = rmc.readChar();
            switch(c) {
                case ' ': case '.': case '(': case '+': case ')':
                case '/': case '?': case ':': case '\'':
                    if(pattern.allowsType(ALLOW_CHARSET_X)) {
                        ++chars;
                        break;
                    }
                    cestok = false;
                    break;
                // In an amount the comma is the decimal mark: a leading comma gives BAD_AMOUNT and
                // a second comma ends the match, so "12,5," stops after four characters.
                case ',':
                    if(pattern.allowsType(ALLOW_DECIMAL)) {
                        if(chars == 0) {
                            return FormatMatchStatus.BAD_AMOUNT;
                        }
                        if(haspoint) {
                            cestok = false;
                            break;
                        }
                        haspoint = true;
                        ++chars;
                        break;
                    }
                    if(pattern.allowsType(ALLOW_CHARSET_X)) {
                        ++chars;
                        break;
                    }
                    cestok = false;
                    break;
                case '-':
                    if(pattern.allowsType(2050)) {
                        ++chars;
                        break;
                    }
                    cestok = false;
                    break;
                case '0': case '1': case '2': case '3': case '4':
                case '5': case '6': case '7': case '8': case '9':
                    if(pattern.allowsType(ALLOW_DIGITS)) {
                        ++chars;
                        break;
                    }
                    cestok = false;
                    break;
                case 'A': case 'B': case 'C': case 'D': case 'E':
                case 'F': case 'G': case 'H': case 'I': case 'J':
                case 'K': case 'L': case 'M': case 'N': case 'O':
                case 'P': case 'Q': case 'R': case 'S': case 'T':
                case 'U': case 'V': case 'W': case 'X': case 'Y': case 'Z':
                    if(pattern.allowsType(ALLOW_UPPER_CASE)) {
                        ++chars;
                        break;
                    }
                    cestok = false;
                    break;
                case 'a': case 'b': case 'c': case 'd': case 'e':
                case 'f': case 'g': case 'h': case 'i': case 'j':
                case 'k': case 'l': case 'm': case 'n': case 'o':
                case 'p': case 'q': case 'r': case 's': case 't':
                case 'u': case 'v': case 'w': case 'x': case 'y': case 'z':
                    if(pattern.allowsType(ALLOW_LOWER_CASE)) {
                        ++chars;
                        break;
                    }
                    cestok = false;
                    break;
                case '\n':
                    if(pattern.isSingleLine()) {
                        cestok = false;
                    } else if(line < pattern.maxLines()) {
                        ++line;
                        chars = 0;
                    } else {
                        return FormatMatchStatus.EXCESSIVE_SUBFIELD;
                    }
                    break;
                default:
                    cestok = false;
                    break;
            }
            if(!cestok) {
                rmc.skipChars(-1);
            } else if(pattern.isSingleLine()) {
                // With a code list, the text read so far must still be a possible entry; otherwise
                // the last character is pushed back and uncounted, ending the match.
                if(codes != null) {
                    String soFar = rmc.peekString(startpos, rmc.getPosition());
                    if(!possibleEntry(soFar, codes)) {
                        rmc.skipChars(-1);
                        --chars;
                        cestok = false;
                    }
                }
                // Reaching the maximum length stops reading, so any further data is left for the
                // next part.
                if(chars == pattern.maximumLength()) {
                    cestok = false;
                }
            } else if(line == pattern.maxLines()) {
                if(chars == pattern.maxLineLength()) {
                    cestok = false;
                }
            } else if(chars > pattern.maxLineLength()) {
                rmc.skipChars(-1);
                return FormatMatchStatus.SUBFIELD_TOO_LONG;
            }
        }
        // A short first line returns SUBFIELD_TOO_SHORT if the data ended, CHARACTER_UNEXPECTED if
        // nothing matched, and CHARSET_ERROR if a bad character followed some valid ones.
        if(line == 1) {
            if(chars < pattern.minimumLength()) {
                if(rmc.readExhausted()) {
                    return FormatMatchStatus.SUBFIELD_TOO_SHORT;
                }
                if(chars == 0) {
                    return FormatMatchStatus.CHARACTER_UNEXPECTED;
                }
                return FormatMatchStatus.CHARSET_ERROR;
            }
        } else if(line < pattern.minLines()) {
            return FormatMatchStatus.SUBFIELD_TOO_SHORT;
        }
        // An amount must contain a comma: if none was read and data remains, the field is treated
        // as too long, otherwise as lacking its decimal part.
        if(pattern.allowsType(ALLOW_DECIMAL)) {
            if(!haspoint) {
                if(!rmc.readExhausted()) {
                    return FormatMatchStatus.SUBFIELD_TOO_LONG;
                }
                return FormatMatchStatus.BAD_DECIMAL;
            }
        }
        return FormatMatchStatus.OK;
    }

    @Override
    protected String getFormatsValidationError()
    {
        return "invalid SIC subfield pattern";
    }
}
