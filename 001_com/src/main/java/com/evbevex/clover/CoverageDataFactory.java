/*
 * Static entry points that open a coverage database file as a CoverageDatabase, either as a writer
 * for update or as a reader. The read variants funnel into two constructors, passing a timeout of
 * 0 and no progress listener when the caller supplies none.
 */
package com.evbevex.clover;

import dalmetra.CoverageDatabase;

import java.io.IOException;

public class CoverageDataFactory {
  private final static Logger logger = Logger.getInstance();

  public static CoverageDataWriter openForUpdate(String filename)
      throws IOException {

    return new CoverageDatabase(filename, true, 0L);
  }

  public static CoverageData open(String filename)
      throws IOException {

    return openWithTimeout(filename, 0L);
  }

  public static CoverageData openWithTimeout(String filename, long timeout)
      throws IOException {
    return new CoverageDatabase(filename, timeout);
  }

  public static CoverageData openWithListener(String filename, long timeout, ProgressListener listener)
      throws IOException {

    return new CoverageDatabase(filename, timeout, listener
        );
  }

  public static CoverageData openWithProgress(String filename, ProgressListener listener)
      throws IOException {

    return openWithListener(filename, 0L, listener);
  }

}
