/*
 * Turns a data-representation code string into a bit mask of allowed character classes and checks
 * values against that mask. Each letter of the code adds one class, and any other letter makes the
 * code invalid. The static methods either just test a code or build a validator from parsed
 * properties, returning null for a bad code. A built validator rejects values containing
 * characters outside the set classes, proposes a one-character sample, and renders the mask as a
 * regular-expression pattern for schema output. Set z lifts all checks.
 */
package com.zenvavio.transformer.tbeans.iso8583;

import com.zenvavio.transformer.mom.BotConstructionException;
import com.zenvavio.transformer.w3c.xmlschema.facets.PatternFacetImpl;
import com.zenvavio.w3c.xmlschema.ConstrainingFacet;

import java.util.Map;

/**
 * Stores the flags indicating what characters are acceptable.
 * Has all the logic to work out whether supplied data satisfies the data representation rules.
 */
public class CharsetValidator {
    /**
     * The OR of the CH_ flags chosen by the constructor; for example, code "an" gives 1|2 = 3. An
     * empty code leaves it 0, which rejects every non-empty value.
     */
    private int _mask;
    // Character class flags
    private static final int CH_ALPHA = 1;
    private static final int CH_NUMERIC = 2;
    private static final int CH_SPACE = 4;
    private static final int CH_SPECIAL = 8;
    private static final int CH_CRLF = 16;
    private static final int CH_AMOUNT = 32;
    private static final int CH_HEX = 64;
    private static final int CH_SET_Z = 128;

    /**
     * Checks whether the data representation is recognised.
     * @param rep
     * @return boolean
     */
    public static boolean validateDataRepresentation(String rep) {
        if (rep == null) {
            return false;
        }
        try {
            // Passing false means the CR/LF flag is never set here, so only the code letters are
            // checked.
            new CharsetValidator(rep, false);
            return true;
        } catch (UnrecognizedCharsetValueException ignored) {
            return false;
        }
    }

    /**
     * Factory method; returns null without complaint if the representation is null or badly-formed.
     * @param properties
     * @return CharsetValidator
     */
    public static CharsetValidator getInstance(Map properties) {
        String type = (String)properties.get(AbstractLengthBasedParser.NAME_DATA_REPRESENTATION);
        if (type == null) {
            return null;
        }
        // A missing AllowCRLF property stays null, which the constructor treats as not allowed.
        Boolean allowCrLf = (Boolean)properties.get(AbstractLengthBasedParser.NAME_ALLOW_CRLF);
        try {
            return new CharsetValidator(type, allowCrLf);
        } catch (UnrecognizedCharsetValueException ignored) {
            return null;
        }
    }

    /**
     * Constructor. Sets a flag for each character code in the representation.
     *
     * @param rep
     * @throws UnrecognizedCharsetValueException
     */
    private CharsetValidator(String rep, Boolean allowCrLf) throws UnrecognizedCharsetValueException {
        for (char c : rep.toCharArray()) {
            switch(c) {
                case 'a':
                    _mask |= CH_ALPHA;
                    break;
                case 'b':
                    _mask |= CH_HEX;
                    break;
                case 'n':
                    _mask |= CH_NUMERIC;
                    break;
                case 'p':
                    _mask |= CH_SPACE;
                    break;
                case 's':
                    _mask |= CH_SPECIAL;
                    // CR/LF is only added alongside the special set, and only when the flag is
                    // present and true.
                    if (allowCrLf != null) {
                        if (allowCrLf) _mask |= CH_CRLF;
                    }
                    break;
                case 'x':
                    _mask |= CH_AMOUNT;
                    break;
                case 'z':
                    _mask |= CH_SET_Z;
                    break;
                default:
                    // Stops at the first unknown letter, so "an" is accepted but "aq" is not.
                    throw new UnrecognizedCharsetValueException();
            }
        }
    }

    /**
     * Throws a BotConstructionException if the data supplied is not acceptable.
     *
     * @param value
     * @throws com.zenvavio.transformer.mom.BotConstructionException
     */
    public void validate(String value) throws BotConstructionException {
        if (unAcceptable(value)) {
            throw new BotConstructionException("Value '" + value +  "' contains illegal characters");
        }
    }
/**
 * Generate some acceptable data.
 */
    public String generateAcceptable() {
        // Easiest is to avoid mixed cases
        if (isFlagSet(CH_ALPHA)) return "A";
        // The order of preference is alpha, numeric, special, then space. If none of those four is
        // set, null comes back.
        if (isFlagSet(CH_NUMERIC)) return "1";
        if (isFlagSet(CH_SPECIAL)) return "#";
        if (isFlagSet(CH_SPACE)) return " ";
        return null;
    }

/**
 * Work out whether the characters in the value are satisfy those flags which are set.
 * @param value
 */
    private boolean unAcceptable(String value) {
        // Set Z: everything is kosher
        if (isFlagSet(CH_SET_Z)) return false;

        // Scans each character and rejects on the first one whose class is not set; an empty value
        // passes. For code "an", "A1" passes but "A-" fails at '-'.
        for (char c : value.toCharArray()) {
            switch(c) {
                case '0': case '1': case '2': case '3': case '4':
                case '5': case '6': case '7': case '8': case '9':
                    // Digits are allowed by either numeric or hex.
                    if (exclude(CH_NUMERIC | CH_HEX)) {
                        return true;
                    }
                    break;
                case 'C': case 'D':
                    // C and D also count as amount characters, in addition to alpha and hex.
                    if (exclude(CH_ALPHA | CH_AMOUNT | CH_HEX)) {
                        return true;
                    }
                    break;
                case 'A': case 'B': case 'E': case 'F':
                    if (exclude(CH_ALPHA | CH_HEX)) {
                        return true;
                    }
                    break;
                case 'G': case 'H': case 'I': case 'J': case 'K': case'L': case 'M': case 'N':
                case 'O': case 'P': case 'Q': case 'R': case 'S': case 'T': case 'U': case 'V':
                case 'W': case 'X': case 'Y': case 'Z':
                case 'a': case 'b': case 'c': case 'd': case 'e': case 'f': case 'g': case 'h':
                case 'i': case 'j': case 'k': case'l': case 'm': case 'n': case 'o': case 'p':
                case 'q': case 'r': case 's': case 't': case 'u': case 'v':
                case 'w': case 'x': case 'y': case 'z':
                    if (exclude(CH_ALPHA)) {
                        return true;
                    }
                    break;
                case '!': case '"': case '#': case '%': case '&': case '\'':
                case '(': case ')': case '*': case '+': case ',': case '-': case '.': case '/': case ':':
                case ';': case '<': case '=':  case '>':  case '?':  case '@': case '{':
                    if (exclude(CH_SPECIAL)) {
                        return true;
                    }
                    break;
                case ' ':
                    // A space passes under either the space set or the special set.
                    if (exclude(CH_SPACE | CH_SPECIAL)) {
                        return true;
                    }
                    break;
                case '\n': case '\r':
                    if (exclude(CH_CRLF)) {
                        return true;
                    }
                    break;
                default:
                    // Anything not listed, such as tabs or accented letters, is rejected.
                    return true;
            }
        }
        return false;
    }

    /**
     * Used in the generation of Schema.
     * @return
     */
    public ConstrainingFacet getPatternFacet() {
        // Give up only for z
        if (isFlagSet(CH_SET_Z)) return null;
        // Builds one character class repeated any number of times. Letters come from only the
        // first of alpha, hex and amount that is set, so code "b" gives "[A-F0-9]*" and "an" gives
        // "[a-zA-Z0-9]*".
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        if (isFlagSet(CH_ALPHA)) {
            sb.append("a-zA-Z");
        } else if (isFlagSet(CH_HEX)) {
            sb.append("A-F");
        } else if (isFlagSet(CH_AMOUNT)) {
            sb.append("CD");
        }
        // True if either numeric or hex is set, because isFlagSet tests any bit of the combined
        // mask.
        if (isFlagSet(CH_NUMERIC | CH_HEX)) {
            sb.append("0-9");
        }
        if (isFlagSet(CH_SPECIAL)) {
            // The special list ends with a space, so the special set already admits spaces here,
            // matching the check in unAcceptable.
            sb.append("/\\-?:().,'+#=!\"%&*<>;{@ ");
        }
        if (isFlagSet(CH_SPACE)) {
            sb.append(" ");
        }
        if (isFlagSet(CH_CRLF)) {
            // Escaped so that the pattern holds the regex escapes for CR and LF rather than raw
            // control characters.
            sb.append("\\r\\n");
        }
        sb.append("]*");
        return new PatternFacetImpl(sb.toString());
    }

    private boolean exclude(int flag) {
        return (_mask &flag) == 0;
    }
    private boolean isFlagSet(int flag) {
        return (_mask &flag) != 0;
    }

    /**
     * Thrown when the data representation contains an unrecognised code.
     */
    private class UnrecognizedCharsetValueException extends Exception {}
}
