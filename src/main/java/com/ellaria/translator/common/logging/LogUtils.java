package com.ellaria.translator.common.logging;

public class LogUtils {

    /**
     * Length of the logger name used when logging.
     */
    public static final int LOGGER_NAME_LENGTH = 30;

    private LogUtils() {
    }
}
