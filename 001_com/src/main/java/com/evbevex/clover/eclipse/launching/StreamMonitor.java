/*
 * Holds a process's text output for Eclipse: appended text is kept in a buffer while buffering is
 * on, and is pushed to every registered listener on each append.
 */
package com.evbevex.clover.eclipse.launching;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.debug.core.IStreamListener;
import org.eclipse.debug.core.model.IFlushableStreamMonitor;

/**
 * StreamMonitor for Eclipse, to display the output of the process.
 */
public class StreamMonitor implements IFlushableStreamMonitor {
  private StringBuffer contents;
  private boolean buffered;
  private final List listeners;

  public StreamMonitor() {
    contents = new StringBuffer();
    buffered = true;
    listeners = new LinkedList();
  }

  public void addListener(IStreamListener listener) {
    // Duplicate registrations are ignored, so a listener hears each append only once.
    if (!listeners.contains(listener))
      listeners.add(listener);
  }

  public String getContents() {
    return contents.toString();
  }

  public void removeListener(IStreamListener listener) {
    listeners.remove(listener);
  }

  public void appendLine(String data) {
    // Adds a trailing newline, so appendLine("a") sends "a\n" to both the buffer and the
    // listeners.
    data = (new StringBuffer()).append(data).append("\n").toString();
    append(data);
  }

  public void append(String data) {
    if (isBuffered())
      contents.append(data);
    for (Iterator iter = listeners.iterator(); iter.hasNext();) {
      IStreamListener listener = (IStreamListener) iter.next();
      listener.streamAppended(data, this);
    }
  }

  /**
   * Clears only the stored text; the listeners and the buffering flag stay as they are.
   */
  public void flushContents() {
    contents.setLength(0);
  }

  public boolean isBuffered() {
    return buffered;
  }

  public void setBuffered(boolean enabled) {
    buffered = enabled;
  }
}
