/*
 * Check-box action that turns working-set filtering on or off, saves the preference and refreshes
 * the view.
 */
package com.evbevex.clover.eclipse.actions;

import com.evbevex.clover.eclipse.BuildPreferences;
import com.evbevex.clover.eclipse.CloverPlugin;
import com.evbevex.clover.eclipse.views.CloverView;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.IAction;

public class UseWorkingSetAction extends CloverBaseAction {
    private final CloverView view;

    public UseWorkingSetAction(CloverView view) {
      super(view.getSite(), IAction.AS_CHECK_BOX);
      this.view = view;
      setText("Use Clover WorkingSet");
      setToolTipText("Use the Clover WorkingSet to include/exclude files from instrumentation (useful for large projects");
      // The initial check state comes from the working-set flag in the plugin preference store,
      // which CloverWorkingSet.isEnabled also reads through its own BuildPreferences.
      setChecked(new BuildPreferences(CloverPlugin.getDefault().getPreferenceStore()).isWorkingSetEnabled());
    }

    public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
      final BuildPreferences prefs = new BuildPreferences(CloverPlugin.getDefault().getPreferenceStore());
      // The stored flag is flipped, saved, and then read back for the check state. The view
      // refresh that follows reports problems into this action's error collector.
      prefs.setWorkingSetEnabled(!prefs.isWorkingSetEnabled());
      // persist the preference
      CloverPlugin.getDefault().savePluginPreferences();
      setChecked(prefs.isWorkingSetEnabled());
      // lets refresh all projects
      view.refresh(monitor, getErrorStatus());
    }
}
