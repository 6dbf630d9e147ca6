package com.zenvavio.binding;

/**
 * Decimal number traits which may be used in addition to the trait
 * which is indicated by the datatype of the field.
 */
public class DecimalFieldTrait extends NumberFieldTrait {

    /**
     * Value indicating that the number of digits is undefined
     * in this instance.
     */
    public static final int UNDEFINED = -1;

    /**
     * Each digit count is either zero or more, or UNDEFINED. The constructor turns any negative
     * argument into UNDEFINED.
     */
    private int _total_digits;
    private int _integer_digits;
    private int _decimal_digits;

    /**
     * Instantiates a new Decimal numeric trait for the field which is attached
     * to the field descriptor.
     *
     * @param total_digits    The total number of digits in value (may be UNDEFINED value if integer and decimal digit numbers known)
     * @param integer_digits  The number of integer digits at the start of this value (may be UNDEFINED value if total number of digits known)
     * @param decimal_digits  The number of decimal digits at the end of this value (may be UNDEFINED value if total number of digits known)
     * @param allowNegatives True means numbers with leading minus signs are permitted.
     *
     * @see #UNDEFINED
     */
    public DecimalFieldTrait(int total_digits, int integer_digits, int decimal_digits, boolean allowNegatives) {
        // The flag for negative values is held in the superclass, and this class keeps only the
        // digit counts.
        super(allowNegatives);
        _total_digits   = total_digits < 0 ? UNDEFINED : total_digits;
        _integer_digits = integer_digits < 0 ? UNDEFINED : integer_digits;
        _decimal_digits = decimal_digits < 0 ? UNDEFINED : decimal_digits;

        // The check runs after the normalisation, so for example (-5, 0, 0) becomes (UNDEFINED, 0,
        // 0) and is still rejected. A trait where every count is UNDEFINED passes this check.
        if (_total_digits == 0 || (_integer_digits == 0 && _decimal_digits ==0)) {
            throw new IllegalArgumentException("Zero length decimal trait");
        }
    }

    /**
     * Instantiates a new Decimal numeric trait for the field which is attached
     * to the field descriptor. This defaults to permitting negative values.
     * See the {@link #DecimalFieldTrait(int, int, int, boolean) complete form of this method}.
     *
     * @see #DecimalFieldTrait(int, int, int, boolean)
     */
    public DecimalFieldTrait(int total_digits, int integer_digits, int decimal_digits) {
        this(total_digits, integer_digits, decimal_digits, true);
    }

    /**
     * Returns the total number of digits stored in the field (or UNDEFINED
     * if that aspect is not known).
     * <p>
     * Where the total is not given explicitly, it is derived from the integer
     * and decimal digits if both of those are known.
     * </p>
     * @return Total number of digits which may be stored
     */
    public int getTotalDigits() {
        // An explicit total is returned as it stands, even if it differs from integer plus decimal
        // digits. For example (5, 4, 3) returns 5, not 7.
        if (_total_digits != UNDEFINED) {
            return _total_digits;
        }

        // The total is derived only when both parts are known, so (UNDEFINED, 4, 2) gives 6, while
        // (UNDEFINED, 4, UNDEFINED) gives UNDEFINED.
        if (_integer_digits != UNDEFINED && _decimal_digits != UNDEFINED) {
            return _integer_digits + _decimal_digits;
        }

        return UNDEFINED;
    }

    /**
     * Returns the total number of integer digits stored in the field (or UNDEFINED
     * if that aspect is not known).
     *
     * @return Total number of integer digits
     */
    public int getIntegerDigits() {
        return _integer_digits;
    }

    /**
     * Returns the number of decimal digits, as known.
     *
     * @return The number of fraction digits following the decimal separator (or UNDEFINED)
     */
    public int getDecimalDigits() {
        return _decimal_digits;
    }



}
