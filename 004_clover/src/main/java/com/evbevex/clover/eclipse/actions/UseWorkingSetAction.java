/*
 * Check-box action that turns working-set filtering on or off, saves the preference and refreshes
 * the view.
 */
package com.evbevex.clover.eclipse.actions;

import com.evbevex.clover.eclipse.CloverPreferences;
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
      // which CloverWorkingSet.isWorkingSetMode also reads through its own CloverPreferences.
      setChecked(new CloverPreferences(CloverPlugin.getInstance().getPreferenceStore()).getWorkingSetMode());
    }

    public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
      final CloverPreferences prefs = new CloverPreferences(CloverPlugin.getInstance().getPreferenceStore());
      // The stored flag is flipped, saved, and then read back for the check state. The view
      // refresh that follows reports problems into this action's error collector.
      prefs.setWorkingSetMode(!prefs.getWorkingSetMode());
      // persist the preference
      CloverPlugin.getInstance().savePluginPreferences();
      setChecked(prefs.getWorkingSetMode());
      // lets refresh all projects
      view.runProjectTask(monitor, getErrorStatus());
    }
}
