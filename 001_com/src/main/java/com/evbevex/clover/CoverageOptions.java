package com.evbevex.clover;

import java.util.HashSet;
import java.util.Iterator;

/**
 * Process-wide settings held in static fields. Every reader sees the same values.
 */
public class CoverageOptions {
  public static boolean debugEnabled = false;

  public static boolean quiet = false;

  public static boolean initialized = false;

  public static boolean enabled = false;

  public static long timeout = 0;

  public static String mode;

  public static String name;

  public static String filter;

  public static String key;

  public static String label;

  public static String homeDir;

  public static long limit;


  public static HashSet includePrefixes;

  public static String organization;

  public static int seats;

  /**
   * Per-package check for the instrumenter. False unless the state is valid (not initialized as
   * invalid, and a non-zero feature mask) and the package matches the include prefixes.
   */
  public static boolean isLicensed(String packageName) {
    return !initialized && timeout != 0 && matchesPrefix(packageName);
  }

  /**
   * A null or empty prefix set matches every class. Otherwise this is a plain startsWith test, so
   * "com.foo" also matches "com.foobar".
   */
  public static boolean matchesPrefix(String className) {

    if (includePrefixes == null || includePrefixes.size() == 0) {
      return true;
    }

    for (Iterator i = includePrefixes.iterator(); i.hasNext();) {
      String pfx = (String) i.next();
      if (className.startsWith(pfx)) {
        return true;
      }
    }

    return false;
  }


}
