/*
 * Pairs each supported COBOL USAGE keyword with LegStar's usage constant, which
 * makeLegstarDataItem reads through getUsage.
 */
package com.zenvavio.transformer.tbeans.cobol;

import com.zenvavio.transformer.tbeans.cobol.legstar.model.CobolUsage;

public enum UsageKeyword {
    BINARY(CobolUsage.Usage.BINARY, "BINARY"),
    COMP1(CobolUsage.Usage.SINGLEFLOAT, "COMP-1"),
    COMP2(CobolUsage.Usage.DOUBLEFLOAT, "COMP-2"),
    COMP5(CobolUsage.Usage.NATIVEBINARY, "COMP-5"),
    DISPLAY(CobolUsage.Usage.DISPLAY, "DISPLAY"),
    NATIONAL(CobolUsage.Usage.NATIONAL, "NATIONAL"),
    PACKEDDECIMAL(CobolUsage.Usage.PACKEDDECIMAL, "PACKED-DECIMAL");

    private CobolUsage.Usage _usage;
    private String _keyword;

    UsageKeyword(CobolUsage.Usage usage, String keyword) {
        _usage = usage;
        _keyword = keyword;
    }

    public CobolUsage.Usage getUsage() {
        return _usage;
    }

    /**
     * Returns the COBOL spelling rather than the constant name; for example, COMP5 prints
     * "COMP-5", so anything keyed on this text differs from name().
     */
    @Override
    public String toString() {
        return _keyword;
    }
}
