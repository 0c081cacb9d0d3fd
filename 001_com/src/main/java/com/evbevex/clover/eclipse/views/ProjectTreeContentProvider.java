/*
 * Supplies a JFace tree viewer with one node per workspace project, each wrapping a Swing coverage
 * tree taken from that project's Clover coverage session, and keeps those nodes current. A
 * workspace resource listener gathers the top-level deltas and replays them on the UI thread,
 * where each project delta refreshes, adds or removes a cached node and tells the view. Nodes are
 * cached per project in nodesByProject. The first lookup of a node subscribes it to its Clover
 * project's changes. A dispose listener on the tree control, or removal of the project, undoes
 * that subscription. Nested package and class wrappers turn the coverage tree's children into
 * viewer elements.
 */
package com.evbevex.clover.eclipse.views;

import com.evbevex.clover.CoverageSummary;
import com.evbevex.clover.eclipse.CloverPlugin;
import com.evbevex.clover.eclipse.CloverProject;
import com.evbevex.clover.eclipse.model.WrapperNode;
import com.evbevex.clover.reporting.jfc.CoverageSession;
import com.evbevex.clover.reporting.util.CoverageFormat;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.tree.DefaultMutableTreeNode;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;

public class ProjectTreeContentProvider implements ITreeContentProvider {
    /**
     * Supplies the tree viewer whose control anchors every dispose listener here, and receives the
     * refresh, add and remove notifications for project nodes.
     */
    private final CloverView view;
    /**
     * Returned by isHierarchical; createProjectNode passes its negation to the coverage session's
     * getTree, and setHierarchical overwrites it and rebuilds every cached node.
     */
    private boolean flatView;

    /**
     * Builds the coverage tree for one project; when the project is closed, the license check
     * fails or the session yields null, it returns an empty DefaultMutableTreeNode, so a
     * ProjectNode always wraps a non-null tree.
     */
    private DefaultMutableTreeNode createProjectNode(IProject project) {
        DefaultMutableTreeNode rootNode = null;
        if (project.isOpen() && CloverPlugin.isLicenseValid()) {
            final CloverProject cloverProject = CloverPlugin.getProjectData(project);
            rootNode = cloverProject.getCoverageSession().getTree(!isHierarchical());
        }
        return rootNode != null ? rootNode : new DefaultMutableTreeNode();
    }

    /**
     * The fields must be set before registering, because the listener setup reaches the tree
     * viewer's control through view, so that control must already exist.
     */
    public ProjectTreeContentProvider(CloverView view, boolean flat) {
        flatView = flat;
        this.view = view;
        registerWorkspaceListener();
    }

    private void registerWorkspaceListener() {
        // register listener with workspace
        final IResourceChangeListener listener = new IResourceChangeListener() {
            // Resource events can arrive on a non-UI thread, so this only gathers the top-level
            // deltas (one per affected project under the workspace root) and hands them to
            // forwardDeltas; events with no delta, such as pre-close or pre-delete notifications,
            // are ignored.
            public void resourceChanged(IResourceChangeEvent event) {
                if (view.getTreeViewer().getControl().isDisposed()) {
                    return;
                }

                IResourceDelta delta = event.getDelta();
                if (delta == null) {
                    return;
                }

                forwardDeltas(delta.getAffectedChildren());
            }
        };
        final IWorkspace workspace = ResourcesPlugin.getWorkspace();
        workspace.addResourceChangeListener(listener);

        // make sure that the listener gets unregistered
        // when our root control gets disposed.
        addDisposeListener(new DisposeListener() {
            public void widgetDisposed(DisposeEvent e) {
                workspace.removeResourceChangeListener(listener);
            }
        });
    }

    private void forwardDeltas(final IResourceDelta[] deltas) {
        // asyncExec queues the loop on the display's UI thread, where the viewer and nodes may be
        // touched; the resource listener returns without waiting for it.
        view.getSite().getShell().getDisplay().asyncExec(new Runnable() {
            public void run() {
                for (int i = 0; i < deltas.length; i++) {
                    IResourceDelta delta = deltas[i];
                    forwardDelta(delta);
                }
            }
        });
    }

    /**
     * Only project-level deltas are handled. The node is looked up or created first, so removing a
     * project never seen before briefly subscribes a node before removeProjectNode undoes it. A
     * CHANGED delta without the OPEN flag, such as an edit inside the project, leaves the node as
     * it is.
     */
    private void forwardDelta(IResourceDelta delta) {
        IResource resource = delta.getResource();
        if (!(resource instanceof IProject)) {
            return;
        }

        final IProject project = (IProject) resource;
        ProjectNode projectNode = getOrCreateProjectNode(project);

        if (delta.getKind() == IResourceDelta.CHANGED) {
            if ((delta.getFlags() & IResourceDelta.OPEN) != 0) {
                // project opened or closed, need to recalculate node
                projectNode.refresh();
                view.refreshNode(projectNode);
            }
        } else if (delta.getKind() == IResourceDelta.ADDED) {
            projectNode.refresh();
            view.addNode(projectNode);
        } else if (delta.getKind() == IResourceDelta.REMOVED) {
            removeProjectNode(project);
            view.removeNode(projectNode);
        }
    }

    /**
     * Only WrapperNode elements have children; any other element yields an empty array, which
     * hasChildren mirrors by returning false.
     */
    public Object[] getChildren(Object o) {
        if (o instanceof WrapperNode) {
            return ((WrapperNode) o).getChildren();
        }

        return new Object[0];
    }

    public Object getParent(Object o) {
        return null;
    }

    public boolean hasChildren(Object o) {
        if (o instanceof WrapperNode) {
            return ((WrapperNode) o).hasChildren();
        }

        return false;
    }

    /**
     * With the workspace as input, the top level is one node per project; any other input is
     * treated like an expanded element.
     */
    public Object[] getElements(Object o) {
        if (o.equals(ResourcesPlugin.getWorkspace())) {
            return getProjectNodes();
        }

        return getChildren(o);
    }

    /**
     * Includes closed projects, which get a node wrapping an empty tree; repeated calls return the
     * same cached node objects.
     */
    private Object[] getProjectNodes() {
        IProject projects[] = ResourcesPlugin.getWorkspace().getRoot().getProjects();
        ProjectNode[] projectNodes = new ProjectNode[projects.length];
        for (int i = 0; i < projectNodes.length; i++) {
            projectNodes[i] = getOrCreateProjectNode(projects[i]);
        }

        return projectNodes;
    }

    public void dispose() {
    }

    public void inputChanged(Viewer viewer, Object o, Object o1) {
    }

    public boolean isHierarchical() {
        return flatView;
    }

    /**
     * Only rebuilds the cached nodes' trees; no view refresh is issued from here.
     */
    public void setHierarchical(boolean b) {
        flatView = b;
        refreshAll();
    }

    private void refreshAll() {
        for (Iterator iterator = nodesByProject.values().iterator(); iterator.hasNext();) {
            ProjectNode node = (ProjectNode) iterator.next();
            node.refresh();
        }
    }

    /**
     * IProject to its cached ProjectNode; filled only by getOrCreateProjectNode and cleared per
     * project by removeProjectNode.
     */
    private final Map nodesByProject = new HashMap();

    /**
     * IProject to the dispose listener that unsubscribes that project's node.
     */
    private final Map disposersByProject = new HashMap();

    /**
     * Unsubscribes the node's Clover listener at once by calling its disposer with a null event,
     * then detaches that disposer so it does not run again when the control is disposed. If the
     * control is already disposed, its dispose listeners have already fired and only the map
     * entries are dropped.
     */
    private void removeProjectNode(IProject project) {
        nodesByProject.remove(project);
        DisposeListener disposer = (DisposeListener) disposersByProject.remove(project);
        if (disposer != null && !view.getTreeViewer().getControl().isDisposed()) {
            disposer.widgetDisposed(null);
            view.getTreeViewer().getControl().removeDisposeListener(disposer);
        }
    }

    /**
     * The first lookup also subscribes the new node to its Clover project's changes, and
     * unsubscribes it when the tree control is disposed or the project is removed. Later lookups
     * return the cached node.
     */
    private ProjectNode getOrCreateProjectNode(IProject project) {
        ProjectNode existing = (ProjectNode) nodesByProject.get(project);
        if (existing == null) {
            final ProjectNode newNode = new ProjectNode(project);
            nodesByProject.put(project, newNode);

            // register listener with the project's plugin data
            final CloverProject cloverProject = CloverPlugin.getProjectData(project);
            // Change callbacks that arrive after the tree control is gone are dropped; otherwise
            // the node rebuilds its tree from the current coverage session and the view redraws
            // it.
            final CloverProject.Listener listener = new CloverProject.Listener() {
                @Override
                public void onChange() {
                    if (view.getTreeViewer().getControl().isDisposed()) {
                        return;
                    }
                    newNode.refresh();
                    view.refreshNode(newNode);
                }
            };
            cloverProject.addListener(listener);

            // make sure that the listener gets unregistered
            // when our root control gets disposed.
            final DisposeListener disposer = new DisposeListener() {
                public void widgetDisposed(DisposeEvent e) {
                    cloverProject.removeListener(listener);
                }
            };
            disposersByProject.put(project, disposer);
            addDisposeListener(disposer);

            return newNode;
        }

        return existing;
    }

    private void addDisposeListener(DisposeListener listener) {
        view.getTreeViewer().getControl().addDisposeListener(listener);
    }

    /**
     * Wraps a package-level coverage tree node; a package has no Java element or resource of its
     * own, only the owning project.
     */
    public static class PackageNode extends WrapperNode {
        private final IJavaProject javaProject;

        public PackageNode(IJavaProject javaProject, DefaultMutableTreeNode packageNode) {
            super(packageNode);
            this.javaProject = javaProject;
        }

        public IProject getProject() {
            return javaProject.getProject();
        }

        public IJavaElement getJavaElement() {
            return null;
        }

        public IResource getResource() {
            return null;
        }

        /**
         * Class descriptors become a ClassNode carrying the IType found by its fully qualified
         * name, which is null when the Java model has no match; anything else becomes a nested
         * PackageNode. A JavaModelException from the lookup yields null instead of a child.
         */
        protected WrapperNode createChild(DefaultMutableTreeNode node) {
            CoverageSession.NodeWrapper nw = nodeWrapperOf(node);
            CoverageSummary childDescriptor = nw.getCoverageUnit();
            String fqn = getClassName(childDescriptor);

            try {
                if (childDescriptor.isClass()) {
                    IType type = javaProject.findType(fqn);
                    return new ClassNode(javaProject, type, node);
                }
                else {
                    return new PackageNode(javaProject, node);
                }
            }
            catch (JavaModelException e) {
                return null;
            }
        }
    }

    /**
     * Builds the name passed to findType: package "com.acme" and name "Foo" give "com.acme.Foo",
     * while the "default-pkg" package gives just "Foo".
     */
    private static String qualifiedClassName(CoverageSummary c) {
        String packageName = c.getPackage();
        String className;
        if ("default-pkg".equals(packageName)) {
            className = c.getName();
        }
        else {
            className = packageName + "." + c.getName();
        }
        return className;
    }

    /**
     * Wrapper for a class: createChild returns null for every tree child, and its resource is the
     * type's underlying resource.
     */
    public static class ClassNode extends WrapperNode {
        private final IType type;
        private final IJavaProject javaProject;

        public ClassNode(IJavaProject javaProject, IType type, DefaultMutableTreeNode node) {
            super(node);
            this.type = type;
            this.javaProject = javaProject;
        }

        protected WrapperNode createChild(DefaultMutableTreeNode node) {
            return null;
        }

        public IJavaElement getJavaElement() {
            return type;
        }

        /**
         * Null when no type was found or the Java model lookup fails.
         */
        public IResource getResource() {
            try {
                final IJavaElement element = getJavaElement();
                return element != null ? element.getUnderlyingResource() : null;
            }
            catch (JavaModelException e) {
                return null;
            }
        }

        public IProject getProject() {
            return javaProject.getProject();
        }
    }

    /**
     * An inner class rather than a static one, because building and refreshing its tree goes
     * through the enclosing provider's createProjectNode and flag.
     */
    public class ProjectNode extends WrapperNode {
        private final IProject project;

        public ProjectNode(IProject project) {
            super(getProjectTreeNode(ProjectTreeContentProvider.this, project));
            this.project = project;
        }

        public IJavaElement getJavaElement() {
            return JavaCore.create(project);
        }

        public IResource getResource() {
            return getProject();
        }

        /**
         * Replaces the wrapped tree with a freshly built one; callers notify the view separately.
         */
        void refresh() {
            setNode(getProjectTreeNode(ProjectTreeContentProvider.this, project));
        }

        protected WrapperNode createChild(DefaultMutableTreeNode node) {
            return new PackageNode(JavaCore.create(project), node);
        }

        /**
         * Viewer label: the project name followed by the formatted percentage of covered elements
         * in parentheses, or the bare name when no node wrapper is available.
         */
        public String toString() {
            CoverageSession.NodeWrapper wrapper = getNodeWrapper();
            if (wrapper != null) {
                return project.getName() + " (" + CoverageFormat.formatPercent(wrapper.getCoverageUnit().getPcElementsCovered()) + ")";
            }

            return project.getName();
        }

        public IProject getProject() {
            return project;
        }
    }

    /**
     * Package-level entry points that delegate to private members so that other code can reach
     * them.
     */
    static String getClassName(CoverageSummary childDescriptor) {
        return qualifiedClassName(childDescriptor);
    }

    static DefaultMutableTreeNode getProjectTreeNode(ProjectTreeContentProvider projectTreeContentProvider, IProject project) {
        return projectTreeContentProvider.createProjectNode(project);
    }

    static CloverView getView(ProjectTreeContentProvider projectTreeContentProvider) {
        return projectTreeContentProvider.view;
    }

    static void forwardDeltas(ProjectTreeContentProvider projectTreeContentProvider, IResourceDelta deltas[]) {
        projectTreeContentProvider.forwardDeltas(deltas);
    }

    static void forwardDelta(ProjectTreeContentProvider projectTreeContentProvider, IResourceDelta delta) {
        projectTreeContentProvider.forwardDelta(delta);
    }
}
