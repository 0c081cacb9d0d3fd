package com.evbevex.clover.eclipse.launching;

import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.debug.core.model.IStreamsProxy;

/**
 * Represents a process launched by the Clover Eclipse plugin, so that Eclipse
 * can show its status and output.
 * <p/>
 * Call markTerminated when the process completes.
 */
public class LaunchedProcess implements IProcess {
  private final String label;
  private final ILaunch launch;
  private final StreamsProxy streams;
  private boolean terminated;
  private int exitValue;

  /**
   * Starts as running with exit value 0. Only markTerminated changes either field.
   */
  public LaunchedProcess(ILaunch launch, String label) {
    streams = new StreamsProxy();
    terminated = false;
    exitValue = 0;
    this.label = label;
    this.launch = launch;
  }

  public String getLabel() {
    return label;
  }

  public ILaunch getLaunch() {
    return launch;
  }

  public IStreamsProxy getStreamsProxy() {
    return streams;
  }

  public StreamMonitor getOutputMonitor() {
    return streams.getOutputMonitor();
  }

  public StreamMonitor getErrorMonitor() {
    return streams.getErrorMonitor();
  }

  /**
   * Attributes are never stored, so getAttribute always returns null.
   */
  public void setAttribute(String key, String value) {
    // nothing
  }

  public String getAttribute(String key) {
    return null;
  }

  /**
   * Returns 0 until markTerminated is called, even while the process is still running, so check
   * isTerminated first.
   */
  public int getExitValue() throws DebugException {
    return exitValue;
  }


  public Object getAdapter(Class adapter) {
    return null;
  }

  /**
   * This process can't be stopped from Eclipse, so terminate does nothing.
   */
  public boolean canTerminate() {
    return false;
  }

  public boolean isTerminated() {
    return terminated;
  }

  //call this to set the termination state of the process.
  public void markTerminated(int exitValue) {
    terminated = true;
    this.exitValue = exitValue;
  }

  public void terminate() throws DebugException {
    //not implemented
  }
}
