/*
 * Reports every editor in the workbench, and every part opened or closed afterwards, to the
 * abstract onPartOpened and onPartClosed callbacks. addListeners runs once, on the display thread.
 * It walks every existing window, then every page, then every editor reference, and reports each
 * existing editor as opened. Along the way it registers listeners, so windows and pages that open
 * later are hooked the same way. The static helpers only forward from the anonymous listeners back
 * to the private hook methods of the enclosing tracker. The started flag is the only state the
 * class keeps.
 */
package com.evbevex.clover.eclipse;

import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IPageListener;
import org.eclipse.ui.IPartListener2;
import org.eclipse.ui.IWindowListener;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.IWorkbenchWindow;

/** Tracks the editors opened and closed in all windows and pages of the workbench. */
public abstract class EditorTracker {

    /**
     * Guards against hooking the workbench twice; nothing in this class clears it, so each
     * instance can hook the workbench only once.
     */
    private boolean started = false;
    /** Hooks all windows, pages and editors of the workbench. Has no effect if already
     *  started, i.e. can be called multiple times. */
    public void addListeners(final IWorkbench workbench) {
        if (! started) {
            // The flag is set before the hooking runs, so a later call does nothing even if
            // syncExec threw part way through.
            started = true;
            // syncExec runs the hooking on the SWT display thread and blocks the caller until
            // every window, page and editor has been visited and its listeners added.
            Display.getDefault().syncExec(
                new Runnable () {
                    public void run() {
                        EditorTracker.hookWorkbench(EditorTracker.this, workbench);
                    }
                });
        }
    }

    private void hookWindows(final IWorkbench workbench) {
        // Windows that already exist are hooked directly; only windows opened afterwards arrive
        // through windowOpened below.
        IWorkbenchWindow[] windows = workbench.getWorkbenchWindows();
        for (int i = 0; i < windows.length; i++) {
            hookWindow(windows[i]);
        }
        workbench.addWindowListener(new WindowListenerAdapter() {
            public void windowOpened(IWorkbenchWindow window) {
                EditorTracker.attachWindow(EditorTracker.this, window);
            }
            public void windowClosed(IWorkbenchWindow window) {
                if (workbench.isClosing()) {
                    workbench.removeWindowListener(this);
                }
            }
        });
    }

    /** Hook for subclasses; does nothing by default. */
    public void onStart() {
    }

    /**
     * Same two-step pattern one level down: hook the pages that exist now, then listen for pages
     * opened later.
     */
    private void hookWindow(final IWorkbenchWindow window) {
        IWorkbenchPage[] pages = window.getPages();
        for (int i = 0; i < pages.length; i++) {
            hookPage(pages[i]);
        }
        window.addPageListener(new PageListenerAdapter() {
            public void pageOpened(IWorkbenchPage page) {
                EditorTracker.attachPage(EditorTracker.this, page);
            }
        });
    }

    /**
     * Existing editors are passed to onPartOpened at once, so subclasses see them exactly as if
     * they had just opened. The part listener then forwards open and close events for every part
     * on the page.
     */
    private void hookPage(IWorkbenchPage page) {
        IEditorReference[] refs = page.getEditorReferences();
        for (int i = 0; i < refs.length; i++) {
            onPartOpened(refs[i]);
        }
        page.addPartListener(new PartListener2Adapter() {
            public void partOpened(IWorkbenchPartReference ref) {
                onPartOpened(ref);
            }
            public void partClosed(IWorkbenchPartReference ref) {
                onPartClosed(ref);
            }
        });
    }

    /**
     * Receives existing editor references and every part reference opened later, which can include
     * non-editor parts, so implementations must check the kind of part themselves.
     */
    protected abstract void onPartOpened(IWorkbenchPartReference ref);

    protected abstract void onPartClosed(IWorkbenchPartReference ref);

    /**
     * Static forwarders used from the anonymous listeners; each calls the matching private hook
     * method on the given tracker.
     */
    static void hookWorkbench(EditorTracker et, IWorkbench workbench) {
        et.hookWindows(workbench);
    }

    static void attachWindow(EditorTracker et, IWorkbenchWindow window) {
        et.hookWindow(window);
    }

    static void attachPage(EditorTracker et, IWorkbenchPage page) {
        et.hookPage(page);
    }

    /**
     * No-op implementation of every IPartListener2 method, so the anonymous listener in hookPage
     * overrides only opened and closed.
     */
    private static class PartListener2Adapter implements IPartListener2 {
        public void partActivated(IWorkbenchPartReference ref) {}
        public void partBroughtToTop(IWorkbenchPartReference ref) {}
        public void partClosed(IWorkbenchPartReference ref) {}
        public void partDeactivated(IWorkbenchPartReference ref) {}
        public void partOpened(IWorkbenchPartReference ref) {}
        public void partHidden(IWorkbenchPartReference ref) {}
        public void partVisible(IWorkbenchPartReference ref) {}
        public void partInputChanged(IWorkbenchPartReference ref) {}
    }

    /**
     * No-op page listener base; hookWindow overrides pageOpened and pageClosed.
     */
    private static class PageListenerAdapter implements IPageListener {
        public void pageActivated(IWorkbenchPage page) {
        }
        public void pageClosed(IWorkbenchPage page) {
        }
        public void pageOpened(IWorkbenchPage page) {
        }
    }

    /**
     * No-op window listener base; hookWindows overrides windowOpened and windowClosed.
     */
    private static class WindowListenerAdapter implements IWindowListener {
        public void windowActivated(IWorkbenchWindow window) {
        }
        public void windowDeactivated(IWorkbenchWindow window) {
        }
        public void windowClosed(IWorkbenchWindow window) {
        }
        public void windowOpened(IWorkbenchWindow window) {
        }
    }
}
