/*
 * Pairs two separate StreamMonitors, one for standard output and one for standard error. It hands
 * them out both as StreamMonitor, for appending, and as the Eclipse IStreamMonitor interface, for
 * the debug views.
 */
package com.evbevex.clover.eclipse.launching;

import java.io.IOException;

import org.eclipse.debug.core.model.IStreamMonitor;
import org.eclipse.debug.core.model.IStreamsProxy;

/**
 * Holder for the IStreamMonitors for standard error and standard output.
 */
public class StreamsProxy implements IStreamsProxy {
  private final StreamMonitor errorMonitor;
  private final StreamMonitor outputMonitor;

  public StreamsProxy() {
    errorMonitor = new StreamMonitor();
    outputMonitor = new StreamMonitor();
  }

  public StreamMonitor getErrorMonitor() {
    return errorMonitor;
  }

  public StreamMonitor getOutputMonitor() {
    return outputMonitor;
  }

  public IStreamMonitor getErrorStreamMonitor() {
    return errorMonitor;
  }

  public IStreamMonitor getOutputStreamMonitor() {
    return outputMonitor;
  }

  /**
   * Text written as process input is discarded without error and goes nowhere.
   */
  public void write(String input) throws IOException {
    //no input
  }
}
