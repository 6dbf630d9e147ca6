package com.zenvavio.transformer.tbeans.cobol.legstar.model;

/**
 * The USAGE clause of a COBOL data item.
 */
public final class CobolUsage {

    /**
     * This class only holds the Usage enum and is never built.
     */
    private CobolUsage() {
    }

    /**
     * Each usage with the keyword COBOL writes for it.
     */
    public enum Usage {
        /**
         * Also stands for COMP and COMP-4, which map to the same CobolType.
         */
        BINARY("BINARY"),
        SINGLEFLOAT("COMP-1"),
        DOUBLEFLOAT("COMP-2"),
        /**
         * Also written COMP-3.
         */
        PACKEDDECIMAL("PACKED-DECIMAL"),
        NATIVEBINARY("COMP-5"),
        DISPLAY("DISPLAY"),
        DISPLAY1("DISPLAY-1"),
        INDEX("INDEX"),
        NATIONAL("NATIONAL"),
        POINTER("POINTER"),
        PROCEDUREPOINTER("PROCEDURE-POINTER"),
        FUNCTIONPOINTER("FUNCTION-POINTER");

        private final String _cobolKeyword;

        Usage(final String cobolKeyword) {
            _cobolKeyword = cobolKeyword;
        }

        /**
         * @return the usage as COBOL writes it, e.g. "COMP-1" for SINGLEFLOAT
         */
        public String getCobolKeyword() {
            return _cobolKeyword;
        }
    }
}
