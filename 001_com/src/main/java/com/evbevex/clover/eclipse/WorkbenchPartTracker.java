/*
 * Reports editors and other workbench parts as they open and close to the two abstract hooks,
 * partOpened2 and partClosed2, which subclasses implement. register runs once on the UI thread. It
 * walks the existing windows, their pages and each page's open editors, reporting those editors as
 * opened, and at each level adds a listener that catches windows, pages and parts opened later.
 * Each window's and each page's listener is kept in a map, so closing a window or page removes its
 * listener. stopTracking removes all the listeners and clears the maps so that register can run
 * again.
 */
package com.evbevex.clover.eclipse;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IPageListener;
import org.eclipse.ui.IPartListener2;
import org.eclipse.ui.IWindowListener;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.IWorkbenchWindow;

public abstract class WorkbenchPartTracker {

    /**
     * Set before the UI work starts, so a second register call returns at once. stopTracking
     * clears it.
     */
    private boolean registered = false;

    /**
     * The listeners added while tracking, kept so that stopTracking can remove them.
     */
    private IWorkbench trackedWorkbench;
    /**
     * Stays null until trackWorkbench runs.
     */
    private IWindowListener windowListener;
    private final Map pageListeners = new HashMap(); // IWorkbenchWindow -> IPageListener
    private final Map partListeners = new HashMap(); // IWorkbenchPage -> IPartListener2

    /**
     * Register the tracker on the UI thread. Registration runs synchronously
     * and only happens once.
     *
     * @param workbench plug-in workbench
     */
    public void register(final IWorkbench workbench) {
        if (registered) return;

        registered = true;

        // syncExec blocks the caller until trackWorkbench has finished on the display thread, so
        // all the listeners are in place when register returns.
        Display.getDefault().syncExec(new Runnable() {
            public void run() {
                trackWorkbench(workbench);
            }
        });
    }

    private void trackWorkbench(final IWorkbench workbench) {
        // track all existing IWorkbenchWindows
        final IWorkbenchWindow[] wins = workbench.getWorkbenchWindows();
        for (int i = 0; i < wins.length; i++) {
            trackWindow(wins[i]);
        }

        // Kept so that stopTracking removes the listener from the same workbench it was added to.
        trackedWorkbench = workbench;
        windowListener = new WindowListenerAdapter() {
            public void windowOpened(IWorkbenchWindow win) {
                // new window; track it
                trackWindow(win);
            }

            public void windowClosed(IWorkbenchWindow win) {
                // remove listener
                IPageListener closedPageListener = (IPageListener) pageListeners.remove(win);
                // The null check covers windows for which this tracker has no listener.
                if (closedPageListener != null) win.removePageListener(closedPageListener);
            }
        };
        workbench.addWindowListener(windowListener);
    }

    /**
     * Removes every listener that tracking added, on the UI thread. After this, register may be
     * called again.
     */
    public void stopTracking() {
        // The flag is cleared before the display check. Even when the display is already disposed
        // and nothing is removed, a later register will track again.
        if (!registered) return;
        registered = false;

        final Display display = Display.getDefault();
        if (display.isDisposed()) return;
        display.syncExec(new Runnable() {
            public void run() {
                if (trackedWorkbench != null && windowListener != null) {
                    trackedWorkbench.removeWindowListener(windowListener);
                }
                for (Iterator it = pageListeners.entrySet().iterator(); it.hasNext();) {
                    Map.Entry entry = (Map.Entry) it.next();
                    ((IWorkbenchWindow) entry.getKey()).removePageListener((IPageListener) entry.getValue());
                }
                for (Iterator it = partListeners.entrySet().iterator(); it.hasNext();) {
                    Map.Entry entry = (Map.Entry) it.next();
                    ((IWorkbenchPage) entry.getKey()).removePartListener((IPartListener2) entry.getValue());
                }
                // The maps are cleared only after every stored listener has been removed from its
                // window or page.
                pageListeners.clear();
                partListeners.clear();
                windowListener = null;
                trackedWorkbench = null;
            }
        });
    }

    /**
     * Initialize the tracker.
     */
    public void initialize() {
        // do nothing by default
    }

    /**
     * Existing pages are tracked first, then a listener catches pages opened later in this window.
     */
    private void trackWindow(final IWorkbenchWindow targetWindow) {
        // track all existing pages
        final IWorkbenchPage[] pages = targetWindow.getPages();
        for (int i = 0; i < pages.length; i++) {
            trackPage(pages[i]);
        }

        // add page tracker
        IPageListener pageListener = new PageListenerAdapter() {
            public void pageOpened(IWorkbenchPage page) {
                // page open; start tracking
                trackPage(page);
            }

            public void pageClosed(IWorkbenchPage page) {
                IPartListener2 closedPartListener = (IPartListener2) partListeners.remove(page);
                if (closedPartListener != null) page.removePartListener(closedPartListener);
            }
        };
        pageListeners.put(targetWindow, pageListener);
        targetWindow.addPageListener(pageListener);
    }

    /**
     * Of the parts already open, only editors are reported here. Views open before tracking
     * started reach partOpened2 only if they are opened again later.
     */
    private void trackPage(IWorkbenchPage page) {
        // track all open editors
        IEditorReference[] editors = page.getEditorReferences();
        for (int i = 0; i < editors.length; i++) {
            partOpened2(editors[i]);
        }

        // track all open parts
        IPartListener2 partListener = new PartListener2Adapter() {
            public void partOpened(IWorkbenchPartReference part) {
                partOpened2(part);
            }

            public void partClosed(IWorkbenchPartReference part) {
                partClosed2(part);
            }
        };
        partListeners.put(page, partListener);
        page.addPartListener(partListener);
    }

    /**
     * Called when a workbench part has been opened
     * @param ref reference to new workbench part
     */
    abstract protected void partOpened2(IWorkbenchPartReference ref);

    /**
     * Called when a workbench part has been closed
     * @param ref reference to closed workbench part
     */
    abstract protected void partClosed2(IWorkbenchPartReference ref);

    /**
     * Each callback is empty, so the anonymous listeners above override just open and close (or
     * window and page open and close) and ignore every other event.
     */
    private static class PartListener2Adapter implements IPartListener2 {
        public void partClosed(IWorkbenchPartReference partRef) {
        }

        public void partOpened(IWorkbenchPartReference partRef) {
        }

        public void partActivated(IWorkbenchPartReference partRef) {
        }

        public void partBroughtToTop(IWorkbenchPartReference partRef) {
        }

        public void partDeactivated(IWorkbenchPartReference partRef) {
        }


        public void partHidden(IWorkbenchPartReference partRef) {
        }

        public void partVisible(IWorkbenchPartReference partRef) {
        }

        public void partInputChanged(IWorkbenchPartReference partRef) {
        }

    }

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


    private static class PageListenerAdapter implements IPageListener {
        public void pageActivated(IWorkbenchPage page) {
        }

        public void pageClosed(IWorkbenchPage page) {
        }

        public void pageOpened(IWorkbenchPage page) {
        }
    }
}
