package com.zenvavio.transformer.tbeans.cobol.legstar.model;

import com.legstar.coxb.convert.CobolConversionException;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * What a COBOL data item means once its PICTURE and USAGE are read: its CobolType, its digits, its
 * sign and the number of bytes it takes.
 * <p>
 * A PICTURE/USAGE pair that cannot be taken does not throw: getErrorMessage() tells why, the
 * CobolType is then null and the lengths are 0.
 */
public class XsdDataItem {

    /** Most digits a BINARY or COMP-5 item can hold (8 bytes). */
    private static final int MAX_BINARY_DIGITS = 18;

    /** Most digits a zoned or packed decimal item can hold. */
    private static final int MAX_DECIMAL_DIGITS = 31;

    /**
     * Decimal digits a COMP-1 item carries. A float has no PICTURE, and its point may fall anywhere,
     * so all its digits count as fraction digits too.
     */
    private static final int SINGLE_FLOAT_DIGITS = 7;

    /** Decimal digits a COMP-2 item carries, all of them fraction digits as for COMP-1. */
    private static final int DOUBLE_FLOAT_DIGITS = 16;

    /** Stand-ins in the symbol list for the two-character symbols CR and DB. */
    private static final char CR = 'C';
    /**
     * parsePicture yields 'C' or 'D' only for CR or DB, unless one of them is the currency sign.
     */
    private static final char DB = 'D';

    private final String _picture;
    private final CobolUsage.Usage _usage;
    private final boolean _justifiedRight;

    private CobolType _cobolType;
    private int _totalDigits;
    private int _fractionDigits;
    private boolean _signed;
    private boolean _signLeading;
    private boolean _signSeparate;
    private int _minStorageLength;
    private String _errorMessage;

    /**
     * @param cobolDataItem the COBOL item
     * @param cob2XsdModel  the currency sign, decimal point and N symbol in force
     * @param parent        the enclosing item, whose USAGE an item without one takes; or null
     * @throws CobolConversionException declared for callers that convert; a PICTURE or USAGE that
     *                                  cannot be taken is reported through getErrorMessage() instead
     */
    public XsdDataItem(final CobolDataItem cobolDataItem, final Cob2XsdModel cob2XsdModel, final XsdDataItem parent)
            throws CobolConversionException {
        _picture = cobolDataItem.getPicture();
        // A USAGE on a group applies to every item in it.
        _usage = cobolDataItem.getUsage() == null && parent != null ? parent.getUsage() : cobolDataItem.getUsage();
        _justifiedRight = cobolDataItem.isJustifiedRight();
        // The catch resets every result field, because workOutType can fail midway. setNumeric,
        // for one, sets the digits and sign before checkDigits throws.
        try {
            workOutType(cobolDataItem, cob2XsdModel);
        } catch (final CobolConversionException e) {
            _errorMessage = e.getMessage();
            _cobolType = null;
            _totalDigits = 0;
            _fractionDigits = 0;
            _signed = false;
            _signLeading = false;
            _signSeparate = false;
            _minStorageLength = 0;
        }
    }

    /**
     * Sets the type, digits, sign and length, or throws with the reason. The usages that take no
     * PICTURE are settled first. The PICTURE tests then run in order, each reached only when those
     * above fail.
     */
    private void workOutType(final CobolDataItem item, final Cob2XsdModel model) throws CobolConversionException {
        // These usages take no PICTURE; one left over from an earlier usage is ignored.
        if (_usage != null) {
            switch (_usage) {
                case SINGLEFLOAT:
                    setFloat(CobolType.SINGLE_FLOAT_ITEM, 4, SINGLE_FLOAT_DIGITS);
                    return;
                case DOUBLEFLOAT:
                    setFloat(CobolType.DOUBLE_FLOAT_ITEM, 8, DOUBLE_FLOAT_DIGITS);
                    return;
                case INDEX:
                    setNoPicture(CobolType.INDEX_ITEM, 4);
                    return;
                case POINTER:
                    setNoPicture(CobolType.POINTER_ITEM, 4);
                    return;
                case PROCEDUREPOINTER:
                    setNoPicture(CobolType.PROC_POINTER_ITEM, 8);
                    return;
                case FUNCTIONPOINTER:
                    setNoPicture(CobolType.FUNC_POINTER_ITEM, 4);
                    return;
                // BINARY, COMP-5, PACKED-DECIMAL, DISPLAY, DISPLAY-1 and NATIONAL need a PICTURE
                // and go on below.
                default:
                    break;
            }
        }
        if (_picture == null || _picture.trim().isEmpty()) {
            throw new CobolConversionException(_usage == null
                    ? "A PICTURE is needed"
                    : "A PICTURE is needed with USAGE " + getUsageForCobol());
        }

        // Only the first character of the currency sign is a PICTURE symbol.
        final char currencySign = model.getCurrencySign().charAt(0);
        final char decimalPoint = model.decimalPointIsComma() ? ',' : '.';
        final List<PictureSymbol> symbols = parsePicture(_picture, currencySign);

        if (has(symbols, 'E')) {
            setExternalFloating(symbols, decimalPoint);
        } else if (has(symbols, 'G') || (has(symbols, 'N') && model.nSymbolDbcs() && _usage != CobolUsage.Usage.NATIONAL)) {
            // B is the only insertion symbol allowed with DBCS. Any other symbol throws in
            // setCharacters.
            setCharacters(symbols, model.nSymbolDbcs() ? "GNB" : "GB", CobolType.DBCS_ITEM, 2, CobolUsage.Usage.DISPLAY1);
        } else if (has(symbols, 'N')) {
            // 0 and / go with N but not with G.
            setCharacters(symbols, "NB0/", CobolType.NATIONAL_ITEM, 2, CobolUsage.Usage.NATIONAL);
        } else if (only(symbols, "9SVP")) {
            setNumeric(item, symbols);
        } else if (only(symbols, "A")) {
            setCharacters(symbols, "A", CobolType.ALPHABETIC_ITEM, 1, CobolUsage.Usage.DISPLAY);
        } else if (only(symbols, "AX9")) {
            setCharacters(symbols, "AX9", CobolType.ALPHANUMERIC_ITEM, 1, CobolUsage.Usage.DISPLAY);
        } else if (only(symbols, "AX9B0/") && (has(symbols, 'A') || has(symbols, 'X'))) {
            setCharacters(symbols, "AX9B0/", CobolType.ALPHANUMERIC_EDITED_ITEM, 1, CobolUsage.Usage.DISPLAY);
        } else if (only(symbols, "9VPB0/,.+-*Z" + CR + DB + currencySign)) {
            setNumericEdited(symbols, decimalPoint, currencySign, model.getCurrencySymbol());
        } else {
            throw new CobolConversionException("PICTURE " + _picture + " mixes symbols that do not go together");
        }
    }

    /**
     * Splits a PICTURE into its symbols, each with the number of times it occurs in a row:
     * "S9(5)V99" gives S, 9 x5, V, 9 x2. CR and DB are kept as one symbol each.
     */
    private static List<PictureSymbol> parsePicture(final String picture, final char currencySign)
            throws CobolConversionException {
        // Spaces are dropped and letters upper-cased, so "s9(5) v99" reads as S9(5)V99.
        final String pic = picture.replaceAll("\\s", "").toUpperCase(Locale.ROOT);
        final List<PictureSymbol> symbols = new ArrayList<>();
        int i = 0;
        while (i < pic.length()) {
            final char c = pic.charAt(i);
            if (c == '(') {
                final int close = pic.indexOf(')', i);
                // A missing ')' gives an empty factor, which fails the check below.
                final String factor = close < 0 ? "" : pic.substring(i + 1, close);
                // The factor needs a symbol before it, 1 to 9 digits and a non-zero value. Nine
                // digits keep parseInt within int.
                if (symbols.isEmpty() || !factor.matches("\\d{1,9}") || Integer.parseInt(factor) == 0) {
                    throw new CobolConversionException("PICTURE " + picture + " has a bad repetition factor");
                }
                // The factor says how many times the symbol before it occurs, that one included.
                final PictureSymbol last = symbols.get(symbols.size() - 1);
                // 9(5) counts 1 for the 9, then 5 - 1 = 4 more. 99(3) gives 2 + 3 - 1 = 4.
                last.setNumber(last.getNumber() + Integer.parseInt(factor) - 1);
                i = close + 1;
                continue;
            }
            // When the currency sign is C or D, that letter is read as the currency sign, never as
            // the start of CR or DB.
            if (c != currencySign && (pic.startsWith("CR", i) || pic.startsWith("DB", i))) {
                symbols.add(new PictureSymbol(c, 1));
                i += 2;
                continue;
            }
            if (c != currencySign && "AXNGE9SVPB0/,.+-*Z".indexOf(c) < 0) {
                throw new CobolConversionException("PICTURE " + picture + " has an unknown symbol " + c);
            }
            // Symbols repeated in a row merge into one entry: 999 gives 9 x3. A break, as in 9V9,
            // starts a new entry.
            final PictureSymbol last = symbols.isEmpty() ? null : symbols.get(symbols.size() - 1);
            if (last != null && last.getSymbol() == c) {
                last.setNumber(last.getNumber() + 1);
            } else {
                symbols.add(new PictureSymbol(c, 1));
            }
            i++;
        }
        return symbols;
    }

    /**
     * length is the item's bytes: 4 for COMP-1, 8 for COMP-2.
     */
    private void setFloat(final CobolType type, final int length, final int digits) {
        _cobolType = type;
        _minStorageLength = length;
        _totalDigits = digits;
        _fractionDigits = digits;
        // Floating point items always carry a sign.
        _signed = true;
    }

    /**
     * Digits, fraction and sign stay 0 and false for these usages.
     */
    private void setNoPicture(final CobolType type, final int length) {
        _cobolType = type;
        _minStorageLength = length;
    }

    /**
     * Alphabetic, alphanumeric(-edited), national and DBCS items: every symbol is one character
     * position of charLength bytes.
     */
    private void setCharacters(final List<PictureSymbol> symbols, final String allowed, final CobolType type,
                               final int charLength, final CobolUsage.Usage usage) throws CobolConversionException {
        if (!only(symbols, allowed)) {
            throw new CobolConversionException("PICTURE " + _picture + " mixes symbols that do not go together");
        }
        checkUsage(usage);
        _cobolType = type;
        // X(10) gives 10 bytes and N(10) gives 20. B, 0 and / take a position like any other
        // symbol.
        _minStorageLength = charLength * positions(symbols);
    }

    /**
     * A numeric PICTURE (9, S, V, P): zoned, packed or binary by its USAGE.
     */
    private void setNumeric(final CobolDataItem item, final List<PictureSymbol> symbols) throws CobolConversionException {
        int storedDigits = 0;
        int digits = 0;
        int fraction = 0;
        boolean point = false;
        int vCount = 0;
        for (int i = 0; i < symbols.size(); i++) {
            final PictureSymbol symbol = symbols.get(i);
            final char c = symbol.getSymbol();
            // Repeats merge, so SS arrives as one entry of 2 and is refused here too.
            if (c == 'S' && (i > 0 || symbol.getNumber() > 1)) {
                throw new CobolConversionException("PICTURE " + _picture + " may have one S only, and first");
            }
            if (c == 'V') {
                vCount += symbol.getNumber();
                point = true;
            }
            if (c == '9' || c == 'P') {
                // P is a scaling position: a digit of the value that is not stored. P symbols
                // before the 9s put the point before them.
                if (c == 'P' && storedDigits == 0) {
                    // PPP99 reads as .PPP99: 5 digits, all of them fraction digits, with 2 stored.
                    // 99PPP has 5 digits and no fraction.
                    point = true;
                }
                digits += symbol.getNumber();
                if (c == '9') {
                    storedDigits += symbol.getNumber();
                }
                // After a V, every 9 or P is a fraction digit: S9(5)V99 gives 7 digits, 2 of them
                // fraction.
                if (point) {
                    fraction += symbol.getNumber();
                }
            }
        }
        // Summing catches VV, which merges into one entry of 2, as well as V9V.
        if (vCount > 1) {
            throw new CobolConversionException("PICTURE " + _picture + " may have one V only");
        }
        // Only stored digits count, so a PICTURE of S and P alone holds nothing.
        if (storedDigits == 0) {
            throw new CobolConversionException("PICTURE " + _picture + " has no digit");
        }
        _totalDigits = digits;
        _fractionDigits = fraction;
        _signed = has(symbols, 'S');
        // The SIGN clause counts for a signed item only; without it the sign is trailing and
        // held in the last digit.
        _signLeading = _signed && item.isSign() && item.isSignLeading();
        _signSeparate = _signed && item.isSign() && item.isSignSeparate();

        // No USAGE here or on the group means DISPLAY.
        final CobolUsage.Usage usage = _usage == null ? CobolUsage.Usage.DISPLAY : _usage;
        switch (usage) {
            case DISPLAY:
                checkDigits(storedDigits, MAX_DECIMAL_DIGITS);
                _cobolType = CobolType.ZONED_DECIMAL_ITEM;
                // One byte per digit, plus one for a separate sign: S9(5) SIGN SEPARATE takes 6.
                _minStorageLength = storedDigits + (_signSeparate ? 1 : 0);
                break;
            case PACKEDDECIMAL:
                checkDigits(storedDigits, MAX_DECIMAL_DIGITS);
                _cobolType = CobolType.PACKED_DECIMAL_ITEM;
                // Two digits a byte, and a half byte for the sign.
                _minStorageLength = storedDigits / 2 + 1;
                break;
            case BINARY:
            case NATIVEBINARY:
                checkDigits(storedDigits, MAX_BINARY_DIGITS);
                _cobolType = usage == CobolUsage.Usage.BINARY ? CobolType.BINARY_ITEM : CobolType.NATIVE_BINARY_ITEM;
                // 1 to 4 digits take 2 bytes, 5 to 9 take 4, and 10 to 18 take 8. P positions are
                // not counted.
                _minStorageLength = storedDigits <= 4 ? 2 : storedDigits <= 9 ? 4 : 8;
                break;
            // DISPLAY-1 and NATIONAL do not go with a numeric PICTURE.
            default:
                throw new CobolConversionException("PICTURE " + _picture + " does not go with USAGE " + getUsageForCobol());
        }
    }

    /**
     * A numeric-edited PICTURE. Digit positions are 9, Z, * and P, and the second and later
     * symbols of a floating +, - or currency string (a string of two or more of them).
     */
    private void setNumericEdited(final List<PictureSymbol> symbols, final char decimalPoint, final char currencySign,
                                  final String currencySymbol) throws CobolConversionException {
        checkUsage(CobolUsage.Usage.DISPLAY);
        int digits = 0;
        int fraction = 0;
        int length = 0;
        boolean point = false;
        final List<Character> floatingSeen = new ArrayList<>();
        for (final PictureSymbol symbol : symbols) {
            final char c = symbol.getSymbol();
            final int n = symbol.getNumber();
            int symbolDigits = 0;
            // V or the decimal point in force starts the fraction. The other of period and comma
            // is only an insertion character.
            if (c == 'V' || c == decimalPoint) {
                point = true;
            } else if (c == '9' || c == 'Z' || c == '*' || c == 'P') {
                symbolDigits = n;
            } else if ((c == '+' || c == '-' || c == currencySign) && count(symbols, c) > 1) {
                // The first symbol of a floating string holds only the sign or currency: +++9
                // gives 2 + 1 = 3 digits.
                symbolDigits = floatingSeen.contains(c) ? n : n - 1;
                floatingSeen.add(c);
            }
            digits += symbolDigits;
            if (point) {
                fraction += symbolDigits;
            }
            // CR and DB each take two characters.
            if (c == CR || c == DB) {
                length += 2 * n;
            } else if (c != 'V' && c != 'P') {
                length += n;
            }
        }
        if (digits == 0) {
            throw new CobolConversionException("PICTURE " + _picture + " has no digit");
        }
        // A three-character currency string makes $99.99 take 6 + 2 = 8 bytes.
        if (has(symbols, currencySign)) {
            // The currency string is written once, in place of one currency symbol.
            length += currencySymbol.length() - 1;
        }
        _cobolType = CobolType.NUMERIC_EDITED_ITEM;
        _totalDigits = digits;
        _fractionDigits = fraction;
        // A numeric-edited item is signed only through its editing symbols; S is not allowed here.
        _signed = has(symbols, '+') || has(symbols, '-') || has(symbols, CR) || has(symbols, DB);
        _minStorageLength = length;
    }

    /**
     * A display floating point PICTURE: a sign, a mantissa of 9s with a point or V, E, a sign and
     * a two digit exponent, e.g. +9.9(5)E+99.
     */
    private void setExternalFloating(final List<PictureSymbol> symbols, final char decimalPoint)
            throws CobolConversionException {
        checkUsage(CobolUsage.Usage.DISPLAY);
        // The layout is sign, mantissa, E, sign, 99. E therefore needs at least a sign and one
        // mantissa symbol before it, and exactly two entries after it.
        final int e = indexOf(symbols, 'E');
        final boolean wellFormed = e >= 2 && symbols.size() == e + 3
                && isSign(symbols.get(0)) && isSign(symbols.get(e + 1))
                && symbols.get(e).getNumber() == 1
                && symbols.get(e + 2).getSymbol() == '9' && symbols.get(e + 2).getNumber() == 2
                && only(symbols.subList(1, e), "9V" + decimalPoint) && has(symbols.subList(1, e), '9');
        if (!wellFormed) {
            throw new CobolConversionException("PICTURE " + _picture + " is not a floating point PICTURE such as +9.9(5)E+99");
        }
        int digits = 0;
        int fraction = 0;
        int length = 0;
        boolean point = false;
        // The mantissa lies between the leading sign and E.
        for (final PictureSymbol symbol : symbols.subList(1, e)) {
            if (symbol.getSymbol() == '9') {
                digits += symbol.getNumber();
                if (point) {
                    fraction += symbol.getNumber();
                }
            } else {
                // Only V or the decimal point reach here, as checked above.
                point = true;
            }
            // V takes no position, but a written point does.
            if (symbol.getSymbol() != 'V') {
                length += symbol.getNumber();
            }
        }
        // +9.9(5)E+99 has a mantissa of 7 characters with 6 digits, 5 of them fraction: 1 + 7 + 1
        // + 1 + 2 = 12 bytes.
        _cobolType = CobolType.EXTERNAL_FLOATING_ITEM;
        _totalDigits = digits;
        _fractionDigits = fraction;
        _signed = true;
        // Mantissa sign, mantissa, E, exponent sign and two exponent digits.
        _minStorageLength = 1 + length + 1 + 1 + 2;
    }

    private void checkUsage(final CobolUsage.Usage allowed) throws CobolConversionException {
        // No USAGE passes. Any USAGE other than the allowed one throws.
        if (_usage != null && _usage != allowed) {
            throw new CobolConversionException("PICTURE " + _picture + " does not go with USAGE " + getUsageForCobol());
        }
    }

    /**
     * Callers pass stored digits, so P positions are not limited by this check.
     */
    private void checkDigits(final int digits, final int max) throws CobolConversionException {
        if (digits > max) {
            throw new CobolConversionException("PICTURE " + _picture + " has " + digits + " digits; at most " + max
                    + " go with USAGE " + (_usage == null ? "DISPLAY" : getUsageForCobol()));
        }
    }

    /**
     * A sign here is a single + or -. ++ merges into one entry of 2 and fails.
     */
    private static boolean isSign(final PictureSymbol symbol) {
        return (symbol.getSymbol() == '+' || symbol.getSymbol() == '-') && symbol.getNumber() == 1;
    }

    private static boolean has(final List<PictureSymbol> symbols, final char c) {
        return indexOf(symbols, c) >= 0;
    }

    /**
     * Gives the first entry with the symbol, or -1.
     */
    private static int indexOf(final List<PictureSymbol> symbols, final char c) {
        for (int i = 0; i < symbols.size(); i++) {
            if (symbols.get(i).getSymbol() == c) {
                return i;
            }
        }
        return -1;
    }

    private static boolean only(final List<PictureSymbol> symbols, final String allowed) {
        for (final PictureSymbol symbol : symbols) {
            if (allowed.indexOf(symbol.getSymbol()) < 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Sums the run lengths, so 9V9(3) counts 4 nines.
     */
    private static int count(final List<PictureSymbol> symbols, final char c) {
        int n = 0;
        for (final PictureSymbol symbol : symbols) {
            if (symbol.getSymbol() == c) {
                n += symbol.getNumber();
            }
        }
        return n;
    }

    /**
     * Counts every symbol with its repeats: X(3)BX(2) gives 6.
     */
    private static int positions(final List<PictureSymbol> symbols) {
        int n = 0;
        for (final PictureSymbol symbol : symbols) {
            n += symbol.getNumber();
        }
        return n;
    }

    /**
     * Null when the PICTURE and USAGE cannot be taken.
     */
    public CobolType getCobolType() {
        return _cobolType;
    }

    /**
     * @return why the PICTURE and USAGE cannot be taken, or null when they can
     */
    public String getErrorMessage() {
        return _errorMessage;
    }

    public int getTotalDigits() {
        return _totalDigits;
    }

    public int getFractionDigits() {
        return _fractionDigits;
    }

    public boolean isSigned() {
        return _signed;
    }

    public boolean isSignLeading() {
        return _signLeading;
    }

    public boolean isSignSeparate() {
        return _signSeparate;
    }

    public boolean isJustifiedRight() {
        return _justifiedRight;
    }

    /**
     * @return the bytes the item takes
     */
    public int getMinStorageLength() {
        return _minStorageLength;
    }

    /**
     * @return the USAGE given to the item or to its group, or null when none is given
     */
    public CobolUsage.Usage getUsage() {
        return _usage;
    }

    /**
     * @return the USAGE as COBOL writes it, e.g. "PACKED-DECIMAL", or null when none is given
     */
    public String getUsageForCobol() {
        return _usage == null ? null : _usage.getCobolKeyword();
    }

    /**
     * @return the PICTURE as given, or null
     */
    public String getPicture() {
        return _picture;
    }
}
