package com.evbevex.clover.eclipse;

import com.evbevex.clover.CoverageData;
import com.evbevex.clover.CoverageData.FileInfo;
import com.evbevex.clover.CoverageData.RunInfo;
import com.evbevex.clover.filter.ClassInfoFilter;
import com.evbevex.clover.filter.FileInfoFilter;
import com.evbevex.clover.filter.FilterChain;
import com.evbevex.clover.filter.FilteredReport;
import com.evbevex.clover.filter.RunInfoFilter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IPackageFragment;
import org.eclipse.jdt.core.IPackageFragmentRoot;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.ui.IWorkingSet;
import org.eclipse.ui.IWorkingSetManager;

/**
 * Tracks the working set named by workingSetName and filters coverage runs down to files inside it
 * when working-set mode is on.
 */
public class CloverWorkingSet {

    private String workingSetName = "Clover WorkingSet";

    private final IWorkingSetManager workingSetManager;

    /**
     * The current working set.
     */
    private IWorkingSet workingSet;

    /**
     * List of elements contained within the current working set.
     * This array is updated as needed
     */
    private IAdaptable[] elements;

    /**
     * List of IJavaElements contained within the current working set.
     * This list is updated as needed.
     */
    private List selectedElements;

    /**
     * list of Files representing CompilationUnits selected in the current working set
     */
    private final List compilationUnitFiles = new ArrayList();

    /**
     * list of Files representing Packages selected in the current working set
     */
    private final List packageFiles = new ArrayList();

    /**
     * list of Files representing Projects selected in the current working set
     */
    private final List projectFiles = new ArrayList();

    /**
     * Field initializers run before the constructor body, so CloverPlugin must already have an
     * instance when this class is built.
     */
    private final CloverPreferences preferences =
            new CloverPreferences(CloverPlugin.getInstance().getPreferenceStore());

    /**
     * A file filter; accepts any files contained within the working set
     */
    private final FilterChain runInfoFilter;

    public CloverWorkingSet(IWorkingSetManager workingSetManager) {
        this.workingSetManager = workingSetManager;
        final MyRunInfoFilter filter = new MyRunInfoFilter();
        this.runInfoFilter = new FilterChain() {

            private final RunInfoFilter infoFilter = filter;
            private final FileInfoFilter fileFilter = null;
            private final ClassInfoFilter classFilter = null;

            public CoverageData apply(CoverageData data) {
                return new FilteredReport(data, infoFilter, fileFilter, classFilter);
            }
        };

        // Content, name and removal events from the manager clear the cached set, so the lists are
        // rebuilt on next access.
        registerListener();
    }

    public boolean isWorkingSetMode() {
        return preferences.getWorkingSetMode();
    }

    /**
     * Re-builds the contents of the working set if the working set has been modified externally.
     */
    private void ensureWorkingSet() {
        // A non-null workingSet means the cached lists are current; resetWorkingSet nulls it to
        // force this rebuild.
        if (workingSet != null) {
            return;
        }
        IWorkingSet ws = workingSetManager.getWorkingSet(workingSetName);
        if (ws == null) {
            ws = workingSetManager.createWorkingSet(workingSetName, new IAdaptable[0]);
            // The JDT Java working set page id lets the set be edited in the Java working set
            // dialog.
            ws.setId("org.eclipse.jdt.ui.JavaWorkingSetPage");
            workingSetManager.addWorkingSet(ws);
        }
        workingSet = ws;
        elements = ws.getElements();
        rebuildLists(elements);
    }


    public IWorkingSet getWorkingSet() {
        ensureWorkingSet();
        return workingSet;
    }

    public void setElements2(IAdaptable[] adaptables) {
        // Resetting after setting elements makes the next read rebuild the lists from the new
        // contents.
        getWorkingSet().setElements(adaptables);
        resetWorkingSet();
    }


    /**
     * The returned view is unmodifiable but live: it changes when the lists are next rebuilt.
     */
    public List getCompilationUnitFiles() {
        ensureWorkingSet();
        return Collections.unmodifiableList(compilationUnitFiles);
    }

    public List getPackageFiles() {
        ensureWorkingSet();
        return Collections.unmodifiableList(packageFiles);
    }

    public List getProjectFiles() {
        ensureWorkingSet();
        return Collections.unmodifiableList(projectFiles);
    }


    public void toggleElements(List resources, IProgressMonitor monitor) throws CoreException {
        ensureWorkingSet();
        for (Iterator iter = resources.iterator(); iter.hasNext();) {
            Object o  = iter.next();
            IJavaElement element = toJavaElement(o);
            if (element == null) {
                continue;
            }
            // Membership is toggled, so an element listed twice in resources ends up unchanged.
            if (selectedElements.contains(element)) {
                selectedElements.remove(element);
            } else {
                selectedElements.add(element);
            }

            // touch reports the resource to the workspace as modified.
            if (element.getResource() != null) element.getResource().touch(monitor);
        }
        setElements2((IAdaptable[]) selectedElements.toArray(new IAdaptable[selectedElements.size()]));
    }

    /**
     * Rebuilds the internal lists of selected packages, source files, and projects
     * Each item in the array must be an IAdaptable
     */
    private void rebuildLists(IAdaptable[] adaptables) {
        // Elements are kept in selectedElements even without a resource or a resolvable canonical
        // file; they just add no entry to the three file lists.
        selectedElements = new ArrayList(adaptables.length);
        compilationUnitFiles.clear();
        packageFiles.clear();
        projectFiles.clear();

        for (int i = 0; i < adaptables.length; i++) {
            IJavaElement javaElement = toJavaElement(adaptables[i]);
            if (javaElement == null) {
                continue;
            }
            IResource resource = javaElement.getResource();
            selectedElements.add(javaElement);
            if (resource != null) {
                try {
                    // Canonical files let containsFile compare with File.equals, so a file name
                    // must already be canonical to match.
                    File f = resource.getLocation().toFile().getCanonicalFile();
                    if (javaElement instanceof IPackageFragment) {
                        packageFiles.add(f);
                    } else if (javaElement instanceof ICompilationUnit) {
                        compilationUnitFiles.add(f);
                    } else if (javaElement instanceof IJavaProject || javaElement instanceof IPackageFragmentRoot) {
                        projectFiles.add(f);
                    }
                } catch (IOException e) {
                    // skip elements whose canonical file cannot be resolved
                }
            }
        }
    }


    /**
     * Determines whether the given file is a member of the working set.
     *
     * @param fileName absolute file name to check.  This string is not checked to see
     * whether it represents a valid path name or not.
     */
    private boolean containsFile(String fileName) {
        ensureWorkingSet();
        final File file = new File(fileName);
        // Compilation units match exactly; packages match only direct children, e.g. package dir
        // /w/src/a accepts /w/src/a/B.java but not /w/src/a/b/C.java; projects and package roots
        // match their own path and any name inside their folder.
        for (int i = 0; i < compilationUnitFiles.size(); i++) {
            File f = (File) compilationUnitFiles.get(i);
            if (f.equals(file)) {
                return true;
            }
        }
        for (int i = 0; i < packageFiles.size(); i++) {
            File f = (File) packageFiles.get(i);
            if (f.equals(file.getParentFile())) {
                return true;
            }
        }
        for (int i = 0; i < projectFiles.size(); i++) {
            File f = (File) projectFiles.get(i);
            String prjPath = f.getPath();
            if (fileName.equals(prjPath)
                    || fileName.startsWith(prjPath.endsWith(File.separator) ? prjPath : prjPath + File.separator)) {
                return true;
            }
        }
        return false;
    }

    private static IJavaElement toJavaElement(Object o) {
        if (o == null) {
            return null;
        }
        if (!(o instanceof IAdaptable)) {
            return null;
        }
        // The IJavaElement class is loaded once by name and cached in javaElementClass; a null
        // adapter result is treated as a non-Java element.
        return (IJavaElement) ((IAdaptable) o).getAdapter(javaElementClass == null ? (javaElementClass = loadClass("org.eclipse.jdt.core.IJavaElement")) : javaElementClass);
    }


    public FilterChain getRunInfoFilter() {
        return runInfoFilter;
    }

    private class MyRunInfoFilter implements RunInfoFilter {
        public CoverageData.RunInfo apply(final CoverageData.RunInfo info) {
            // The mode is read on every call, so switching the preference takes effect without
            // rebuilding the filter.
            if (!isWorkingSetMode()) {
                return info;
            }

            final List filtered = new ArrayList(info.getVersion());
            for (int i = 0; i < info.getVersion(); i++) {
                FileInfo fileInfo = info.getFileInfo(i);
                if (containsFile(fileInfo.getPackageName())) {
                    filtered.add(fileInfo);
                }
            }

            // A view holding only the matching files; run count and timestamp come from the
            // original run.
            return new RunInfo() {
                private final List files;

                {
                    files = filtered;
                }

                public int getVersion() {
                    return files.size();
                }

                public int getTotalCount() {
                    return info.getTotalCount();
                }

                public long getTimestamp() {
                    return info.getTimestamp();
                }

                public FileInfo getFileInfo(int i) {
                    return (FileInfo) files.get(i);
                }
            };
        }
    }

    static Class javaElementClass;

    /**
     * Registers a property listener with the working set manager.
     */
    private void registerListener() {
        IPropertyChangeListener pcl = new IPropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent event) {
                boolean change = false;
                String property = event.getProperty();
                // Content changes and removals count only for this set's name; any rename resets,
                // since it may be this set that was renamed.
                if ("workingSetContentChange".equals(property)) {
                    IWorkingSet wset = (IWorkingSet) event.getNewValue();
                    if (wset.getName().equals(workingSetName)) {
                        change = true;
                    }
                } else if ("workingSetNameChange".equals(property)) {
                    change = true;
                } else if ("workingSetRemove".equals(property)) {
                    IWorkingSet oldWs = (IWorkingSet) event.getOldValue();
                    if (oldWs.getName().equals(workingSetName)) {
                        change = true;
                    }
                }
                if (change) {
                    resetWorkingSet();
                }
            }
        };

        workingSetManager.addPropertyChangeListener(pcl);
    }

    private void resetWorkingSet() {
        workingSet = null;
    }


    static Class loadClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException cnfe) {
            throw new NoClassDefFoundError(cnfe.getMessage());
        }
    }
}
