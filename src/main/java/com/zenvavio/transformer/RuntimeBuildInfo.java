package com.zenvavio.transformer;

import com.zenvavio.build.AbstractBuildInfo;
import com.zenvavio.build.VersionNumber;
import com.zenvavio.transformer.configfiles.ConfigFile;

/**
 * Runtime buildInfo.
 * 
 * IS ONLY USED AT RUNTIME
 */
public class RuntimeBuildInfo extends AbstractBuildInfo {
    public static final String BUILD_PROPERTIES_FILE = "com/zenvavio/transformer/runtime.properties";
    /**
     * The version is fixed in code, not read from BUILD_PROPERTIES_FILE, so
     * getTransformerVersionNumber is independent of the properties content.
     */
    private static final VersionNumber TRANSFORMER_VERSION_NUMBER;
    private static RuntimeBuildInfo _instance;

    static {
        try {
            TRANSFORMER_VERSION_NUMBER = new VersionNumber("3.6.4");
        } catch (VersionNumber.ParseException e) {
            // A parse failure here makes class initialisation fail, so every later use of the
            // class throws NoClassDefFoundError. Only the message is kept, not the cause.
            throw new IllegalStateException(e.getMessage());
        }
    }

    private RuntimeBuildInfo() {
        super(BUILD_PROPERTIES_FILE);
    }

    public static synchronized RuntimeBuildInfo getInstance() {
        if (_instance == null) {
            _instance = new RuntimeBuildInfo();
        }
        return _instance;
    }

    /**
     * Returns true if the given prolog version is not equal to Transformer's
     * assumed prolog version (@see
     * ConfigFile#getTransformerAssumedPrologVersion()), and the current
     * Transformer version is not equal to the given prolog version, and the
     * major number of the given prolog version is neither 3 nor 4.
     * 
     * @param current_prolog_version_number
     *            the prolog version to check, may be null.
     * @return true if an upgrade is required.
     */
    @Deprecated
    public static boolean upgradeRequired(VersionNumber current_prolog_version_number) {
        boolean result = false;
        // A null version, or one equal to the assumed prolog version, never needs an upgrade.
        if (current_prolog_version_number != null
                && (!current_prolog_version_number.equals(ConfigFile.getTransformerAssumedPrologVersion()))) {
            RuntimeBuildInfo info = RuntimeBuildInfo.getInstance();
            VersionNumber currentVersionNumber = info.getTransformerVersionNumber();
            boolean notNecessary = currentVersionNumber.equals(current_prolog_version_number);
            if (!notNecessary) {
                // Any version with major number 3 or 4 is accepted even when it differs from the
                // running version. For example, 4.1.0 returns false, while 2.0.0 or 5.0.0 returns
                // true.
                switch (current_prolog_version_number.getMajorNumber()) {
                case 3:
                case 4:
                    break;
                default:
                    // A bit of a sanity check
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Get the Transformer version number.
     * 
     * @return the Transformer version number.
     */
    public VersionNumber getTransformerVersionNumber() {
        return TRANSFORMER_VERSION_NUMBER;
    }
}
