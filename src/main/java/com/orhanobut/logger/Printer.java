package com.orhanobut.logger;

/**
 * Logging front end. Each level method takes a message plus optional format args, and json and xml
 * pretty-print their input.
 */
public interface Printer {

  /**
   * It is used for json pretty print
   *
   * @param json json string
   */
  void json(String json);

  /**
   * It is used for xml pretty print
   *
   * @param xml xml string
   */
  void xml(String xml);

  /**
   * It is used to provide a default method tag to the conventional logging. It can be called
   * before every logging method call.
   *
   * @param tag tag
   * @return the current instance of Logger
   */
  Printer t(String tag, int methodCount);

  /**
   * It provides the settings which enables the Logger to behave as it is wanted
   *
   * @param tag Tag for each log
   * @return the current instance of Logger
   */
  Settings init(String tag);

  /**
   * Prints every log message
   *
   * @param message message to log
   * @param args optional format args
   */
  void d(String message, Object... args);

  /**
   * Prints every log message
   *
   * @param message message to log
   * @param args optional format args
   */
  void e(String message, Object... args);

  /**
   * Prints every log message
   *
   * @param message message to log
   * @param args optional format args
   */
  void e(Throwable throwable, String message, Object... args);

  /**
   * Prints every log message
   *
   * @param message message to log
   * @param args optional format args
   */
  void i(String message, Object... args);

  /**
   * Prints every log message
   *
   * @param message message to log
   * @param args optional format args
   */
  void v(String message, Object... args);

  /**
   * Prints every log message
   *
   * @param message message to log
   * @param args optional format args
   */
  void w(String message, Object... args);

  /**
   * Prints every log message
   *
   * @param message message to log
   * @param args optional format args
   */
  void wtf(String message, Object... args);
}
