/*
 * Supplies fixed Cobol-to-XML conversion settings: "$" as both currency sign and symbol, no comma
 * decimal point, and N not treated as DBCS.
 */
package com.zenvavio.transformer.tbeans.cobol.legstar.model;

/**
 * Defaults.
 */
public class DefaultCob2XsdModel implements Cob2XsdModel {
    @Override
    public String getCurrencySign() {
        return "$";
    }

    @Override
    public String getCurrencySymbol() {
        return "$";
    }

    @Override
    public boolean decimalPointIsComma() {
        return false;
    }

    @Override
    public boolean nSymbolDbcs() {
        return false;
    }

}
