package com.zenvavio.transformer.tbeans.cobol.legstar.model;

/**
 * Represents a symbol in a Picture clause. This can be a single character or
 * multiple occurrence of the same character.
 *
 */
public class PictureSymbol {

    /**
     * Picture symbol.
     */
    private char _symbol;

    /**
     * Number of occurrences.
     */
    private int _number;

    /**
     * The count is stored as given; nothing here checks that it is positive.
     */
    public PictureSymbol(final char symbol, final int number) {
        _symbol = symbol;
        _number = number;
    }

    public char getSymbol() {
        return _symbol;
    }

    public int getNumber() {
        return _number;
    }


    /**
     * Lower-case "s" in the name; callers must use it as spelled.
     */
    public void setsymbol(final char symbol) {
        _symbol = symbol;
    }

    public void setNumber(final int number) {
        _number = number;
    }


    @Override
    public String toString() {
        // Example: symbol 9 occurring 5 times prints {symbol:9,occurs:5}.
        return "{symbol:" + getSymbol() + ",occurs:" + getNumber() + "}";
    }

}
