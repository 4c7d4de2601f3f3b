/*
 * Logs through java.util.logging: log uses FINE, hidden at the default INFO level, and logW uses
 * WARNING with a throwable.
 */
package com.crashlytics.tools.utils;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ApkUtils {

  private static final Logger LOGGER = Logger.getLogger(ApkUtils.class.getName());

  public static void log(String message) {
    LOGGER.fine(message);
  }

  public static void logW(String message, Throwable t) {
    LOGGER.log(Level.WARNING, message, t);
  }
}
