/*
 * Element names shared by LibraryPrologParser and LibraryPrologSerializer, so reading and writing
 * use the same tags.
 */
package com.ellaria.translator.configfiles.prolog.xml;

public final class LibraryPrologXMLConstants {

    private LibraryPrologXMLConstants() {
        // Throwing here blocks instantiation even by reflection.
        throw new UnsupportedOperationException( "This is a utility class and cannot be instantiated" );
    }

    /* Element-name constants ----------------------------------------- */

    public static final String LIBRARY_PROLOG = "LibraryProlog";
    public static final String LIBRARY_VERSION = "LibraryVersion";
    public static final String LIBRARY_NAME = "LibraryName";
    public static final String LIBRARY_PREFIX = "Prefix";
    public static final String PROJECT_KEY = "ProjectKey";
    public static final String PROJECT_STATUS = "ProjectStatus";
    public static final String LIBRARY_BUILD = "LibraryBuild";
    public static final String LIBRARY_ROLE = "LibraryRole";
    public static final String ENCODING = "Encoding";
    public static final String MIN_TRANSFORMER_VERSION = "MinTransformerVersion";
    public static final String DESCRIPTION = "Description";
    public static final String DEPENDENCIES = "Dependencies";
    public static final String DEPENDENCY = "Dependency";
    public static final String INCLUDES = "Includes";
    public static final String INCLUDE = "Include";
    public static final String SELECTED_CONTENT = "SelectedContent";
    /**
     * These wrapper elements are written only by the serializer; the parser registers setters for
     * the DataSourceName and URL elements inside them.
     */
    public static final String REQUIRED_DATA_SOURCES = "RequiredDataSources";
    public static final String DATA_SOURCE_NAME = "DataSourceName";
    public static final String REQUIRED_URLS = "RequiredURLs";
    public static final String URL = "URL";
    public static final String DYNAMIC_URLS = "DynamicURLs";
    /**
     * The serializer writes this wrapper, while the parser registers its block handler on each
     * PluggableConstant.
     */
    public static final String PLUGGABLES = "PluggableConstants";
    public static final String PLUGGABLE = "PluggableConstant";
    /**
     * "Name" and "Description" also appear elsewhere; the meaning depends on which nested parser
     * is reading the enclosing block.
     */
    public static final String PLUGGABLE_NAME = "Name";
    public static final String PLUGGABLE_LOCATION = "Location";
    public static final String PLUGGABLE_DESC = "Description";

    public static final String METADATA_QNAME = "Metadata";
    public static final String METADATA_PROPERTY_QNAME = "Property";
    public static final String METADATA_PROPERTY_NAME_QNAME = "Name";
    public static final String METADATA_PROPERTY_VALUE_QNAME = "Value";
}
