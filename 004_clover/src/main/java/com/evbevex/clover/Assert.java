/*
 * Static checks that log a failure with its stack trace and then throw AssertionFailure, so a
 * false condition always stops the caller.
 */
package com.evbevex.clover;

public class Assert {
  /** our logger */
  private static final Logger log = Logger.getDefaultLogger();

  private Assert() {}

  private static void fail(String msg) {
    // Creating the exception here captures the stack of the failing check, so the log entry shows
    // where it came from.
    AssertionFailure ex = new AssertionFailure(msg); // include current stack trace.
    log.error(ex.getMessage(), ex);
    throw ex;
  }

  public static void assertTrue(boolean isTrue, String msg) {
    if (! isTrue) { 
      fail("Assertion failed: " + msg);
    }
  }
  
  public static void precondition(boolean isOK) {
    if (! isOK) {
      fail("Precondition failed");
    }
  }
  
  public static void postcondition(boolean isOK) {
    if (! isOK) {
      fail("Postcondition failed");
    }
  }
}
