package com.zenvavio.util;

import java.util.Locale;

/**
 * Enum for Operating Systems, useful when executing Operating System specific Commands.
 *
 */
public enum OperatingSystem {

    UNIDENTIFIED, 
    WINDOWS, 
    LINUX, 
    SOLARIS, 
    MAC, 
    HP_UNIX;
    
    /**
     * To return if this is a Windows Family OS.
     * 
     * @return <code>true</code> if WINDOWS
     */
    public boolean isWindowsFamily() {
        // Prefix test on the constant name; only WINDOWS matches today, so this equals
        // isWindowsNTFamily until another WINDOWS_ constant is added.
        return this.toString().startsWith("WINDOWS");
    }

    /**
     * To return if this is specifically a Windows NT family.
     * 
     * @return <code>true</code> if WINDOWS
     */
    public boolean isWindowsNTFamily() {
        return this == WINDOWS;
    }

    /**
     * To return if this is a Macintosh Family OS.
     * 
     * @return <code>true</code> if MAC
     */
    public boolean isMacintoshFamily() {
        return this.toString().startsWith("MAC");
    }

    /**
     * To return a Static Instance of <code>OperatingSystem</code> representing the Operating System on which this 
     * Process is running.
     * 
     * @return The Static instance of the <code>OperatingSystem</code> representing the OS Type
     */
    public static OperatingSystem getOperatingSystem() {
        // Locale.ENGLISH keeps lowercasing stable under locales such as Turkish, where "I" would
        // not become "i".
        String osName = System.getProperty("os.name").toLowerCase(Locale.ENGLISH);
        if (osName.startsWith("windows")) {
            return WINDOWS;
        } else if (osName.contains("os x")) {
            return MAC;
        } else if (osName.startsWith("sunos") || osName.startsWith("solaris")) {
            return SOLARIS;
        } else if ("hp-ux".equals(osName)) {
            return HP_UNIX;
        } else if ("linux".equals(osName)) {
            return LINUX;
        }
        return UNIDENTIFIED;
    }
    
}
