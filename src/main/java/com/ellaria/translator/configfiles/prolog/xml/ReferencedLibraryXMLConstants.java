/*
 * Holds the element names for a referenced library's fields and a location-type value, in a class
 * that cannot be instantiated, even by reflection.
 */
package com.ellaria.translator.configfiles.prolog.xml;

public final class ReferencedLibraryXMLConstants {
    public static final String NAME = "Name";
    public static final String LOCATION_TYPE = "LocationType";
    public static final String LOCATION = "Location";
    public static final String LOCATION_TYPE_CLASSPATH = "Classpath";

    private ReferencedLibraryXMLConstants() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
