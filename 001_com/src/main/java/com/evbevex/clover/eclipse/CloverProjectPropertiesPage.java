/*
 * Property page for a project that pairs an enable checkbox with a settings panel built by
 * CloverProjectPropertiesControl. createContents builds the controls, resolves the selected
 * element to a project and loads that project's ProjectSettings into the panel and checkbox.
 * Toggling the checkbox disables or restores the whole panel through ControlEnableState. On OK the
 * panel writes its values back, the enabled flag is stored, and the Clover view is shown or
 * hidden, with a full rebuild offered when Clover is switched off. Restore Defaults resets the
 * stored settings and reloads the panel.
 */
package com.evbevex.clover.eclipse;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.dialogs.ControlEnableState;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.dialogs.PropertyPage;

public class CloverProjectPropertiesPage extends PropertyPage {
  private CloverProjectPropertiesControl panel;
  private ProjectSettings settings;
  private Button enableButton;
  /**
   * Holds the saved enabled states of the panel's controls while it is disabled; null means the
   * panel is currently enabled.
   */
  private ControlEnableState enableState;
  private Control panelControl;
  /**
   * Enabled state read when the page was built; performOk offers a rebuild only when this was true
   * and the box is now cleared.
   */
  private boolean wasEnabled = false;
  private IProject project;

  protected Control createContents(Composite parent) {
    // This local composite shadows the panelControl field; the field is set below to the settings
    // panel's own control, and that is what gets disabled.
    Composite panelControl;
    {
      GridLayout layout = new GridLayout(1, true);
      panelControl = new Composite(parent, SWT.NONE);
      panelControl.setLayout(layout);
    }

    {
      enableButton = new Button(panelControl, SWT.CHECK);
      enableButton.setText("Enable Clover plugin in this project");
      GridData layout = new GridData(256);
      enableButton.setLayoutData(layout);
    }

    panel = new CloverProjectPropertiesControl(this);
    this.panelControl = panel.createControl(panelControl);
    {
      GridData data = new GridData(1296);
      this.panelControl.setLayoutData(data);
    }

    // Settings load only when the element resolves to a project; otherwise settings stays null and
    // performOk and performDefaults do nothing of their own.
    project = getProject(getElement());
    if (project != null) {
      settings = CloverPlugin.getProjectData(project).getSettings();
      panel.loadSettings(settings);
      enableButton.setSelection(settings.isEnabled());
      wasEnabled = settings.isEnabled();
    }

    enableButton.addSelectionListener(new SelectionAdapter() {
      public void widgetSelected(SelectionEvent event) {
        updatePageEnabled(CloverProjectPropertiesPage.this);
      }
    });

    // Applies the initial checkbox state, so a project with Clover off opens with the panel
    // already disabled.
    updateEnabledState();

    return panelControl;
  }

  /**
   * The null checks keep disable and restore paired: disabling twice would record the
   * already-disabled states, and a later restore could then not re-enable the panel.
   */
  private void updateEnabledState() {
    if (enableButton.getSelection()) {
      if (enableState != null) {
        enableState.restore();
        enableState = null;
      }
    } else {
      if (enableState == null) {
        enableState = ControlEnableState.disable(panelControl);
      }
    }
  }

  /**
   * Widens the inherited protected helper to public; the panel receives this page in its
   * constructor.
   */
  public int convertWidthInCharsToPixels(int chars) {
    return super.convertWidthInCharsToPixels(chars);
  }

  public boolean performOk() {
    // settings stay null when the element is not a project
    if (settings == null) {
      return true;
    }

    boolean enable = enableButton.getSelection();
    try {
      // The result of saveSettings becomes the page's answer; a CoreException is reported and the
      // page still closes by returning true.
      boolean rc = panel.saveSettings(settings);
      settings.setEnabled(enable);
      if (enable) {
        showCloverView();
      } else {
        hideCloverView();
        if (wasEnabled) {
          if (confirmRebuild()) {
            rebuildProject();
          }
        }
      }
      return rc;
    } catch (CoreException e) {
      showError("Clover Error", "Error setting enabled state", e);
      return true;
    }
  }

  private void showError(String windowTitle, String errorTitle, CoreException e) {
    // The severity mask covers OK, INFO, WARNING and ERROR, so the status is displayed whatever
    // its severity.
    ErrorDialog.openError(getShell(), windowTitle, errorTitle, e.getStatus(), IStatus.OK | IStatus.INFO | IStatus.WARNING | IStatus.ERROR);
  }

  private void showCloverView() {
    IWorkbenchWindow workbenchWindow = CloverPlugin.getInstance().getWorkbench().getActiveWorkbenchWindow();
    if (workbenchWindow == null) {
      return;
    }

    IWorkbenchPage page = workbenchWindow.getActivePage();
    if (page == null) {
      return;
    }

    // Opening is skipped when the Clover view is already on the page.
    IViewReference viewRef = findCloverView(page, "com.evbevex.clover.eclipse.views.CloverView");
    if (viewRef != null) {
      return;
    }

    try {
      page.showView("com.evbevex.clover.eclipse.views.CloverView");
    } catch (PartInitException e) {
      showError("Clover Error", "Error opening Clover view", e);
    }
  }

  private void hideCloverView() {
    IWorkbenchWindow workbenchWindow = CloverPlugin.getInstance().getWorkbench().getActiveWorkbenchWindow();
    if (workbenchWindow == null) {
      return;
    }

    IWorkbenchPage page = workbenchWindow.getActivePage();
    if (page == null) {
      return;
    }

    IViewReference viewRef = findCloverView(page, "com.evbevex.clover.eclipse.views.CloverView");
    if (viewRef == null) {
      return;
    }

    // getView(true) restores the part if it has not been created yet, since hideView takes the
    // part rather than the reference.
    page.hideView(viewRef.getView(true));
  }

  private IViewReference findCloverView(IWorkbenchPage page, String viewId) {
    IViewReference[] views = page.getViewReferences();
    // Returns the first view reference whose id matches the Clover view id, or null when none is
    // open.
    for (int i = 0; i < views.length; i++) {
      IViewReference view = views[i];
      if ("com.evbevex.clover.eclipse.views.CloverView".equals(view.getId())) {
        return view;
      }
    }
    return null;
  }

  private void rebuildProject() throws CoreException {
    // run may only throw InvocationTargetException or InterruptedException, so a CoreException
    // from the build is wrapped here and unwrapped after the dialog returns.
    IRunnableWithProgress op = new IRunnableWithProgress() {
      public void run(IProgressMonitor monitor) throws java.lang.reflect.InvocationTargetException, InterruptedException {
        try {
          getProjectOf(CloverProjectPropertiesPage.this).build(IncrementalProjectBuilder.FULL_BUILD, monitor);
        } catch (CoreException e) {
          throw new InvocationTargetException(e);
        }
      }
    };

    try {
      // Runs the full build in a forked, cancelable progress dialog; cancellation and non-core
      // failures end the method without an exception.
      new ProgressMonitorDialog(getShell()).run(true, true, op);
    } catch (InvocationTargetException e) {
      if (e.getTargetException() instanceof CoreException) {
        throw (CoreException) e.getTargetException();
      }
    } catch (InterruptedException e) {
    }
  }

  private boolean confirmRebuild() {
    return MessageDialog.openConfirm(
            getShell(),
            "Disabling Clover",
            "Disabiling Clover requires a complete rebuild. Rebuild now?");
  }

  private static IProject getProject(Object element) {
    if (element instanceof IProject) {
      return (IProject) element;
    }
    // Elements that are not projects themselves are asked for an IProject adapter; anything else
    // yields null.
    if (element instanceof IAdaptable) {
      return (IProject) ((IAdaptable) element).getAdapter(
              projectClass != null
              ? projectClass
              : (projectClass = loadClass("org.eclipse.core.resources.IProject")));
    }
    return null;
  }

  /**
   * Lazily filled cache of the IProject class, used as the adapter key in getProject.
   */
  static Class projectClass;

  protected void performDefaults() {
    if (settings == null) {
      super.performDefaults();
      return;
    }
    // resetDefaults writes the defaults straight into the project's persistent properties before
    // OK is pressed; the enable checkbox is left as it is.
    settings.resetDefaults();
    super.performDefaults();
    refreshPanel();
  }

  private void refreshPanel() {
    panel.loadSettings(settings);
    updateEnabledState();
  }

  /**
   * Static bridges that let the anonymous listener and runnable reach this page's private state.
   */
  static void updatePageEnabled(CloverProjectPropertiesPage page) {
    page.updateEnabledState();
  }

  static IProject getProjectOf(CloverProjectPropertiesPage page) {
    return page.project;
  }

  static Class loadClass(String className) {
    try {
      return Class.forName(className);
    }
    catch (ClassNotFoundException ex) {
      // Converts the checked exception to an error so the call can sit inside the conditional
      // expression in getProject.
      throw new NoClassDefFoundError(ex.getMessage());
    }
  }
}
