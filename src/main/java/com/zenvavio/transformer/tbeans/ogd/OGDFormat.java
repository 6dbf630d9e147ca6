/*
 * Parses an OGD-style field format string into blocks of literals and patterns, and matches
 * message text against one pattern at a time. The constructor lets the superclass process the
 * string first; constructOGDFormat then walks it, splitting blocks at square brackets and handing
 * digit-led specifications to constructValidPattern. Only a string that parses all the way reaches
 * interpretPattern. identifyType and charsetToRegExp override SwiftStyleFormat hooks that map a
 * format letter to type flags and a type to extra regular-expression characters. matchPatternPart
 * consumes input from a ReadableMessageContent and reports a FormatMatchStatus.
 */
package com.zenvavio.transformer.tbeans.ogd;

import com.zenvavio.transformer.mom.ReadableMessageContent;
import com.zenvavio.transformer.mom.StringRMC;
import com.zenvavio.transformer.tbeans.FormatMatch;
import com.zenvavio.transformer.tbeans.SwiftStyleFormat;
import com.zenvavio.transformer.tbeans.swift.FormatMatchStatus;

import java.nio.charset.CharacterCodingException;
import java.util.ArrayList;

public class OGDFormat extends SwiftStyleFormat {

    /**
     * super(format) runs first, so the superclass has already handled the string before
     * constructOGDFormat builds the OGD block list from it.
     */
    public OGDFormat(String format) {
        super(format);
        constructOGDFormat(format);
    }

    /**
     * Scans the format with a small state machine: MANDATORY outside brackets, STARTED just after
     * '[', SIGN_SEEN after '[s', and FINISHED once other content appears inside the brackets.
     * Three failures return early without calling interpretPattern: constructValidPattern
     * returning false, running out of input mid-pattern, or an unclosed '['.
     */
    private void constructOGDFormat(String format) {
        ArrayList<FormatMatch.Block> blockList = new ArrayList<FormatMatch.Block>();
        FormatMatch.Block currentBlock = new FormatMatch.Block(false);
        LookAheadState state = LookAheadState.MANDATORY;
        try {
            StringRMC rmc = new StringRMC(format);
            while (!rmc.readExhausted()) {
                char ch = rmc.readChar();
                if (!Character.isDigit(ch)) {
                    switch (ch) {
                        // '[' opens a bracketed block only in MANDATORY state and is kept as a
                        // literal anywhere else. SIGN_SEEN reaches the default label, calls
                        // generateLookAhead and falls through the STARTED label into FINISHED, so
                        // the default label's place before STARTED matters.
                        case '[':
                            switch (state) {
                                case MANDATORY:
                                    currentBlock = delimitBlock(blockList, currentBlock, true);
                                    state = LookAheadState.STARTED;
                                    continue;
                                default:
                                    generateLookAhead(currentBlock, state);
                                case STARTED:
                                    state = LookAheadState.FINISHED;
                                case FINISHED:
                                    break;
                            }
                            currentBlock.add(new FormatMatch.Literal(ch));
                            continue;
                        // 's' outside brackets becomes an ALLOW_SIGN pattern at once, directly
                        // after '[' it is only remembered as SIGN_SEEN, and later it is a plain
                        // literal. Example: '[s]' goes STARTED, then SIGN_SEEN, and the ']' branch
                        // adds the ALLOW_SIGN pattern before closing the block.
                        case 's':
                            switch (state) {
                                case MANDATORY:
                                    currentBlock.add(new FormatMatch.Pattern(ALLOW_SIGN));
                                    continue;
                                case STARTED:
                                    state = LookAheadState.SIGN_SEEN;
                                    continue;
                            }
                            // Reached only from SIGN_SEEN or FINISHED, because the inner switch
                            // ends the other two states with continue.
                            generateLookAhead(currentBlock, state);
                            state = LookAheadState.FINISHED;
                            currentBlock.add(new FormatMatch.Literal(ch));
                            continue;
                        // With no open bracket ']' is a literal. Otherwise it closes the bracketed
                        // block, adding the deferred sign pattern for '[s]' or calling
                        // generateLookAhead for other states, and returns to MANDATORY.
                        case ']':
                            if (state == LookAheadState.MANDATORY) {
                                currentBlock.add(new FormatMatch.Literal(ch));
                                continue;
                            } else if (state == LookAheadState.SIGN_SEEN) {
                                currentBlock.add(new FormatMatch.Pattern(ALLOW_SIGN));
                            } else {
                                generateLookAhead(currentBlock, state);
                            }
                            currentBlock = delimitBlock(blockList, currentBlock, false);
                            state = LookAheadState.MANDATORY;
                            continue;
                        // Any other non-digit is a literal. Inside brackets the first such
                        // character calls generateLookAhead and moves to FINISHED, so '[x]' calls
                        // it once for 'x' with STARTED and again for ']' with FINISHED.
                        default:
                            switch (state) {
                                case MANDATORY:
                                case FINISHED:
                                    break;
                                default:
                                    generateLookAhead(currentBlock, state);
                                    state = LookAheadState.FINISHED;
                                    break;
                            }
                            currentBlock.add(new FormatMatch.Literal(ch));
                            continue;
                    }
                }
                // A digit starts a pattern specification. constructValidPattern gets the same
                // reader, positioned just after that digit, and a false result abandons the whole
                // format.
                if (!constructValidPattern(ch, rmc, currentBlock)) {
                    return;
                }
            }
        } catch (ReadableMessageContent.UnderflowException e) {
            return;
        }
        // A format ending inside brackets (state not MANDATORY) is rejected here, before the
        // trailing block is kept.
        if (state != LookAheadState.MANDATORY) return;
        // The last block is added only when it has parts, so a format ending in ']' adds no empty
        // block after it.
        if (currentBlock.hasParts()) {
            currentBlock.finalise();
            blockList.add(currentBlock);
        }
        // An empty format produces no blocks and skips interpretPattern.
        if (blockList.size() > 0) {
            interpretPattern(blockList.toArray(new FormatMatch.Block[blockList.size()]));
        }
    }

    /**
     * Maps each recognised format letter to its type flag value, and any letter other than c, a,
     * x, z, y, n, d, s, h, e and p gives UNRECOGNIZED_FORMAT_TYPE. The rmc argument is not read.
     */
    @Override
    protected int identifyType(char ch, StringRMC rmc) {
        switch (ch) {

            case 'c':
                return 320;

            case 'a':
                return ALLOW_UPPER_CASE;

            case 'x':
                return 354;

            case 'z':
                return 360;

            case 'y':
                return 324;

            case 'n':
                return 33024;

            case 'd':
                return 33536;

            case 's':
                return ALLOW_SIGN;

            case 'h':
                return 34048;

            case 'e':
                return ALLOW_SPACE;

            case 'p':
                return 16736;

            default:
                return UNRECOGNIZED_FORMAT_TYPE;
        }
    }

    /**
     * Tests ALLOW_CHARSET_P, X, Y and Z in that order, so the first flag that is set decides the
     * result. P gets ALL, P_ONLY, P_Y_Z and P_Z; X gets ALL alone; Y adds P_Y_Z; Z adds P_Y_Z and
     * P_Z; a type with none of them yields an empty string.
     */
    @Override
    protected String charsetToRegExp(int type) {
        StringBuilder sb = new StringBuilder();
        if ((type & ALLOW_CHARSET_P) == ALLOW_CHARSET_P) {
            sb.append(ALL);
            sb.append(P_ONLY);
            sb.append(P_Y_Z);
            sb.append(P_Z);
        } else if ((type & ALLOW_CHARSET_X) == ALLOW_CHARSET_X) {
            sb.append(ALL);
        } else if ((type & ALLOW_CHARSET_Y) == ALLOW_CHARSET_Y) {
            sb.append(ALL);
            sb.append(P_Y_Z);
        } else if ((type & ALLOW_CHARSET_Z) == ALLOW_CHARSET_Z) {
            sb.append(ALL);
            sb.append(P_Y_Z);
            sb.append(P_Z);
        } else {
            return "";
        }
        return sb.toString();
    }

    /**
     * Fixes the extra arguments of the three-argument overload to true and SignType.STANDARD.
     */
    @Override
    protected FormatMatch.ValidNumeric checkSingleNumericPattern(int seek) {
        return checkSingleNumericPattern(seek, true, FormatMatch.SignType.STANDARD);
    }

    /**
     * Reads characters for one pattern until one is not allowed, a length limit is hit or input
     * ends, tracking the count on the current line and the line number. A rejected character is
     * unread at the bottom of the loop, so the reader is left on the first character the pattern
     * did not take.
     */
    @Override
    public FormatMatchStatus matchPatternPart(FormatMatch.Pattern p, ReadableMessageContent rmc, FormatMatch.SpecialDelimit delimit, String[] codes) throws CharacterCodingException {
       int seen = 0;
       int line = 1;
       boolean decimalSeen = false;
       boolean looking = true;
       int startPos = rmc.getPosition();
       while (looking && !rmc.readExhausted()) {
           char ch = rmc.readChar();
           // A pattern allowing charset Z accepts every character except CR and LF without
           // consulting the switch.
           if (p.allowsType(ALLOW_CHARSET_Z) && ch != '\r' && ch != '\n') seen++;
           else {

               switch (ch) {

                   // For CR followed by LF, a single-line pattern unreads the LF here and the CR
                   // at the loop bottom. A multi-line pattern moves to the next line; on the last
                   // allowed line, CRLF at the very end of input is unread and ends matching,
                   // while more input gives EXCESSIVE_SUBFIELD. A CR not followed by LF ends
                   // matching.
                   case '\r':
                       if (!rmc.readExhausted()) {
                           char look = rmc.readChar();
                           if (look == '\n') {
                               if (p.isSingleLine()) {
                                   rmc.skipChars(-1);
                                   looking = false;
                               } else {
                                   if (line >= p.maxLines()) {
                                       if (rmc.readExhausted()) {
                                           rmc.skipChars(-1);
                                           looking = false;
                                           break;
                                       }
                                       return FormatMatchStatus.EXCESSIVE_SUBFIELD;
                                   }
                                   line++;
                                   seen = 0;
                               }
                           } else {
                               rmc.skipChars(-1);
                               looking = false;
                           }
                       } else looking = false;
                       break;

                   // A bare LF follows the same line rules as CRLF, except that on the last
                   // allowed line it always gives EXCESSIVE_SUBFIELD.
                   case '\n':
                       if (p.isSingleLine()) looking = false;
                       else {
                           if (line >= p.maxLines()) {
                               return FormatMatchStatus.EXCESSIVE_SUBFIELD;
                           }
                           line++;
                           seen = 0;
                       }
                       break;

                   case '$': case '[': case ']': case '\\': case '£': case '^': case '`': case '{': case '}': case '~': case '|':
                       if (p.allowsType(ALLOW_CHARSET_P)) seen++;
                       else looking = false;
                       break;

                   case '@': case '#': case '_':
                       if (p.allowsType(ALLOW_CHARSET_P)) seen++;
                       else looking = false;
                       break;

                   case '-': case '+':
                       if (p.allowsType(18446)) seen++;
                       else looking = false;
                       break;

                   case ':': case '?': case '(': case ')': case '.': case '\'':
                       if (p.allowsType(ANY_CHARSET)) seen++;
                       else looking = false;
                       break;

                   case '!': case '"': case '%': case '&': case '*': case '<': case '=': case '>': case ';':
                       if (p.allowsType(16388)) seen++;
                       else looking = false;
                       break;

                   // With a DOUBLE_SLASH delimiter, a '/' followed by another '/' ends matching.
                   // The peeked character is unread at once, so only the first '/' is then pushed
                   // back.
                   case '/':
                       if (p.allowsType(ANY_CHARSET)) {
                           if (delimit == FormatMatch.SpecialDelimit.DOUBLE_SLASH && !rmc.readExhausted()) {
                               char look = rmc.readChar();
                               rmc.skipChars(-1);
                               if (look == '/') {
                                   looking = false;
                               } else seen++;
                           } else seen++;
                       } else looking = false;
                       break;

                   case ' ':
                       if (p.allowsType(20494)) seen++;
                       else looking = false;
                       break;

                   // In decimal patterns a comma is the decimal mark: it may not come first
                   // (BAD_AMOUNT), the first one counts, and a second ends matching. Example: on
                   // '12,5,' the pattern takes '12,5' with seen 4 and leaves the reader on the
                   // second comma.
                   case ',':
                       if (p.allowsType(ALLOW_DECIMAL)) {
                           if (seen == 0) return FormatMatchStatus.BAD_AMOUNT;
                           if (decimalSeen) looking = false;
                           else {
                               decimalSeen = true;
                               seen++;
                           }
                       } else if (p.allowsType(ANY_CHARSET)) seen++;
                       else looking = false;
                       break;

                   case '0': case '1': case '2': case '3': case '4': case '5': case '6': case '7': case '8': case '9':
                       if (p.allowsType(ALLOW_DIGITS)) seen++;
                       else looking = false;
                       break;

                   case 'A': case 'B': case 'C': case 'D': case 'E': case 'F':
                       if (p.allowsType(1088)) seen++;
                       else looking = false;
                       break;

                   case 'a': case 'b': case 'c': case 'd': case 'e': case 'f': case 'g': case 'h': case 'i': case 'j':
                   case 'k': case 'l': case 'm': case 'n': case 'o': case 'p': case 'q': case 'r': case 's': case 't':
                   case 'u': case 'v': case 'w': case 'x': case 'y': case 'z':
                       if (p.allowsType(ALLOW_LOWER_CASE)) seen++;
                       else looking = false;
                       break;

                   case 'G': case 'H': case 'I': case 'J': case 'K': case 'L': case 'M': case 'N': case 'O': case 'P':
                   case 'Q': case 'R': case 'S': case 'T': case 'U': case 'V': case 'W': case 'X': case 'Y': case 'Z':
                       if (p.allowsType(ALLOW_UPPER_CASE)) seen++;
                       else looking = false;
                       break;

                   default:
                       looking = false;
                       break;
               }
           }
           // Unreading the rejected character leaves the reader on it.
           if (!looking) {
               rmc.skipChars(-1);
               continue;
           }
           // With a code list, the text read so far must remain a possibleEntry for the codes.
           // Once it is not, the last character is unread and uncounted.
           if (p.isSingleLine()) {
               if (codes != null) {
                   String soFar = rmc.peekString(startPos, rmc.getPosition());
                   if (!possibleEntry(soFar, codes)) {
                       rmc.skipChars(-1);
                       seen--;
                       looking = false;
                   }
               }
               // Stops on reaching maximumLength exactly, leaving any longer run unread.
               if (seen == p.maximumLength()) looking = false;
           } else {
               if (line == p.maxLines()) {
                   if (seen == p.maxLineLength()) looking = false;
               } else if (seen > p.maxLineLength()) {
                   rmc.skipChars(-1);
                   return FormatMatchStatus.SUBFIELD_TOO_LONG;
               }
           }
       }
       if (line == 1) {
           if (seen < p.minimumLength()) {
               if (rmc.readExhausted()) return FormatMatchStatus.SUBFIELD_TOO_SHORT;
               else if (seen == 0) return FormatMatchStatus.CHARACTER_UNEXPECTED;
               else return FormatMatchStatus.CHARSET_ERROR;
           }
       } else if (seen == 0) {
           return FormatMatchStatus.CHARACTER_UNEXPECTED;
       }
       // A decimal pattern with no comma fails. It gives SUBFIELD_TOO_LONG when it filled
       // maximumLength with input still left, otherwise BAD_DECIMAL.
       if (p.allowsType(ALLOW_DECIMAL) && !decimalSeen) {
            if (seen >= p.maximumLength() && !rmc.readExhausted()) return FormatMatchStatus.SUBFIELD_TOO_LONG;
            return FormatMatchStatus.BAD_DECIMAL;
        }
        return FormatMatchStatus.OK;
    }

    @Override
    protected String getFormatsValidationError() {
        return "invalid OGD subfield pattern";
    }

    /**
     * In matchPatternPart this gates the characters of ALL other than space, '+' and '-', and also
     * a comma in non-decimal patterns.
     */
    private static final int ANY_CHARSET = 16398;

    /**
     * charsetToRegExp adds ALL for every charset. P_ONLY goes only to P, P_Y_Z goes to P, Y and Z,
     * and P_Z goes to P and Z.
     */
    private static final String ALL = " +-:?().'/";
    /**
     * The backslash and square brackets are escaped so they stand for themselves in the regular
     * expression.
     */
    private static final String P_ONLY = "~$|`\\\\\\[\\]^£{}";
    private static final String P_Y_Z = "=!\"%&*<>;";
    private static final String P_Z = "@#_";
}
