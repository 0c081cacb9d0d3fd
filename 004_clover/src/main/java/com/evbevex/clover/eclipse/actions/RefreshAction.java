/*
 * Toolbar action that rereads coverage data for all projects through the view.
 */
package com.evbevex.clover.eclipse.actions;

import com.evbevex.clover.eclipse.ActionIcons;
import com.evbevex.clover.eclipse.views.CloverView;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IProgressMonitor;

public class RefreshAction extends CloverBaseAction {
  private final CloverView view;

  public RefreshAction(CloverView view) {
    super(view.getSite());
    this.view = view;
    setText("Refresh Coverage Data");
    setToolTipText("Refresh Coverage Data");
    setDescription("Re-reads the coverage data for all projects");
    ActionIcons.setActionIcons(this, "refresh_nav.gif");
  }

  public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
    // getErrorStatus is non-null only while CloverBaseAction.run executes, so problems the view
    // reports are gathered into the dialog shown afterwards.
    view.runProjectTask(monitor, getErrorStatus());
  }
}
