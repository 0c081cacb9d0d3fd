/*
 * Adds an overlay icon to Java projects whose Clover builder is enabled, whether they are passed
 * as workspace projects or as this plugin's project nodes. When the class loads it schedules a
 * UI-thread task that fetches the overlay descriptor from the plugin image registry and then asks
 * the decorator manager to redecorate. Until that task runs, decorate adds nothing, so the later
 * refresh is what makes the overlays appear. The descriptor is shared through a static volatile
 * field.
 */
package com.evbevex.clover.eclipse.views;

import com.evbevex.clover.eclipse.CloverPlugin;
import com.evbevex.clover.eclipse.views.ProjectTreeContentProvider.ProjectNode;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.IDecoration;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ILightweightLabelDecorator;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbench;

/**
 * Adds the Clover overlay icon to Java projects for which Clover is enabled.
 * Keep the work done in decorate() cheap.
 */
public class ProjectDecorator implements ILightweightLabelDecorator {
    public static final String DECORATOR_ID = "com.evbevex.clover.eclipse.ProjectDecorator";

    /**
     * This field is volatile because it is written on the UI thread while decorate may read it on
     * another thread. It is null until the static initializer's task has run.
     */
    private static volatile ImageDescriptor overlayDescriptor;

    static {
        // fetch the overlay descriptor from the image registry on the UI thread
        Display.getDefault().asyncExec(new Runnable() {
            public void run() {
                setOverlayDescriptor(
                        CloverPlugin.getInstance().getImageRegistry()
                                .getDescriptor("cloverproject_ovr"));
                // This refresh redecorates projects that were labelled before the descriptor was
                // available.
                refreshDecorations();
            }
        });

    }

    /**
     * Forces a refresh of the decorations.
     */
    public static void refreshDecorations() {
        // runs asynchronously on the UI thread
        Display.getDefault().asyncExec(new Runnable() {
            // The lookup and update are posted to the UI thread, so callers on any thread can
            // request a refresh.
            public void run() {
                final IWorkbench workbench = CloverPlugin.getInstance().getWorkbench();
                workbench.getDecoratorManager().update(DECORATOR_ID);
            }
        });

    }

    public void decorate(Object element, IDecoration decoration) {
        if (element instanceof ProjectNode) {
            // Project nodes are unwrapped so that tree entries and plain workspace projects follow
            // the same rule.
            element = ((ProjectNode) element).getProject();
        }

        if (element instanceof IProject) {
            try {
                IProject project = (IProject) element;
                // Both conditions are required: non-Java projects are skipped before the Clover
                // project data is consulted.
                if (project.hasNature(JavaCore.NATURE_ID)
                        && CloverPlugin.getProjectData(project).isBuilderEnabled()) {
                    // The field is read once into a local so that the null check and the use see
                    // the same value.
                    ImageDescriptor overlay = overlayDescriptor;
                    if (overlay != null) {
                        decoration.addOverlay(overlay);
                    }
                }


            } catch (CoreException e) {
                // leave the project undecorated
            }
        }
    }


    public void addListener(ILabelProviderListener listener) {
        // no listeners are notified
    }

    public void dispose() {
        // ignore
    }

    /**
     * Returning false means property changes never trigger redecoration; updates come only through
     * refreshDecorations.
     */
    public boolean isLabelProperty(Object element, String property) {
        return false;
    }

    public void removeListener(ILabelProviderListener listener) {
        // ignore
    }

    /**
     * This returns the stored descriptor so callers can assign and use it in one step.
     */
    static ImageDescriptor setOverlayDescriptor(ImageDescriptor desc) {
        overlayDescriptor = desc;
        return overlayDescriptor;
    }
}
