package com.zenvavio.transformer.tbeans.cobol.legstar.model;

/**
 * The kind of a COBOL data item, as worked out from its PICTURE and USAGE.
 */
public enum CobolType {
    /** An item made of other items; it has no PICTURE of its own. */
    GROUP_ITEM,
    /** PICTURE of A symbols only. */
    ALPHABETIC_ITEM,
    /** PICTURE of N symbols, USAGE NATIONAL: 2 bytes per character. */
    NATIONAL_ITEM,
    /** PICTURE of G symbols (or N when N means DBCS), USAGE DISPLAY-1: 2 bytes per character. */
    DBCS_ITEM,
    /** PICTURE of A, X or 9 with at least one A or X and at least one B, 0 or /. */
    ALPHANUMERIC_EDITED_ITEM,
    /** PICTURE of X, or of A, X and 9 mixed. */
    ALPHANUMERIC_ITEM,
    /** Raw bytes. */
    OCTET_STREAM_ITEM,
    /** USAGE COMP-1. */
    SINGLE_FLOAT_ITEM,
    /** USAGE COMP-2. */
    DOUBLE_FLOAT_ITEM,
    /** Numeric PICTURE, USAGE PACKED-DECIMAL (COMP-3). */
    PACKED_DECIMAL_ITEM,
    /** Numeric PICTURE, USAGE DISPLAY. */
    ZONED_DECIMAL_ITEM,
    /** PICTURE with numeric editing symbols (Z, *, +, -, CR, DB, currency, comma, point...). */
    NUMERIC_EDITED_ITEM,
    /** USAGE INDEX. */
    INDEX_ITEM,
    /** USAGE POINTER. */
    POINTER_ITEM,
    /** USAGE PROCEDURE-POINTER. */
    PROC_POINTER_ITEM,
    /** USAGE FUNCTION-POINTER. */
    FUNC_POINTER_ITEM,
    /** Display floating point PICTURE such as +9.9(5)E+99. */
    EXTERNAL_FLOATING_ITEM,
    /** Numeric PICTURE, USAGE BINARY (COMP, COMP-4). */
    BINARY_ITEM,
    /** Numeric PICTURE, USAGE COMP-5. */
    NATIVE_BINARY_ITEM
}
