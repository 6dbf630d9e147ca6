package com.zenvavio.transformer.configfiles;

import com.zenvavio.build.VersionNumber;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.StringTokenizer;

import org.apache.commons.lang3.StringUtils;

/**
 * Utility methods for Project Keys and Versions
 *
 */
public class ProjectKeyAndVersionUtils {

    public static final String VERSION_ERROR_MESSAGE = "Version must consist of between one and "
            + "three numbers separated by dots; the received version was [%s]";

    /**
     * We don't want any instances of the class
     */
    private ProjectKeyAndVersionUtils() {
        // non-instantiable
        throw new UnsupportedOperationException("non-instantiable");
    }

    /**
     * @param projectKey absent or non-empty string and the string must:
     *                   <ul>
     *                   <li>begin with a letter
     *                   <li>include only letters, digits, underscore '_', dash '-' and decimal points '.'
     *                   <li>not contain adjacent decimal points '.'
     *                   </ul>
     * @return the error message, or empty if the Project Key is absent or acceptable
     */
    public static Optional<String> getProjectKeySyntaxError(final String projectKey) {
        // Tracks whether the previous character was a dot, to catch runs such as "a..b".
        boolean dotseen = false;
        if (projectKey == null) {
            return Optional.empty();
        }
        // An empty key is an error, unlike a null key, which counts as absent.
        if (projectKey.length() == 0) {
            return Optional.of("Project Key is absent");
        }
        // Must start with a letter
        if (!Character.isLetter(projectKey.charAt(0))) {
            return Optional.of("Project Key must start with a letter");
        }

        for (char c : projectKey.toCharArray()) {
            if (!isAcceptableProjectKeyChar(c)) {
                return Optional.of("Project Key contains unacceptable character '" + c + "'");
            }
            if (c == '.') {
                // Caution: see additional notes in getJavaCompliantName regarding two dots in the project key
                if (dotseen) {
                    return Optional.of("Project Key contains adjacent '.'s");
                } else {
                    dotseen = true;
                }
            } else {
                dotseen = false;
            }
        }

        return Optional.empty();
    }

    private static class Version {
        int _major = 0;

        int _minor = 0;

        int _micro = 0;

        boolean _valid;

        String _errorMessage;

        Version(String versionString) {
            try {
                StringTokenizer st = new StringTokenizer(versionString, ".");
                int tokenCount = st.countTokens();

                // StringTokenizer skips empty tokens, so "1..2" counts as two tokens and is
                // accepted as 1.2.0.
                if (tokenCount > 0 && tokenCount < 4) {
                    // we have 1 to 3 tokens -- keep decoding
                    _major = Integer.parseInt(st.nextToken());

                    if (st.hasMoreTokens()) {
                        _minor = Integer.parseInt(st.nextToken());
                    }

                    if (st.hasMoreTokens()) {
                        this._micro = Integer.parseInt(st.nextToken());
                    }

                    // parseInt accepts a leading minus, so "-1" parses and fails only here.
                    _valid = (_major >= 0) && (_minor >= 0) && (_micro >= 0);
                } else {
                    // wrong number of tokens - so no formal version
                    _valid = false;
                }
            } catch (NumberFormatException ex) {
                _valid = false;
            }

            if (!_valid) {
                // Set only when invalid, so a null message means the version is valid.
                _errorMessage = String.format(VERSION_ERROR_MESSAGE, versionString);
            }
        }
    }

    public static final String SNAPSHOT = "SNAPSHOT";  
    public static final String DASH_SNAPSHOT = "-SNAPSHOT";
    
    /**
     * @param versionString a version in the form {Major}.{Minor}.{Micro} where the Minor and Micro versions are
     *                      optional and each component is a non-negative number
     * @return the error message, or empty if the version is valid
     */
    public static Optional<String> getVersionSyntaxError(final String versionString) {
        return Optional.ofNullable(new Version(versionString)._errorMessage);
    }
    
    /**
     * @param versionString a version in the form {Major}.{Minor}.{Micro}-{Qualifier} where the Minor and Micro
     *                      versions and the Qualifier are optional and the only Qualifier accepted is SNAPSHOT
     * @return The error message. Otherwise empty.
     */    
    public static Optional<String> getVersionMavenSyntaxError(final String versionString) {
        List<String> result = new ArrayList<String>();
        
        // A blank version counts as absent and is not an error.
        if (StringUtils.isBlank(versionString)) {
            return Optional.empty();
        }

        // Only the first two parts are checked; "1.0-SNAPSHOT-x" gives three parts and passes.
        String[] versionParts = versionString.split("-");
        // Check parts of numeric version
        getVersionSyntaxError(versionParts[0]).ifPresent(result::add);
        // Joined with ". " so both the numeric and qualifier errors can be reported together.
        if (versionParts.length == 2 && !SNAPSHOT.equals(versionParts[1])) {
            result.add("Second part of version must be equal to " + SNAPSHOT);
        }
            
        return Optional.ofNullable(result.isEmpty() ? null : String.join(". ", result));
    }    
    
    /**
     * The Group ID must include only letters, digits, underscore '_', dash '-' and decimal points '.'; it must not
     * start or end with a decimal point nor contain adjacent decimal points.
     * @param groupId the group id
     * @return the error message, or empty if the Group ID is absent or acceptable
     */
    public static Optional<String> getGroupIdSyntaxError(final String groupId) {
        if (StringUtils.isBlank(groupId)) {
            return Optional.empty();
        }
        
        if (groupId.startsWith(".")) {
            return Optional.of("Group ID starts with unacceptable character '.'");
        }
        if (groupId.endsWith(".")) {
            return Optional.of("Group ID ends with unacceptable character '.'");
        }
        boolean dotseen = false;
        for (char c : groupId.toCharArray()) {
            if (!isAcceptableProjectKeyChar(c)) {
                return Optional.of("Group ID contains unacceptable character '" + c + "'");
            }
            if (c == '.') {
                // Caution: see additional notes in getJavaCompliantName regarding two dots in the project key
                if (dotseen) {
                    return Optional.of("Group ID contains adjacent '.'s");
                } else {
                    dotseen = true;
                }
            } else {
                dotseen = false;
            }
        }

        return Optional.empty();
    }    
    
    /**
     * The Maven artifact ID must include only letters, digits, underscore '_', dash '-' and no decimal point '.' is 
     * allowed.
     * @param artifactId the artefact id
     * @return the error message, or empty if the artefact ID is absent or acceptable
     */
    public static Optional<String> getArtifactIdSyntaxError(final String artifactId) {
        if (artifactId == null) {
            return Optional.empty();
        }
        
        for (char c : artifactId.toCharArray()) {
            // Same character set as the project key, minus the dot.
            if (!isAcceptableProjectKeyChar(c) || (c == '.')) {
                return Optional.of("Artefact ID contains unacceptable character '" + c + "'");
            }
        }

        return Optional.empty();
    }    
    
    /**
     * @param projectKey the project key
     * @param version    the version name
     * @param status     the release status
     * @return the prefix, which is used through many parts of the application
     */
    public static String getPrefix(final String projectKey, final String version, ProjectReleaseStatus status) {
        String s = getJavaCompliantName(projectKey);
        return combineParts(s, version, status);
    }

    /**
     * @param projectKey the project key
     * @param version    the version name
     * @param status     the release status
     * @return the file name
     */
    public static String getFileName(final String projectKey, final String version, ProjectReleaseStatus status) {
        String s = getJavaCompliantFileName(projectKey);
        return combineParts(s, version, status);
    }

    
    /**
     * Combines component parts of a library file name. The project key is converted to a Java compliant name
     * whose dots are replaced by slashes, and then combined with the version and status.
     * 
     * @param projectKey The project key.
     * @param version The version, may be null.
     * @param prs The release status.
     * @return fully qualified file name representing the project.
     */
    public static String getQualifiedFileName(final String projectKey, final String version, ProjectReleaseStatus prs) {
        String stem = getJavaCompliantName(projectKey);

        return combineParts(com.zenvavio.util.StringUtils.replace(stem, ".", "/"), version, prs);
    }

    /**
     * A project key is deemed to be Java compliant since it can be used in Java to define a package name.
     * In this method - package names are converted to lower case. In addition any dash parts of the package 
     * name are converted to underscore ('_') as a dash is not a legal character in a Java package name.
     * 
     * @param projectKey the project key
     * @return the package name
     */
    public static String getPackage(final String projectKey) {
        String s = getJavaCompliantName(projectKey).toLowerCase();

        return com.zenvavio.util.StringUtils.replace(s, "-", "_");
    }

    /**
     * @param versionString the version string
     * @return whether this is a snapshot version or not
     */
    public static boolean isSnapshotVersion(final String versionString) {
        if (versionString == null) {
            return false;
        }

        return versionString.endsWith(DASH_SNAPSHOT);
    }

    /**
     * Compute the version from a maven version string.
     * 
     * @param versionString the version string
     * @return the version parsed by {@link VersionNumber}, or the input if it cannot be parsed
     * @see com.zenvavio.build.VersionNumber
     */
    public static String computeVersionFromString(final String versionString) {
        if (versionString == null) {
            return versionString;
        }

        try {
            VersionNumber vn = new VersionNumber(versionString);
            return vn.getVersion();
        } catch (VersionNumber.ParseException e) {
            // not parsable - fall back to the input
        }

        return versionString;
    }

    /**
     * Return the OSGi compliant symbolic package for the project key.
     *
     * @param projectKey the project key
     * @return the compliant name
     */
    public static String getOsgiCompliantSymbolicPackage(String projectKey) {
        return getJavaCompliantName(projectKey);
    }

    /**
     * Compute an OSGi compliant package version
     * <ul>
     * <li>null is replaced by '0.0.0'</li>
     * <li>a valid version is written as 'X.Y.Z', missing parts being 0</li>
     * <li>an invalid version is kept as it is</li>
     * <li>in the case of a TEST status '.SNAPSHOT' is appended to the version</li>
     * </ul>
     *
     * @param versionString a maven version
     * @param status the release status as a string
     * @return a properly formatted String as 'X.Y.Z' - or 'X.Y.Z.SNAPSHOT' in the snapshot case
     */
    public static String getOsgiCompliantVersion(final String versionString, final String status) {
        StringBuilder sb = new StringBuilder();
        if (versionString != null) {
            Version version = new Version(versionString);
            if (version._valid) {
                // Missing parts come out as 0, e.g. "2.1" becomes "2.1.0".
                sb.append(version._major).append('.').append(version._minor).append('.').append(version._micro);
            } else {
                sb.append(versionString);
            }
        } else {
            sb.append("0.0.0");
        }

        // The status string is compared case-insensitively with "TEST", e.g. "2.1" with "test"
        // gives "2.1.0.SNAPSHOT".
        if (ProjectReleaseStatus.TEST.toString().equalsIgnoreCase(status)) {
            sb.append('.').append(SNAPSHOT);
        }

        return sb.toString();
    }

    /**
     * Compare strings that possibly contain version numbers (and possibly don't)
     *
     * @param version1 the first version number
     * @param version2 the second version number
     * @return 0 if they are equal, negative if version1 comes before version2,
     * positive if version1 comes after version2
     */
    public static int compareVersions(String version1, String version2) {
        if (version1 == null) {
            if (version2 == null) {
                return 0;
            } else {
                return -1;
            }
        } else {
            if (version2 == null) {
                return 1;
            }
        }

        Version v1 = new Version(version1);
        Version v2 = new Version(version2);

        if (v1._valid && v2._valid) {
            // Compared part by part; "1.10" comes after "1.9" because 10 is greater than 9.
            int majorDiff = v1._major - v2._major;
            int minorDiff = v1._minor - v2._minor;
            int microDiff = v1._micro - v2._micro;

            return (majorDiff != 0) ? majorDiff : (minorDiff != 0) ? minorDiff : microDiff;
        }

        // When either version is invalid, plain string order is used, so "10.x" comes before
        // "9.x".
        return version1.compareTo(version2);
    }

    /**
     * Converts a project key into a Java compliant name: a single dot followed by a digit is replaced by a dash,
     * a trailing dot is dropped and runs of adjacent dots are kept.
     *
     * @param projectKey the project key
     * @return the Java compliant name
     */
    public static String getJavaCompliantName(String projectKey) {
        if (projectKey == null) {
            throw new IllegalArgumentException("Missing Project Key argument");
        }
        StringBuilder sb = new StringBuilder(projectKey.length());

        boolean dotSeen = false;
        boolean adjacentDots = false;
        for (char c : projectKey.toCharArray()) {
            if (c == '.') {
                // Note: adjacent dots will be rejected when validating a project key for library creation
                if (dotSeen) {
                    adjacentDots = true;
                    sb.append('.');
                }

                dotSeen = true;
            } else {
                if (dotSeen) {
                    // A single dot before a digit is converted to a dash since a Java package name part
                    // cannot start with a digit.
                    if (adjacentDots || !Character.isDigit(c)) {
                        sb.append('.');
                    } else {
                        sb.append('-');
                    }

                    dotSeen = false;
                    adjacentDots = false;
                }

                sb.append(c);
            }
        }

        return sb.toString();
    }

    /**
     * @param projectKey the project key - may be a fully qualified resource name
     * @return unqualified file name
     */
    public static String getJavaCompliantFileName(String projectKey) {
        String s = getJavaCompliantName(projectKey);
        // Only the text after the last dot is kept, e.g. "com.x.Lib" gives "Lib".
        int idx = s.lastIndexOf('.');
        if (idx > -1) {
            s = s.substring(idx + 1);
        }

        return s;
    }

    /**
     * @param version    the version of the project
     * @param status     the project release status
     * @return the version info for a maven pom object, or null if the version is blank or the status is null
     */
    public static String getMavenCompliantVersion(String version, ProjectReleaseStatus status) {
        if (StringUtils.isBlank(version) || (status == null)) {
            return null;
        }
        
        String mavenizedVersion = version;

        if (status == ProjectReleaseStatus.TEST) {
            mavenizedVersion += DASH_SNAPSHOT;
        }

        return mavenizedVersion;
    }
    
    /**
     * Computes the Maven Group ID from the project key. The Group ID consists of all parts of the project key
     * except the last one. In every part, runs of non-word characters are replaced by '-', and parts which are
     * blank or consist of a single '-' are dropped.
     *
     * @param projectKey the project key
     * @return string with the group id or empty Optional if it's not possible to construct it
     */    
    public static Optional<String> getMavenCompliantGroupId(String projectKey) {
        if (projectKey == null) {
            return Optional.empty();
        }

        // We expect that we need the whole key except last part
        int idx = projectKey.lastIndexOf(".");
        if (idx == -1) {
            // We expect two parts at least
            return Optional.empty();
        }

        List<String> subparts = new LinkedList<>();
        
        String substring = projectKey.substring(0, idx);
        
        // Collapse runs of dots into a single dot
        substring = substring.replaceAll("\\.\\.+", "\\.");      
        for (String subpart : substring.split("\\.")) {
            // \W also covers '-', so "my-lib" becomes "my-lib" but "a$%b" becomes "a-b".
            subpart = subpart.replaceAll("\\W+", "-");

            if (  StringUtils.isNotBlank(subpart)
                   && !"-".equals(subpart)) {
                subparts.add(subpart);
            }
        }
        
        if (subparts.isEmpty()) {
            return Optional.empty();
        }
        
        String groupId = String.join(".", subparts);

        return Optional.of(groupId);
    }


    /**
     * Combines component parts of a library file name. A hyphen is used to separate the parts of the library name.
     * The method does not take the file suffix into account.
     *
     * @param keyPart is the first part of the library file name. This should be a Java compliant
     *                fully qualified name generated by the method getJavaCompliantName().
     * @param version is the version name provided by the user, may be null.
     * @param status  is the release status; TEST appends '-SNAPSHOT'.
     * @return the combined library name.
     */
    public static String combineParts(final String keyPart,
                                      final String version,
                                      ProjectReleaseStatus status) {
        StringBuilder sb = new StringBuilder(keyPart);

        // A null version adds no '-' part; TEST still adds "-SNAPSHOT", e.g. "Lib-SNAPSHOT".
        if (version != null) {
            sb.append('-').append(version);
        }

        if (status == ProjectReleaseStatus.TEST) {
            sb.append(DASH_SNAPSHOT);
        }

        return sb.toString();
    }
    
    
    /**
     * @return A prefix for error messages related to the library or the project name; it uses the name and the key of
     *         the project.
     */
    public static String getErrorPrefix(final String libName, final String projectKey) {
        return "Library " + libName + "(Project Key " + projectKey + ") ";
    }

    private static boolean isAcceptableProjectKeyChar(char c) {
        switch (c) {
        case '_':
        case '-':
        case '.':
            return true;
        default:
            return Character.isLetterOrDigit(c);
        }
    }
}
