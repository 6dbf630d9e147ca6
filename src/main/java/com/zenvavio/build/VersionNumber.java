package com.zenvavio.build;

import java.util.StringTokenizer;

/**
 * A utility class for parsing and obtaining version numbers.
 * Version numbers should be in the format X.X.patch-VERSIONSUFFIX.
 * For example, 11.1.1080-SNAPSHOT
 */
public class VersionNumber {
    private String versionString;
    private int majorNumber;
    private int minorNumber;
    private String patchNumber;
    private String versionSuffix;

    /**
     * Do nothing constructor that leaves all fields unset.
     */
    public VersionNumber() {
    }

    /**
     * Intialise with {@code version}.
     *
     * @param version The version string. Should be in the format X.X.patch-VERSIONSUFFIX.
     *                For example, 11.1.1080-SNAPSHOT
     * @throws ParseException If the version does not parse.
     */
    public VersionNumber(final String version) throws ParseException {
        // reset must run before parsing so fields absent from the input hold -1 or "" instead of
        // Java's default 0 or null.
        reset();
        versionString = version;
        parseVersion(versionString);
    }

    /**
     * Copy constructor.
     *
     * @param other The other.
     */
    public VersionNumber(final VersionNumber other) {
        reset();

        // A null source leaves the reset values with a null versionString, so toString returns
        // null.
        if (other != null) {
            versionString = other.versionString;
            majorNumber = other.majorNumber;
            minorNumber = other.minorNumber;
            patchNumber = other.patchNumber;
            versionSuffix = other.versionSuffix;
        }
    }

    /**
     * The string that this {@code VersionNumber} instance represents.
     *
     * @return The string representing this {@code VersionNumber} instance.
     */
    @Override
    public String toString() {
        return versionString;
    }

    /**
     * @return The major component of the version number.
     */
    public int getMajorNumber() {
        return majorNumber;
    }

    /**
     * @return The minor component of the version number.
     */
    public int getMinorNumber() {
        return minorNumber;
    }

    /**
     * @return The patch component of the version number.
     */
    public String getPatchNumber() {
        return patchNumber;
    }

    /**
     * @return The suffix of the version. i.e. the SUFFIX part of X.X.patch-SUFFIX.
     */
    public String getVersionSuffix() {
        return versionSuffix;
    }

    /**
     * @return The version without the suffix attached. So if the full version was 11.1.1080-DEBUG
     * this method would return 11.1.1080
     */
    public String getVersion() {
        String version = getShortVersion();
        // Omits the patch when it is empty, so "11.1-DEBUG" gives "11.1" and "11.1.1080-DEBUG"
        // gives "11.1.1080".
        if (!patchNumber.isEmpty()) {
            version += '.' + patchNumber;
        }
        return version;
    }

    /**
     * @return Just the major and minor version numbers. i.e. for 1.2.3-SNAPSHOT will return 1.2
     */
    public String getShortVersion() {

        String version;
        // A minor of -1 means the input had only a major part, so "7" gives "7" instead of "7.-1".
        if (minorNumber == -1) {
            version = String.valueOf(majorNumber);
        }else {
            version = majorNumber + "." + minorNumber;
        }
        return version;
    }

    /**
     * Determines versions based on the major number and then minor number - patching is ignored.
     *
     * @param rhs The other version number.
     * @return Less than 0 of &lt; {@code rhs}, 0 if == {@code rhs}, greater than 0 if &gt; {@code rhs}.
     */
    public int minorCompare(final VersionNumber rhs) {
        // Plain int subtraction. Absent parts count as -1, so "2" sorts before "2.0".
        int diff = majorNumber - rhs.getMajorNumber();
        if (diff != 0) {
            return diff;
        }
        return minorNumber - rhs.getMinorNumber();

    }

    /**
     * Determines versions based on the major number, then the minor number, then the patch number.
     * The patch number is compared as a string, so X.X.1080 comes before X.X.10800 and X.X.999.
     *
     * @param rhs The other version number.
     * @return Less than 0 of &lt; {@code rhs}, 0 if == {@code rhs}, greater than 0 if &gt; {@code rhs}.
     */
    public int strictCompare(final VersionNumber rhs) {
        int diff = majorNumber - rhs.getMajorNumber();
        if (diff != 0) {
            return diff;
        }
        diff = minorNumber - rhs.getMinorNumber();
        if (diff != 0) {
            return diff;
        }
        // Lexicographic String.compareTo, so "999" sorts after "1080".
        return patchNumber.compareTo(rhs.getPatchNumber());

    }


    private void parseVersion(String version) throws ParseException {
        try {
            // Only the last dash starts the suffix, so "1.2-rc-1" gives suffix "1" and version
            // part "1.2-rc".
            final int suffixIdx = version.lastIndexOf("-");
            if (suffixIdx != -1) {
                versionSuffix = version.substring(suffixIdx + 1, version.length());
                version = version.substring(0, suffixIdx);
            } else {
                versionSuffix = "";
            }

            // StringTokenizer skips empty tokens, so "1..2" parses like "1.2". An empty version
            // part yields zero tokens and is rejected.
            final StringTokenizer st = new StringTokenizer(version, ".");
            final int tokenCount = st.countTokens();

            if (tokenCount == 0 || tokenCount > 3) {
                throw new ParseException(version);
            } else {
                // X.X.patch
                majorNumber = Integer.parseInt(st.nextToken());
                if (st.hasMoreTokens()) {
                    minorNumber = Integer.parseInt(st.nextToken());
                }
                if (st.hasMoreTokens()) {
                    patchNumber = st.nextToken();
                }
            }
        } catch (StringIndexOutOfBoundsException | NumberFormatException e) {
            reset();
            throw new ParseException(version);
        }
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj instanceof VersionNumber) {
            final VersionNumber other = (VersionNumber) obj;
            // Equality uses the original string only, so "1.2" and "1.2.0" differ even though the
            // compared numbers may match.
            return other.toString().equals(this.toString());
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    private void reset() {
        majorNumber = -1;
        minorNumber = -1;
        patchNumber = "";
        versionSuffix = "";
    }

    /**
     * Provides an exception for when a version does not match the expected X.X.patch or X.X.patch-SUFFIX pattern.
     */
    public static class ParseException extends Exception {
        ParseException(final String version) {
            super("Invalid version number: " + version);
        }
    }
}
