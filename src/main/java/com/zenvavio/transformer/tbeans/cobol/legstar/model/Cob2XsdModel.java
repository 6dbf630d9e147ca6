package com.zenvavio.transformer.tbeans.cobol.legstar.model;

/**
 * Provides configurable parameters that can affect the way Cob data or types
 * get converted into Xml ones.
 */
public interface Cob2XsdModel {
    /**
     * Cobol picture character used to represent non digit characters in a numeric
     * description.
     *
     * @return the currency sign
     */
    public String getCurrencySign();

    /**
     * A location/language specific symbol, similar to the decimal-point symbol.
     *
     * @return a string symbol
     */
    public String getCurrencySymbol();

    /**
     * Indicates if the decimal-point character is comma.
     */
    public boolean decimalPointIsComma();

    /**
     * Indicates if the N symbol in the Picture string indicates a DBCS
     * character.
     *
     * @return true if the N symbol is a DBCS character
     */
    public boolean nSymbolDbcs();


}
