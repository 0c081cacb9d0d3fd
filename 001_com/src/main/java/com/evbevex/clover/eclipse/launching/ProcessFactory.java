/*
 * Creates a run-mode Eclipse launch, registers it with the launch manager and attaches a new
 * LaunchedProcess, so the process label and output appear in the debug views.
 */
package com.evbevex.clover.eclipse.launching;

import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.Launch;

/**
 * Creates {@link com.evbevex.clover.eclipse.launching.LaunchedProcess}es that
 * represent a running external process.
 */
public class ProcessFactory {

  public static final LaunchedProcess launchProcess(String label) {
    Launch launch = new Launch(null, "run", null);
    DebugPlugin.getDefault().getLaunchManager().addLaunch(launch);
    LaunchedProcess process = new LaunchedProcess(launch, label);
    launch.addProcess(process);
    return process;
  }
}
