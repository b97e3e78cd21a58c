/*
 * Every public method funnels into one log method. It filters by level, then picks an
 * android.util.Log function from one of two per-level lookup maps: one for plain messages and one
 * that takes a throwable. Ralderel's log level and debug flag are read on every call, so changing
 * them takes effect at once. With debug output on, the extra arguments are appended to the
 * message. Otherwise only the bare message is written.
 */
package com.ralderel.sdk.core.internal.utils;

import android.text.TextUtils;
import android.util.Log;

import com.ralderel.sdk.core.Ralderel;
import com.ralderel.sdk.core.debug.LogLevel;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

/**
 * Sends messages to android.util.Log at the matching level. Levels below Ralderel.getLogLevel() are
 * dropped.
 */
public class Logger {

  private static final String TAG = "Logger";

  /**
   * Both maps are filled once in the static block and wrapped unmodifiable, so they are read-only
   * after class initialization.
   */
  private static final Map<LogLevel, LoggerFunction> LOGGERS;
  private static final Map<LogLevel, ThrowableLoggerFunction> THROWABLE_LOGGERS;

  static {
    EnumMap<LogLevel, LoggerFunction> loggers = new EnumMap<>(LogLevel.class);
    loggers.put(LogLevel.VERBOSE, (t, m) -> Log.v(t, m));
    loggers.put(LogLevel.DEBUG, (t, m) -> Log.d(t, m));
    loggers.put(LogLevel.INFO, (t, m) -> Log.i(t, m));
    loggers.put(LogLevel.WARN, (t, m) -> Log.w(t, m));
    loggers.put(LogLevel.ERROR, (t, m) -> Log.e(t, m));
    LOGGERS = Collections.unmodifiableMap(loggers);

    EnumMap<LogLevel, ThrowableLoggerFunction> throwableLoggers =
        new EnumMap<>(LogLevel.class);
    throwableLoggers.put(LogLevel.VERBOSE, (t, m, ex) -> Log.v(t, m, ex));
    throwableLoggers.put(LogLevel.DEBUG, (t, m, ex) -> Log.d(t, m, ex));
    throwableLoggers.put(LogLevel.INFO, (t, m, ex) -> Log.i(t, m, ex));
    throwableLoggers.put(LogLevel.WARN, (t, m, ex) -> Log.w(t, m, ex));
    throwableLoggers.put(LogLevel.ERROR, ((t, m, ex) -> Log.e(t, m, ex)));

    THROWABLE_LOGGERS = Collections.unmodifiableMap(throwableLoggers);
  }

  private Logger() {
    // NO OP
  }

  public static void v(String tag, String message, Object... messages) {
    log(LogLevel.VERBOSE, tag, message, messages);
  }

  /**
   * Java picks this overload when the third argument is a Throwable, so the throwable is not
   * swallowed into the plain varargs of the overload above.
   */
  public static void v(String tag, String message, Throwable ex, Object... messages) {
    log(LogLevel.VERBOSE, tag, message, ex, messages);
  }

  public static void d(String tag, String message, Object... messages) {
    log(LogLevel.DEBUG, tag, message, messages);
  }

  public static void d(String tag, String message, Throwable ex, Object... messages) {
    log(LogLevel.DEBUG, tag, message, ex, messages);
  }

  public static void i(String tag, String message, Object... messages) {
    log(LogLevel.INFO, tag, message, messages);
  }

  public static void i(String tag, String message, Throwable ex, Object... messages) {
    log(LogLevel.INFO, tag, message, ex, messages);
  }

  public static void w(String tag, String message, Object... messages) {
    log(LogLevel.WARN, tag, message, messages);
  }

  public static void w(String tag, String message, Throwable ex, Object... messages) {
    log(LogLevel.WARN, tag, message, ex, messages);
  }

  public static void e(String tag, String message, Object... messages) {
    log(LogLevel.ERROR, tag, message, messages);
  }

  /**
   * Log an error message along with an attached error.
   */
  public static void e(String tag, String message, Throwable ex, Object... args) {
    log(LogLevel.ERROR, tag, message, ex, args);
  }

  public static void log(LogLevel level, String tag, String message, Object... args) {
    // A null throwable routes the call to the plain logger further down.
    log(level, tag, message, null, args);
  }

  public static void log(
      LogLevel level, String tag, String message, Throwable throwable, Object... args) {
    // A level that reports lower than the configured level returns before any string joining is
    // done.
    if (level.isLowerThen(Ralderel.getLogLevel())) {
      return;
    }
    if (Ralderel.enableDebugOutput) {
      // Args are concatenated with no separator, e.g. "Orientation change." with " Value: " and
      // LANDSCAPE gives "Orientation change. Value: " followed by the string form of LANDSCAPE.
      String joinedArgs = message + TextUtils.join("", args);
      if (throwable != null) {
        getThrowableLogger(level).accept(tag, joinedArgs, throwable);
      } else {
        getLogger(level).accept(tag, joinedArgs);
      }
    } else {
      // Without debug output, args and any throwable are not passed on; only the message is logged
      // at the chosen level.
      getLogger(level).accept(tag, message);
    }
  }

  /**
   * Get a logger by the log level. If the level is not found, default to error
   *
   * @param source The desired log level
   * @return The function that logs with the given output level
   */
  private static LoggerFunction getLogger(LogLevel source) {
    // The lambda is the fallback used when the map has no entry for the level.
    return getLogger(source, LOGGERS, (tag, msg) -> Log.e(tag, msg));
  }

  /**
   * Get a logger by the log level. If the level is not found, default to error
   *
   * @param source The desired log level
   * @return The function that logs with the given output level
   */
  private static ThrowableLoggerFunction getThrowableLogger(LogLevel source) {
    return getLogger(source, THROWABLE_LOGGERS, (tag, m, e) -> Log.e(tag, m, e));
  }

  /**
   * One generic lookup serves both function shapes. A miss is reported under TAG before the
   * error-level fallback is returned.
   */
  private static <L> L getLogger(LogLevel source, Map<LogLevel, L> candidates, L defaultLogger) {
    L loggerFunction = candidates.get(source);
    if (loggerFunction == null) {
      Log.e(TAG, "Could not find logger function for logLevel: " + source);
      loggerFunction = defaultLogger;
    }
    return loggerFunction;
  }

  // Helper Types

  @FunctionalInterface
  private interface LoggerFunction {
    void accept(String tag, String message);
  }

  /**
   * Used when a throwable accompanies the message, matching the three-argument Log methods.
   */
  @FunctionalInterface
  private interface ThrowableLoggerFunction {
    void accept(String tag, String message, Throwable throwable);
  }
}
