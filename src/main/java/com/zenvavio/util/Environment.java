package com.zenvavio.util;

/**
 * Facts about the operating environment the program runs in; holds no state and cannot be
 * instantiated.
 */
public final class Environment {

    private Environment() {
    }

    /**
     * @return true when running on an operating system of the Windows family
     */
    public static boolean isWindowsEnvironment() {
        // Delegates to OperatingSystem; this class keeps no cached answer of its own.
        return OperatingSystem.getOperatingSystem().isWindowsFamily();
    }

}
