/*
 * Maintains a named Eclipse working set of Java elements and turns it into a coverage filter.
 * Elements are loaded lazily from the working set manager, which creates the set if it is absent.
 * classifyElements then sorts them into canonical source files, package directories and project or
 * root directories. The chain returned by getFilter wraps coverage data so that each run keeps
 * only files whose path isIncluded against those lists, and only while the working set preference
 * is enabled. Toggling elements, or a relevant manager change event, nulls the cached set so that
 * the next getter reloads and reclassifies.
 */
package com.evbevex.clover.eclipse;

import com.evbevex.clover.CoverageInfo;
import com.evbevex.clover.filter.FilterBase;
import com.evbevex.clover.filter.FilterChain;
import com.evbevex.clover.filter.FilterHolder;
import com.evbevex.clover.filter.FilteredProjectInfo;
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

public class CloverWorkingSet {

    /**
     * The name is both the lookup key in the manager and the value that change events are compared
     * against.
     */
    private String workingSetName = "Clover WorkingSet";

    private final IWorkingSetManager workingSetManager;
    private final FilterChain filterChain;

    private final BuildPreferences preferences =  new BuildPreferences(CloverPlugin.getDefault().getPreferenceStore());

    private IWorkingSet workingSet;
    private IAdaptable[] elements;
    /**
     * Java elements currently in the set. classifyElements rebuilds this list, and toggleElements
     * edits it in place before writing it back to the working set.
     */
    private List selectedElements;

    /**
     * Canonical File lists filled by classifyElements. They are only valid after loadWorkingSet,
     * which every public getter calls first.
     */
    private final List sourceFiles = new ArrayList();
    private final List packageDirs = new ArrayList();
    private final List projectDirs = new ArrayList();

    public CloverWorkingSet(IWorkingSetManager workingSetManager) {
        this.workingSetManager = workingSetManager;
        // The chain always wraps incoming coverage in a FilteredProjectInfo that uses the
        // working-set run filter, with the holder and base filter left null.
        RunInfoFilter filter = new MyRunInfoFilter();
        filterChain = new FilterChain() {
            private final RunInfoFilter infoFilter = filter;
            private final FilterHolder holder = null;
            private final FilterBase baseFilter = null;

            public CoverageInfo apply(CoverageInfo dbProjectInfo) {
                return new FilteredProjectInfo(dbProjectInfo, infoFilter, holder, baseFilter);
            }
        };

        // Registers the listener that invalidates the cached set when the manager reports changes
        // concerning it.
        addChangeListener();
    }

    public boolean isEnabled() {
        return preferences.isWorkingSetEnabled();
    }

    private void loadWorkingSet() {
        // workingSet doubles as the cache flag: non-null means the lists already match it, and
        // clearCache sets it to null to force a reload.
        if (workingSet != null) {
            return;
        }
        IWorkingSet ws = workingSetManager.getWorkingSet(workingSetName);
        if (ws == null) {
            // When no set with this name exists, an empty one is created, given the Java working
            // set page id and registered with the manager.
            ws = workingSetManager.createWorkingSet(workingSetName, new IAdaptable[0]);
            ws.setId("org.eclipse.jdt.ui.JavaWorkingSetPage");
            workingSetManager.addWorkingSet(ws);
        }
        workingSet = ws;
        elements = ws.getElements();
        classifyElements(elements);
    }

    public IWorkingSet getWorkingSet() {
        loadWorkingSet();
        return workingSet;
    }

    public void updateElements(IAdaptable[] elements) {
        // Writing through getWorkingSet guarantees a set exists. Clearing the cache afterwards
        // makes the next getter reclassify from the new elements.
        getWorkingSet().setElements(elements);
        clearCache();
    }

    public List getSourceFiles() {
        loadWorkingSet();
        // Callers get read-only views over the live lists, which a later reload clears and refills
        // in place.
        return Collections.unmodifiableList(sourceFiles);
    }

    public List getPackageDirs() {
        loadWorkingSet();
        return Collections.unmodifiableList(packageDirs);
    }

    public List getProjectDirs() {
        loadWorkingSet();
        return Collections.unmodifiableList(projectDirs);
    }

    public void toggleElements(List elementsToToggle, IProgressMonitor monitor) throws CoreException {
        loadWorkingSet();
        for (Iterator it = elementsToToggle.iterator(); it.hasNext();) {
            Object object = it.next();
            // Objects that do not adapt to IJavaElement are skipped. Every other element flips
            // membership: a present one is removed and an absent one is added, so listing the same
            // element twice leaves it unchanged.
            IJavaElement element = toJavaElement(object);
            if (element == null) {
                continue;
            }
            if (selectedElements.contains(element)) {
                selectedElements.remove(element);
            } else {
                selectedElements.add(element);
            }
            // touch the element marked for rebuild
            if (element.getResource() != null) {
                // Elements without a resource are still toggled but are not touched.
                element.getResource().touch(monitor);
            }
        }
        // The whole resulting list, not just the toggled items, replaces the set's elements.
        IAdaptable[] elts = new IAdaptable[selectedElements.size()];
        selectedElements.toArray(elts);
        updateElements(elts);
    }

  private void classifyElements(IAdaptable[] elements) {
    // Every adaptable Java element is kept in selectedElements. Only those with a filesystem
    // location reach the path lists, canonicalised so that later File comparisons resolve relative
    // segments and links. Other element kinds are selected but land in no list, and an IOException
    // from canonicalisation drops only that element's path.
    selectedElements = new ArrayList(elements.length);
    sourceFiles.clear();
    packageDirs.clear();
    projectDirs.clear();
    for (int i = 0; i < elements.length; i++) {
      IJavaElement element = toJavaElement(elements[i]);
      if (element == null) {
        continue;
      }
      final IResource resource = element.getResource();
      selectedElements.add(element);
      if (resource != null && resource.getLocation() != null) {
        try {
          File file = resource.getLocation().toFile();
          file = file == null ? null : file.getCanonicalFile();
          if (file != null) {
            if (element instanceof IPackageFragment) {
              packageDirs.add(file);
            } else if (element instanceof ICompilationUnit) {
              sourceFiles.add(file);
            } else if (element instanceof IJavaProject || element instanceof IPackageFragmentRoot) {
              projectDirs.add(file);
            }
          }
        } catch (IOException e) {
          // ignore
        }
      }
    }
  }

  /**
   * Matches are tried in this order: an exact source file; a file whose direct parent is a
   * selected package directory, so subpackages do not match; then a project or root path that is
   * the path itself or a whole-directory prefix of it. For example, with project dir /w/p, the
   * path /w/p/src/A.java passes the third test, and /w/p2/A.java does not.
   */
  private boolean isIncluded(String path) {
    loadWorkingSet();
    File file = new File(path);
    for (int i = 0; i < sourceFiles.size(); i++) {
      File source = (File) sourceFiles.get(i);
      if (source.equals(file)) {
        return true;
      }
    }
    for (int i = 0; i < packageDirs.size(); i++) {
      File pckge = (File) packageDirs.get(i);
      if (pckge.equals(file.getParentFile())) {
        return true;
      }
    }
    for (int i = 0; i < projectDirs.size(); i++) {
      File prj = (File) projectDirs.get(i);
      String prjPath = prj.getPath();
      if (path.equals(prjPath)
          || path.startsWith(prjPath.endsWith(File.separator) ? prjPath : prjPath + File.separator)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Returns null for null, for objects that are not adaptable, and when the adapter lookup yields
   * nothing.
   */
  private static IJavaElement toJavaElement(Object object) {
    if (object == null) {
      return null;
    }
    if (object instanceof IAdaptable) {
      return (IJavaElement) ((IAdaptable) object).getAdapter(IJavaElement.class);
    }
    return null;
  }

  public FilterChain getFilter() {
    return filterChain;
  }

  private void addChangeListener() {
    workingSetManager.addPropertyChangeListener(new IPropertyChangeListener() {
      public void propertyChange(final PropertyChangeEvent event) {
        boolean clear = false;
        final String property = event.getProperty();
        // Content changes and removals clear the cache only when they concern the set with this
        // name. Any rename clears it unconditionally.
        if (IWorkingSetManager.CHANGE_WORKING_SET_CONTENT_CHANGE.equals(property)) {
          IWorkingSet set = (IWorkingSet) event.getNewValue();
          if (set.getName().equals(workingSetName)) {
            clear = true;
          }
        } else if (IWorkingSetManager.CHANGE_WORKING_SET_NAME_CHANGE.equals(property)) {
          clear = true;
        } else if (IWorkingSetManager.CHANGE_WORKING_SET_REMOVE.equals(property)) {
          IWorkingSet set = (IWorkingSet) event.getOldValue();
          if (set.getName().equals(workingSetName)) {
            clear = true;
          }
        }
        if (clear) {
          clearCache();
        }
      }
    });
  }

  private void clearCache() {
    this.workingSet = null;
  }

  private class MyRunInfoFilter implements RunInfoFilter {
    public CoverageInfo.RunInfo filter(final CoverageInfo.RunInfo dbRunInfo) {
      // When the preference is off, the run info passes through unchanged.
      if (!isEnabled()) {
        return dbRunInfo;
      }
      // Keeps the FileInfo entries at indices 0 to getVersion()-1 whose getPackageName value
      // passes isIncluded. The returned wrapper reports the kept count from getVersion and
      // delegates total count and timestamp to the original. For example, 5 entries with 2 kept
      // gives getVersion 2 and valid getFileInfo indices 0 and 1.
      final List list = new ArrayList(dbRunInfo.getVersion());
      for (int i = 0; i < dbRunInfo.getVersion(); i++) {
        CoverageInfo.FileInfo fileInfo = dbRunInfo.getFileInfo(i);
        if (isIncluded(fileInfo.getPackageName())) {
          list.add(fileInfo);
        }
      }
      return new CoverageInfo.RunInfo() {
        private final List files = list;
        private final CoverageInfo.RunInfo runInfo = dbRunInfo;

        public int getVersion() {
          return files.size();
        }

        public int getTotalCount() {
          return runInfo.getTotalCount();
        }

        public long getTimestamp() {
          return runInfo.getTimestamp();
        }

        public CoverageInfo.FileInfo getFileInfo(int i) {
          return (CoverageInfo.FileInfo) files.get(i);
        }
      };
    }
  }
}
