/*
 * Element names and fixed strings for the common prolog, used by PrologParser, PrologSerializer
 * and the library serializer.
 */
package com.ellaria.translator.configfiles.prolog.xml;

public final class PrologXMLConstants {

    private PrologXMLConstants() {
        throw new UnsupportedOperationException( "This is a utility class and cannot be instantiated" );
    }

    public static final String PROLOG_FILENAME = "Prolog";
    /**
     * Holds the standard Java system property key for the current user's name.
     */
    public static final String USER_NAME = "user.name";
    public static final String UNKNOWN = "unknown";

    /**
     * Has the same text as PROLOG_FILENAME, but this one is used as the root element name.
     */
    public static final String PROLOG_ELMNT_NME = "Prolog";
    public static final String LAST_MOD = "LastModification";
    public static final String TRANSLATOR = "Translator";
    public static final String SRC_CTL_ID = "VersionControlID";
    public static final String TRANSLATOR_PROGRAM = "TranslatorProgram";
    public static final String TRANSLATOR_VERSION_NO = "TranslatorVersionNumber";
    public static final String TRANSLATOR_BUILD_NO = "TranslatorBuildNumber";
    public static final String TRANSFORMER_PROGRAM = "Program";
    public static final String TRANSFORMER_VERSION_NO = "VersionNumber";
    public static final String TRANSFORMER_BUILD_NO = "BuildNumber";
    public static final String USER = "User";
    public static final String HOST = "Host";
    public static final String TIMESTAMP = "Timestamp";
    public static final String CHECKSUM = "Checksum";

    /**
     * Literal closing tag of the Prolog root element.
     */
    public static final String END_OF_PROLOG = "</Prolog>";


    /**
     * isSpecified treats a translator program equal to this value as unspecified.
     */
    public static final String UNSPECIFIED_PROGRAM_VALUE = "Undefined";

    // between <LastModification> and </LastModification>
    public static final String LAST_MODIFICATION_REGEX = "<LastModification>[\\s\\S]*?</LastModification>";
}
