package com.zenvavio.transformer.tbeans.cobol.legstar.model;

/**
 * A COBOL data item as written in a data description entry: its name, PICTURE, USAGE, SIGN and
 * JUSTIFIED clauses. Nothing is checked here; XsdDataItem works out what the clauses mean.
 */
public class CobolDataItem {

    /** COBOL name of the item. */
    private String _cobolName;

    /** PICTURE character string, without the PIC keyword; null when there is none. */
    private String _picture;

    /** USAGE clause; null when none is given. */
    private CobolUsage.Usage _usage;

    /** True when a SIGN clause is given. */
    private boolean _sign;

    /** SIGN IS LEADING (otherwise trailing). */
    private boolean _signLeading;

    /** SIGN ... SEPARATE CHARACTER. */
    private boolean _signSeparate;

    /** JUSTIFIED RIGHT. */
    private boolean _justifiedRight;

    /**
     * Every clause starts unset: no PICTURE, no USAGE, no SIGN and not justified. XsdDataItem
     * takes a missing USAGE from the enclosing group.
     */
    public CobolDataItem(final String cobolName) {
        _cobolName = cobolName;
    }

    public String getCobolName() {
        return _cobolName;
    }

    public String getPicture() {
        return _picture;
    }

    public void setPicture(final String picture) {
        _picture = picture;
    }

    public CobolUsage.Usage getUsage() {
        return _usage;
    }

    public void setUsage(final CobolUsage.Usage usage) {
        _usage = usage;
    }

    public boolean isSign() {
        return _sign;
    }

    /**
     * XsdDataItem reads the leading and separate flags only when this is true and the PICTURE has
     * an S.
     */
    public void setSign(final boolean sign) {
        _sign = sign;
    }

    public boolean isSignLeading() {
        return _signLeading;
    }

    /**
     * False means SIGN IS TRAILING when a SIGN clause is given.
     */
    public void setSignLeading(final boolean signLeading) {
        _signLeading = signLeading;
    }

    public boolean isSignSeparate() {
        return _signSeparate;
    }

    public void setSignSeparate(final boolean signSeparate) {
        _signSeparate = signSeparate;
    }

    public boolean isJustifiedRight() {
        return _justifiedRight;
    }

    public void setJustifiedRight(final boolean justifiedRight) {
        _justifiedRight = justifiedRight;
    }
}
