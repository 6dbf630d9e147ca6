package com.ellaria.translator.configfiles.prolog.util;

/**
 * Enumeration type specifying the different serialization options we can use with an XML Serializer.
 *
 */
public enum XMLSerializerFormatType {
    /**
     * First flag is whether output is indented, second is whether it is written as a fragment
     * rather than a full document.
     */
    FORMATTED          ( true, false ),
    FORMATTED_FRAGMENT ( true, true ),
    UNFORMATTED        ( false, false ),
    UNFORMATTED_FRAGMENT ( false, true );

    final boolean isFormatted;
    final boolean isFragment;

    private XMLSerializerFormatType( boolean isFormatted, boolean isFragment ) {
        this.isFormatted = isFormatted;
        this.isFragment = isFragment;
    }

    /**
     * Serializers check this before setting indentation on the root element.
     */
    public boolean isFormatted() {
        return isFormatted;
    }

    public boolean isFragment() {
        return isFragment;
    }
}
