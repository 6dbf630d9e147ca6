/*
 * Enumerates the outcomes of checking field content against a SWIFT format; each constant carries
 * an error code and a default message. FieldParser compares results against OK and wraps any other
 * status in a SwiftParseException attached to the node.
 */
package com.zenvavio.transformer.tbeans.swift;

/**
  * Used to indicate format check results from field definition, by the parsers.
  */
public enum FormatMatchStatus {

    /**
     * The only success value; its code and message are both empty.
     */
    OK("", ""),
    UNEXPECTED_TAG("T13", "Unexpected Tag"),
    NEGATIVE_ZERO("T14", "Negative indicator with zero value"),
    BLANK_LINES("T17", "Field, line, subfield, or component consists of blanks, ('CrLf') or missing mandatory line, subfield or component"),
    EXCESSIVE_SUBFIELD("T30", "Subfield too long"),
    MISSING_SEPARATOR("T31", "Missing separator"),
    CHARACTER_UNEXPECTED("T32", "First character of subfield unexpected"),
    /**
     * Error codes are not unique: CHARSET_ERROR and SUBFIELD_TOO_LONG share one code, so map by
     * constant, not by code.
     */
    CHARSET_ERROR("T33", "Charset error"),
    SUBFIELD_TOO_LONG("T33", "Subfield too long"),
    SUBFIELD_TOO_SHORT("T32", "Subfield too short"),
    ILLOGICAL_TIME("T38", "Illogical Time"),
    BAD_AMOUNT("T40", "Missing amount/number or incorrect amount/number first character"),
    BAD_DECIMAL("T43", "Missing separator in decimal"),
    BAD_DATE("T50", "Date Error"),
    YEAR_RANGE_ERROR("T50", "Error in Year Range"),
    YEAR_RANGE_ERROR_2020("T50", "Year not in range 01 - 60"),
    /**
     * FieldParser records this when a qualifier is sought or excluded but none is found.
     */
    BAD_QUALIFIER("T89", "Bad qualifier"),
    /**
     * This and SLASH_DELIMIT carry an empty code.
     */
    EMBEDDED_SPACES("", "Embedded spaces in data"),
    SLASH_DELIMIT("", "Illegal '/' delimiting data"),
    UNDEFINED_ERROR("T??", "Unknown Error");

    private String _errCode, _defaultMsg;

    FormatMatchStatus(String code, String msg) {
        _errCode = code;
        _defaultMsg = msg;
    }

    public String getErrorCode() {
        return _errCode;
    }

    public String getDefaultMessage() {
        return _defaultMsg;
    }

}
