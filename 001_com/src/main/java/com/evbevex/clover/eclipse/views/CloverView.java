/*
 * Shows the workspace as a tree with a coverage metrics panel beneath it, and routes tree
 * selection to both the metrics panel and a composite of action groups. init stores the restore
 * memento, createPartControl later reads it to pick the tree layout, and saveState writes it back.
 * Every selection change refreshes the action context and the metrics, which are also refreshed
 * after full or per-project tree refreshes. Double-clicks open class nodes in the Java editor and
 * toggle package nodes. Outside collaborators reach the tree through refresh, add and remove
 * methods and through the flat-view toggle.
 */
package com.evbevex.clover.eclipse.views;

import com.evbevex.clover.eclipse.CloverPlugin;
import com.evbevex.clover.eclipse.actions.CloverActionGroup;
import com.evbevex.clover.eclipse.actions.LayoutActionGroup;
import com.evbevex.clover.eclipse.actions.StatusCollector;
import com.evbevex.clover.eclipse.model.WrapperNode;
import com.evbevex.clover.eclipse.views.ProjectTreeContentProvider.ClassNode;
import com.evbevex.clover.eclipse.views.ProjectTreeContentProvider.PackageNode;
import com.evbevex.clover.eclipse.views.ProjectTreeContentProvider.ProjectNode;
import com.evbevex.clover.reporting.jfc.CoverageSession;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.internal.ui.actions.CompositeActionGroup;
import org.eclipse.jdt.ui.JavaUI;
import org.eclipse.jdt.ui.actions.ProjectActionGroup;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.viewers.DecoratingLabelProvider;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ILabelDecorator;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.IViewSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.actions.ActionContext;
import org.eclipse.ui.model.WorkbenchLabelProvider;
import org.eclipse.ui.part.ViewPart;

/**
 * Tree view of the workspace projects, with a metrics panel showing the
 * coverage of the selected element.
 */

public class CloverView extends ViewPart {

    public static final String VIEW_ID = "com.evbevex.clover.eclipse.views.CloverView";

    /**
     * Memento key for the tree layout, stored as 1 or 0.
     */
    private static final String FLATNESS_KEY = "flatness";

    private TreeViewer treeViewer;
    /**
     * This is null when the view opens without saved state, and it is only read once, when the
     * tree viewer is created.
     */
    private IMemento memento;
    /**
     * Created eagerly, but its widgets only exist after buildPanel runs in createPartControl.
     */
    private MetricsPanel metricsPanel = new MetricsPanel();

    private Action doubleClickAction;

    private ProjectTreeContentProvider contentProvider;
    private LayoutActionGroup analysisActionGroup;
    private CloverActionGroup cloverActionGroup;

    /**
     * This holds the Clover, layout and project action groups, so that context, menus and action
     * bars are handled through one object.
     */
    private final CompositeActionGroup actionGroups = new CompositeActionGroup();


    public void init(IViewSite site, IMemento memento) throws PartInitException {
        super.init(site, memento);
        // init runs before createPartControl, so keeping the memento here lets createTreeViewer
        // restore the saved layout.
        this.memento = memento; // hold onto this for later
    }

    public void saveState(IMemento memento) {
        super.saveState(memento);
        // The stored value is the content provider's isHierarchical flag, written as 1 or 0.
        if (contentProvider != null) { // can be null if save occurs before init??? guard against this
            memento.putInteger(FLATNESS_KEY, contentProvider.isHierarchical() ? 1 : 0);
        }
    }

    /**
     * This is a callback that will allow us
     * to create the viewer and initialize it.
     */
    public void createPartControl(Composite parent) {
        // Zero margins and spacing let the tree and the metrics panel fill the view edge to edge
        // in a single column.
        GridLayout layout = new GridLayout(1, true);
        layout.horizontalSpacing = 0;
        layout.verticalSpacing = 0;
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        parent.setLayout(layout);

        // The tree must exist first, because the selection provider, menus, double-click handler
        // and action context all use treeViewer.
        createTreeViewer(parent);
        GridData gridData = createFillGridData();
        // Only the tree grabs extra vertical space, so the metrics panel keeps its natural height
        // at the bottom.
        gridData.grabExcessVerticalSpace = true;
        gridData.verticalAlignment = GridData.FILL;
        treeViewer.getControl().setLayoutData(gridData);

        Composite composite = new Composite(parent, SWT.NONE);
        metricsPanel.buildPanel(composite);
        composite.setLayoutData(createFillGridData());

        getSite().setSelectionProvider(treeViewer);
        // Actions must be created before the context menu and action bars are set up, because both
        // are filled from actionGroups.
        createActions();
        createContextMenu();
        addDoubleClickHandler();
        initActionBars();

        // set action context
        updateActionContext((IStructuredSelection) treeViewer.getSelection());

        addSelectionListener();

        CloverPlugin.getInstance().startEditorTracking();
    }

    public void dispose() {
        analysisActionGroup.dispose();
        cloverActionGroup.dispose();
        actionGroups.dispose();
        super.dispose();
    }

    private GridData createFillGridData() {
        GridData gridData;
        gridData = new GridData();
        gridData.horizontalAlignment = GridData.FILL;
        gridData.grabExcessHorizontalSpace = true;
        return gridData;
    }

    /**
     * Without a memento the tree starts flat. With a memento, a stored 1 gives flat=true, while a
     * stored 0 or a missing key gives false.
     */
    private void createTreeViewer(Composite parent) {
        treeViewer = new TreeViewer(parent, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL);
        boolean flat = true;
        if (memento != null) {
            final Integer flatnessSetting = memento.getInteger(FLATNESS_KEY);
            flat = flatnessSetting != null && flatnessSetting.intValue() != 0;
        }
        contentProvider = new ProjectTreeContentProvider(this, flat);
        treeViewer.setContentProvider(contentProvider);
        treeViewer.setLabelProvider(createLabelProvider());
        treeViewer.setSorter(new NameSorter());
        // The workspace is the root input, which is why addNode attaches project nodes directly
        // under it.
        treeViewer.setInput(ResourcesPlugin.getWorkspace());
    }

    private DecoratingLabelProvider createLabelProvider() {
        // this allows projects with the Clover nature to be decorated (with the clover logo)
        ILabelDecorator decorator
                = CloverPlugin.getInstance().getWorkbench().getDecoratorManager().getLabelDecorator();
        // Wrapping the plain provider with the workbench decorator lets registered decorators,
        // such as the project overlay, add icons to tree labels.
        return new DecoratingLabelProvider(new ViewLabelProvider(), decorator);
    }

    private void addSelectionListener() {
        treeViewer.addSelectionChangedListener(new ISelectionChangedListener() {
            public void selectionChanged(SelectionChangedEvent event) {
                IStructuredSelection sel =
                        (IStructuredSelection) event.getSelection();
                // Action groups are updated before the metrics, so enablement follows the
                // selection even if the metrics update fails.
                updateActionContext(sel);
                updateMetrics();
            }

        });
    }

    /**
     * Update this views metrics panel for the selected object.
     */
    private void updateMetrics() {
        // Only the first selected element is shown, and a selection that is empty or not a
        // WrapperNode clears the panel by passing null.
        Object selected = getSelectedElement();
        if (selected instanceof WrapperNode) {
            WrapperNode wrapperNode = (WrapperNode) selected;
            metricsPanel.showNode(wrapperNode.getNodeWrapper());
        } else {
            metricsPanel.showNode((CoverageSession.NodeWrapper) null);
        }
    }

    /**
     * Pass the current selection to the contained action groups.
     */
    private void updateActionContext(IStructuredSelection sel) {
        if (actionGroups != null) {
            actionGroups.setContext(new ActionContext(sel));
            actionGroups.updateActionBars();
        }
    }

    private void createContextMenu() {
        // Create menu manager.
        MenuManager menuMgr = new MenuManager("#PopupMenu");
        // The menu is emptied before every showing, so the listener below rebuilds it each time
        // from the current selection.
        menuMgr.setRemoveAllWhenShown(true);
        menuMgr.addMenuListener(new IMenuListener() {
            public void menuAboutToShow(IMenuManager mgr) {
                actionGroups.setContext(new ActionContext(treeViewer.getSelection()));

                // These named separators are added before the groups fill the menu, so the groups
                // and other contributors have anchors to insert into. "additions" is the standard
                // group used by contributions registered through registerContextMenu.
                addSeparators(mgr);

                actionGroups.fillContextMenu(mgr);
            }


        });
        Menu menu = menuMgr.createContextMenu(treeViewer.getControl());
        treeViewer.getControl().setMenu(menu);
        getSite().registerContextMenu(menuMgr, treeViewer);
    }

    private static void addSeparators(IMenuManager mgr) {
        mgr.add(new Separator("clover.main"));
        mgr.add(new Separator("group.build"));
        mgr.add(new Separator("additions"));
        mgr.add(new Separator("group.properties"));
    }

    private void initActionBars() {
        IActionBars bars = getViewSite().getActionBars();
        actionGroups.fillActionBars(bars);
    }

    /**
     * Both Clover groups are kept in fields as well as being added to the composite, so that
     * dispose can reach them directly.
     */
    private void createActions() {
        cloverActionGroup = new CloverActionGroup(this);
        analysisActionGroup = new LayoutActionGroup(this);

        actionGroups.addGroup(cloverActionGroup);
        actionGroups.addGroup(analysisActionGroup);

        actionGroups.addGroup(new ProjectActionGroup(this));

        // Class nodes open in the Java editor, package nodes flip their expanded state, and any
        // other node does nothing.
        doubleClickAction = new Action() {
            public void run() {
                Object obj = getSelectedElement();
                if (obj instanceof ClassNode) {
                    ClassNode classNode = (ClassNode) obj;
                    openClassInEditor(classNode);
                } else if (obj instanceof PackageNode) {
                    // if this method is called, then we can assume that the object is selected and therefore
                    // it makes sense to toggle expanded state
                    treeViewer.setExpandedState(obj, !treeViewer.getExpandedState(obj));
                }
            }
        };
    }

    /**
     * This returns the first element of a possibly multiple selection, or null when nothing is
     * selected.
     */
    public Object getSelectedElement() {
        IStructuredSelection sel = (IStructuredSelection) treeViewer.getSelection();
        return sel.getFirstElement();
    }

    private void openClassInEditor(ClassNode classNode) {
        try {
            IEditorPart part = JavaUI.openInEditor(classNode.getJavaElement());
            // Revealing after opening scrolls the editor to the class itself rather than leaving
            // it at the top of the file.
            JavaUI.revealInEditor(part, classNode.getJavaElement());
        } catch (PartInitException e) {
            // Failures are logged and not rethrown, so a double-click never raises an error into
            // the viewer.
            CloverPlugin.logError("unexpected error", e);
        } catch (JavaModelException e) {
            CloverPlugin.logError("unexpected error", e);
        }
    }

    /**
     * This only acts when the first selected element is a project node; otherwise it returns
     * without touching the monitor or the collector.
     */
    public void runProjectTask(IProgressMonitor monitor, StatusCollector problems) {
        Object obj = getSelectedElement();
        if (obj instanceof ProjectNode) {
            ProjectNode projectNode = (ProjectNode) obj;
            CloverPlugin.getProjectData(projectNode.getProject()).runInstrumentation(monitor, problems);
        }
    }

    private void addDoubleClickHandler() {
        treeViewer.addDoubleClickListener(new IDoubleClickListener() {
            public void doubleClick(DoubleClickEvent event) {
                doubleClickAction.run();
            }
        });
    }

    /**
     * Passing the focus request to the viewer's control.
     */
    public void setFocus() {
        treeViewer.getControl().setFocus();
    }

    /**
     * The sorter orders by category first (packages 0, classes 1, everything else 2) and only then
     * by label, so packages are listed before classes.
     */
    private static class NameSorter extends ViewerSorter {
        public int category(Object element) {
            if (element instanceof PackageNode)
                return 0;

            if (element instanceof ClassNode)
                return 1;

            return 2;
        }
    }

    private static class ViewLabelProvider extends LabelProvider {
        private final WorkbenchLabelProvider workbenchProvider = new WorkbenchLabelProvider();

        public String getText(Object obj) {
            return obj == null ? "<null>" : obj.toString();
        }

        public void dispose() {
            workbenchProvider.dispose();
            super.dispose();
        }

        /**
         * For a wrapper node the icon is looked up from its Java element, falling back to the
         * wrapper itself when that element is null. Package nodes are the exception and always use
         * the registry's "package_obj" image.
         */
        public Image getImage(Object obj) {
            if (obj instanceof WrapperNode) {
                WrapperNode wrapper = (WrapperNode) obj;
                IJavaElement elt = wrapper.getJavaElement();
                if (elt != null) {
                    obj = elt;
                }
                if (wrapper instanceof PackageNode) {
                    return CloverPlugin.getInstance().getImageRegistry().get("package_obj");
                }


            }

            return workbenchProvider.getImage(obj);
        }
    }


    /**
     * This returns the content provider's isHierarchical flag, which toggleFlatView inverts.
     */
    public boolean isFlatView() {
        return contentProvider.isHierarchical();
    }

    public void toggleFlatView() {
        contentProvider.setHierarchical(!isFlatView());
        refreshView();
    }

    public void refreshView() {
        // Passing true also refreshes labels, and the metrics are reloaded because the selected
        // node's data may have changed.
        treeViewer.refresh(true);
        updateMetrics();
    }

    public void refreshNode(ProjectNode node) {
        // This refreshes only the given project's subtree, which is cheaper than refreshView.
        treeViewer.refresh(node);
        updateMetrics();
    }

    protected void removeNode(ProjectNode projectNode) {
        treeViewer.remove(projectNode);
    }

    protected void addNode(ProjectNode node) {
        treeViewer.add(ResourcesPlugin.getWorkspace(), node);
    }

    public TreeViewer getTreeViewer() {
        return treeViewer;
    }
}
