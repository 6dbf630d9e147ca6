/*
 * Holds logger name constants, each made by appending a dot-separated suffix to one shared prefix;
 * the private constructor blocks instantiation.
 */
package com.zenvavio.util;

public class ApplicationLoggers {

  public static final String LOGGER_PREFIX = "com.ellaria";

  public static final String SYS_DIAG_LOGGER = LOGGER_PREFIX + ".SYS_DIAG";

  public static final String IMP_DIAG_LOGGER = LOGGER_PREFIX + ".IMP_DIAG";

  public static final String APP_EXCEPTION_LOGGER = LOGGER_PREFIX + ".APP.EXCEPTION";

  public static final String APP_LOGGER = LOGGER_PREFIX + ".APP.LOG";

  private ApplicationLoggers() {
  }

}
