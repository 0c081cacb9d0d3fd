/*
 * Keeps coverage markers on files open in editors. When an editor part opens on a workspace file,
 * the file's markers are rebuilt from its CloverProject and a listener is registered so later
 * project changes rebuild them again. When the part closes, the markers are cleared and the
 * listener removed. Both paths run inside a workspace runnable, and markerListeners records which
 * files already have a listener.
 */
package com.evbevex.clover.eclipse;

import com.evbevex.clover.Logger;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IWorkspaceRunnable;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IWorkbenchPartReference;

public class EditorMarkerManager extends WorkbenchPartTracker {
    private final static Logger logger = Logger.getInstance();

    // presence in this map indicates editor registered as listener
    private final Map markerListeners = new HashMap(); // editor source file -> listener

    /**
     * Only editor references are handled; other workbench parts such as views are ignored.
     */
    protected void partOpened2(IWorkbenchPartReference partRef) {
        if (!(partRef instanceof IEditorReference)) {
            return;
        }
        updateEditorMarkers((IEditorReference) partRef);
    }

    protected void partClosed2(IWorkbenchPartReference partRef) {
        if (!(partRef instanceof IEditorReference)) {
            return;
        }
        removeEditorMarkers((IEditorReference) partRef);
    }

    private void updateEditorMarkers(IEditorReference partRef) {
        // getEditor(true) restores the editor if it has not been instantiated yet, so its input
        // can be read.
        final IEditorPart editor = partRef.getEditor(true);
        if (editor == null) {
            return;
        }

        final IEditorInput editorInput = editor.getEditorInput();
        // Only editors backed by a workspace file get markers; other editor inputs are skipped.
        if (!(editorInput instanceof IFileEditorInput)) {
            return;
        }

        final IFile file = ((IFileEditorInput) editorInput).getFile();
        final IWorkspaceRunnable refershRunnable = new IWorkspaceRunnable() {
            public void run(IProgressMonitor monitor) throws CoreException {
                refreshMarkersOf(EditorMarkerManager.this, editor, file);
            }
        };
        try {
            // Running inside the workspace batches the marker deletions and creations into one
            // resource change; failures are logged, not rethrown.
            CloverPlugin.getWorkspace().run(refershRunnable, new NullProgressMonitor());
        } catch (CoreException e) {
            CloverPlugin.logStatus(e.getStatus());
        }
    }

    private void removeEditorMarkers(IEditorReference partRef) {
        final IEditorPart editor = partRef.getEditor(true);
        if (editor == null) {
            return;
        }

        final IEditorInput editorInput = editor.getEditorInput();
        if (!(editorInput instanceof IFileEditorInput)) {
            return;
        }

        final IFile file = ((IFileEditorInput) editorInput).getFile();
        final IWorkspaceRunnable refershRunnable = new IWorkspaceRunnable() {
            public void run(IProgressMonitor monitor) throws CoreException {
                releaseMarkersOf(EditorMarkerManager.this, editor, file);
            }
        };
        try {
            CloverPlugin.getWorkspace().run(refershRunnable, new NullProgressMonitor());
        } catch (CoreException e) {
            CloverPlugin.logStatus(e.getStatus());
        }
    }

    private void refreshMarkers(IEditorPart editor, IFile file) throws CoreException {
        // Markers are rebuilt before the listener is attached, so the file shows current coverage
        // even if no change event follows.
        CloverProject cloverProject = CloverPlugin.getProjectData(file.getProject());
        updateMarkers(cloverProject, file);
        attachListener(cloverProject, file);
    }

    private void releaseMarkers(IEditorPart editor, IFile file) throws CoreException {
        CloverProject cloverProject = CloverPlugin.getProjectData(file.getProject());
        // Markers are cleared even when no listener was registered for the file.
        cloverProject.clearMarkers(file);
        detachListener(cloverProject, file);
    }

    private void attachListener(final CloverProject cloverProject, final IFile file) {
        // One listener per file: a second editor on the same file adds none, and closing either
        // editor detaches it.
        if (markerListeners.containsKey(file)) {
            return;
        }
        CloverProject.Listener listener = new CloverProject.Listener() {
            public void onChange() {
                try {
                    updateMarkersOf(EditorMarkerManager.this, cloverProject, file);
                } catch (CoreException e) {
                    CloverPlugin.logStatus(e.getStatus());
                }
            }
        };
        markerListeners.put(file, listener);
        cloverProject.addListener(listener);
    }

    private void updateMarkers(CloverProject cloverProject, IFile file) throws CoreException {
        logger.debug("update markers " + file + " on project " + cloverProject.getProject().getName());
        // Markers are cleared first so a rebuild never duplicates them; with coverage switched off
        // the file is simply left without markers.
        cloverProject.clearMarkers(file);
        if (CloverPlugin.getInstance().isCoverageEnabled()) {
            cloverProject.createMarkers(file);
        }
    }

    private void detachListener(CloverProject cloverProject, IFile file) {
        CloverProject.Listener listener = (CloverProject.Listener) markerListeners.get(file);
        // Nothing to detach when no listener was registered for this file.
        if (listener == null) {
            return;
        }
        markerListeners.remove(file);
        cloverProject.removeListener(listener);
    }

    /**
     * Static bridges that let the anonymous runnables and listener call this manager's private
     * methods.
     */
    static void refreshMarkersOf(EditorMarkerManager emm, IEditorPart editor, IFile file) throws CoreException {
        emm.refreshMarkers(editor, file);
    }

    static void releaseMarkersOf(EditorMarkerManager emm, IEditorPart editor, IFile file) throws CoreException {
        emm.releaseMarkers(editor, file);
    }

    static void updateMarkersOf(EditorMarkerManager emm, CloverProject cloverProject, IFile file) throws CoreException {
        emm.updateMarkers(cloverProject, file);
    }
}
