/*
 * Severity levels ordered from VERBOSE to ERROR; isLowerThen compares declaration order strictly.
 */
package com.ralderel.sdk.core.debug;

public enum LogLevel {
  VERBOSE,
  DEBUG,
  INFO,
  WARN,
  ERROR;

  public boolean isLowerThen(final LogLevel other) {
    return this.ordinal() < other.ordinal();
  }
}
