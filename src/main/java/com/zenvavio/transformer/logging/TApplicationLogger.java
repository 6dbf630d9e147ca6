/*
 * Application logger whose enrichMessage helper tags a message with its level.
 */
package com.zenvavio.transformer.logging;

import com.zenvavio.logging.LoggingLevel;
import com.zenvavio.logging.SLF4JApplicationLogger;

public class TApplicationLogger extends SLF4JApplicationLogger {

    /**
     * INFO, WARNING and ERROR get a prefix padded to eight characters, e.g. "[WARN]  disk low", so
     * messages line up; any other level returns the message unchanged. The level must not be null,
     * since switching on null throws.
     */
    public static String enrichMessage(LoggingLevel level, String message) {
        switch (level) {
            case INFO: {
                StringBuilder sb = new StringBuilder("[INFO]  ");
                sb.append(message);
                return sb.toString();
            }
            case WARNING: {
                StringBuilder sb = new StringBuilder("[WARN]  ");
                sb.append(message);
                return sb.toString();
            }
            case ERROR: {
                StringBuilder sb = new StringBuilder("[ERROR] ");
                sb.append(message);
                return sb.toString();
            }
        }
        return message;
    }

}
