/*
 * Prints log messages to standard error, prefixing each with its level name except at level 2, and
 * adds the exception text and stack trace only in debug or verbose mode.
 */
package com.evbevex.clover;

public class ConsoleLogger
    extends CloverLogger {


  private static String[] levelNames = {"ERROR", "WARN", "INFO",
                                        "VERBOSE", "DEBUG"};

  public ConsoleLogger(String s) {
  }

  public void log(int level, String msg, Throwable t) {
    if (canIgnore(level)) {
      return;
    }
    if (level == 2) {
      System.err.print(msg);
    } else {
      // Levels 0 to 4 map to ERROR through DEBUG by array position, and level 2 never reaches this
      // line.
      System.err.print(levelNames[level] + ": " + msg);
    }
    if (t != null && (isDebug() ||
                   isVerbose())) {
      System.err.println(": " + t.getMessage());
      t.printStackTrace();
    } else {
      System.err.println();
    }
  }
}
