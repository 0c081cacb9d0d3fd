/*
 * Check-box action that switches the plugin's automatic coverage refresh on or off.
 */
package com.evbevex.clover.eclipse.actions;

import com.evbevex.clover.eclipse.CloverPlugin;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.IAction;
import org.eclipse.ui.IWorkbenchPartSite;

public class ShowCoverageAction extends CloverBaseAction {

  public ShowCoverageAction(IWorkbenchPartSite site) {
    super(site, IAction.AS_CHECK_BOX);
    setText("Show coverage");
    setToolTipText("Show/Hide coverage data in Java editors and task list");
    setImageDescriptor(CloverPlugin.getDefault().getImageRegistry().getDescriptor("show"));
    // The initial check state mirrors the plugin's current auto-refresh setting.
    setChecked(CloverPlugin.getDefault().isAutoRefresh());
  }

  public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
    CloverPlugin.getDefault().toggleAutoRefresh();
    // The check state is read back from the plugin after toggling rather than flipped locally, so
    // it reflects the plugin's actual setting.
    setChecked(CloverPlugin.getDefault().isAutoRefresh());
  }
}
