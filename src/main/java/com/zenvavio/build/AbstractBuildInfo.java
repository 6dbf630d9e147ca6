package com.zenvavio.build;

import com.zenvavio.util.CalendarUtils;

import java.io.IOException;
import java.io.InputStream;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAccessor;
import java.util.Properties;

/**
 * Base for build metadata read once from a classpath properties resource, with version, build
 * number and date/time parsed lazily on first use and then cached.
 */
public abstract class AbstractBuildInfo {
    /**
     * A build number that still starts with this unexpanded CI placeholder has the prefix
     * stripped, so "%maven.project.version%.42" becomes "42".
     */
    protected static final String TEAMCITY_BUILD_NUMBER_PREFIX = "%maven.project.version%.";
    private static final String COPYRIGHT_MESSAGE = "copyright";
    private static final String WEBSITE_URL = "company.website";
    private static final String TIMESTAMP = "build.timestamp";
    private static final String BUILD_NUMBER = "build.number";
    private static final String HOST = "build.host";
    private static final String PLATFORM = "build.platform";
    private static final String DEVELOPER = "build.developer";
    private static final String VERSION = "build.version";
    // Used when the build properties contain no version
    private static final String DEFAULT_VERSION_STRING = "0.0.0-INVALID";

    /**
     * Matches the raw build.timestamp property, for example "05032021143000" for 5 March 2021 at
     * 14:30:00.
     */
    private static final DateTimeFormatter FORMATTER_DATE_DMY_TIME = DateTimeFormatter.ofPattern("ddMMyyyyHHmmss");

    protected Properties buildProps = new Properties();
    protected String buildNumber;
    private String date;
    private String time;

    private VersionNumber versionNumber;

    /**
     * Fails fast with IllegalStateException when the resource is missing or unreadable, so a
     * constructed instance always has its properties loaded.
     */
    protected AbstractBuildInfo(final String file) {
        super();

        try {
            // getResourceAsStream returns null rather than throwing when the resource is absent,
            // hence the explicit null check.
            try (InputStream is = getClass().getClassLoader().getResourceAsStream(file)) {
                if (is == null) {
                    throw new IllegalStateException("Build details '" + file + "' not found in classpath.");
                }
                buildProps.load(is);
            }
        } catch (IOException e) {
            throw new IllegalStateException("Error loading Build details", e);
        }
    }

    public static String getJavaHome() {
        return System.getProperty("java.home");
    }

    public static String getJavaVirtualMachineName() {
        return System.getProperty("java.vm.name");
    }

    public static String getJavaVersion() {
        return System.getProperty("java.version");
    }

    /**
     * @return The Java version to an integer. e.g. for 1.8 would return 8, and for 9 would return 9
     */
    public static int getJavaMajorVersion() {
        int version;
        // Handles both old "1.x" and newer version schemes: "1.8.0_292" gives 8, and "11.0.2"
        // gives 11.
        String[] javaVersionElements = getJavaVersion().split("\\.");
        // A bare "1" with no further element would make the index 1 lookup throw
        // ArrayIndexOutOfBoundsException.
        if ("1".equals(javaVersionElements[0])) {
            version = Integer.parseInt(javaVersionElements[1]);
        } else {
            version = Integer.parseInt(javaVersionElements[0]);
        }
        return version;
    }

    public static String getJavaVendor() {
        return System.getProperty("java.vendor");
    }

    public static String getJavaClassPath() {
        return System.getProperty("java.class.path");
    }

    public static String getJavaLibraryPath() {
        return System.getProperty("java.library.path");
    }

    public static String getOperatingSystem() {
        return System.getProperty("os.name");
    }

    public static String getOperatingSystemVersion() {
        return System.getProperty("os.version");
    }

    public static String getOperatingSystemArchitecture() {
        return System.getProperty("os.arch");
    }


    /**
     * @return The version suffix of the version number (after the dash)
     */
    public String getVersionSuffix() {
        loadVersionNumbers();

        return versionNumber.getVersionSuffix();
    }

    /**
     * @return The major component of the version number.
     */
    public int getMajorVersion() {
        loadVersionNumbers();

        return versionNumber.getMajorNumber();
    }

    /**
     * @return The minor component of the version number.
     */
    public int getMinorVersion() {
        loadVersionNumbers();

        return versionNumber.getMinorNumber();
    }

    /**
     * @return The release number (patch of full X.X.patch release).
     */
    public String getReleaseNumber() {
        loadVersionNumbers();

        return versionNumber.getPatchNumber();
    }

    /**
     * @return The number of the build as it was performed by the continuous integration system (i.e TeamCity).
     */
    public String getBuildNumber() {
        // Cached after the first call. A missing build.number property makes startsWith throw
        // NullPointerException.
        if (buildNumber == null) {
            buildNumber = buildProps.getProperty(BUILD_NUMBER);
            if (buildNumber.startsWith(TEAMCITY_BUILD_NUMBER_PREFIX)) {
                buildNumber = buildNumber.substring(TEAMCITY_BUILD_NUMBER_PREFIX.length());
            }
        }
        return buildNumber;
    }

    /**
     * @return The version number of the build.
     */
    public VersionNumber getVersionNumber() {
        loadVersionNumbers();
        return versionNumber;
    }

    /**
     * @return The full version of the build. i.e. X.X.patch-SUFFIX.
     */
    public String getVersion() {
        loadVersionNumbers();
        return versionNumber.toString();
    }

    /**
     * @return Just the major and minor part of the version
     */
    public String getShortVersion() {
        loadVersionNumbers();
        return versionNumber.getShortVersion();
    }

    /**
     * @return The build timestamp, in ddMMyyyyHHmmss format.
     */
    public String getTimestamp() {
        return buildProps.getProperty(TIMESTAMP);
    }

    /**
     * @return The date when the build was complete. This output date is formatted in the
     * {@link CalendarUtils#FORMATTER_DATE_DMY_WITH_HYPHEN format}.
     */
    public String getDate() {
        // date and time are filled together by parseDateTime, so either getter caches both.
        if (date == null) {
            parseDateTime();
        }
        return date;
    }

    /**
     * @return The time of day when the build was complete. This output time is formatted in the
     * {@link CalendarUtils#FORMATTER_TIME_WITH_SEPARATOR format}.
     */
    public String getTime() {
        if (time == null) {
            parseDateTime();
        }
        return time;
    }

    /**
     * @return The name of the host that built the build.
     */
    public String getHostName() {
        return buildProps.getProperty(HOST);
    }

    /**
     * @return The name of the developer who made the release.
     */
    public String getDeveloper() {
        return buildProps.getProperty(DEVELOPER);
    }

    /**
     * @return The name of the platform that the code was built on.
     */
    public String getPlatform() {
        return buildProps.getProperty(PLATFORM);
    }

    /**
     * @return The copyright dates and message for the product
     */
    public String getCopyrightMessage() {
        return buildProps.getProperty(COPYRIGHT_MESSAGE);
    }

    /**
     * @return The company URL.
     */
    public String getCompanyWebsite() {
        return buildProps.getProperty(WEBSITE_URL);
    }

    /**
     * Parses once and caches. A missing version falls back to DEFAULT_VERSION_STRING, which parses
     * to major 0, minor 0, patch "0", suffix "INVALID".
     */
    private void loadVersionNumbers() {
        if (versionNumber == null) {
            String versionString = buildProps.getProperty(VERSION);
            if (versionString == null) {
                versionString = DEFAULT_VERSION_STRING;
            }

            try {
                versionNumber = new VersionNumber(versionString);
            } catch (VersionNumber.ParseException e) {
                // Only the message is kept, so callers see an unchecked exception without the
                // parse cause chained.
                throw new IllegalStateException(e.getMessage());
            }
        }
    }

    /**
     * A null timestamp sets both fields to the same placeholder text. A present but malformed
     * timestamp throws DateTimeParseException from parse.
     */
    private void parseDateTime() {
        final String timestamp = getTimestamp();

        if (null == timestamp) {
            date = "Invalid timestamp";
            time = date;
        } else {
            final TemporalAccessor temp = FORMATTER_DATE_DMY_TIME.parse(timestamp);
            date = CalendarUtils.FORMATTER_DATE_DMY_WITH_HYPHEN.format(temp);
            time = CalendarUtils.FORMATTER_TIME_WITH_SEPARATOR.format(temp);
        }
    }
}
