package com.orhanobut.logger;

/**
 * Global switch for logging: FULL prints every call, NONE prints nothing.
 */
public enum LogLevel {
  /** Prints all logs */
  FULL,

  /** No log will be printed */
  NONE
}
