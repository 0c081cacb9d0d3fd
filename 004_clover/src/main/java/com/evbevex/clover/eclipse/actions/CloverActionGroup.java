/*
 * Builds the view's actions, places them in its pull-down menu, toolbar and context menu, and
 * enables or checks them for the current selection. fillActionBars installs the menus and toolbar
 * once. updateActionBars reads the selected node's project state and switches the project-specific
 * actions on or off. fillContextMenu expects the menu to already hold the group named by
 * menuGroupId.
 */
package com.evbevex.clover.eclipse.actions;

import com.evbevex.clover.context.BlockContextSet;
import com.evbevex.clover.context.ToggleableContextSet;
import com.evbevex.clover.eclipse.CloverPlugin;
import com.evbevex.clover.eclipse.CloverProject;
import com.evbevex.clover.eclipse.model.WrapperNode;
import com.evbevex.clover.eclipse.views.CloverView;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.ui.IContextMenuConstants;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IWorkbenchActionConstants;
import org.eclipse.ui.actions.ActionGroup;
import org.eclipse.ui.dialogs.PropertyDialogAction;

public class CloverActionGroup extends ActionGroup {


    /**
     * appendToGroup in fillContextMenu fails unless the context menu already contains a group with
     * this id.
     */
    public static final String menuGroupId = "clover.main";

    final Action recordAction;
    final Action instrumentAction;
    final Action filterAction;
    final Action enableAction;
    final Action refreshAction;
    final Action editWorkingSetAction;
    final Action clearAction;
    final Action rebuildAction;
    final DeleteCoverageAction deleteAction;
    final PropertyDialogAction propertiesAction;
    final AboutAction aboutAction;

    public CloverActionGroup(CloverView view) {
        Shell shell = view.getSite().getShell();
        // Tied to the view's viewer as its selection provider; it is the only action here that is
        // disposed explicitly.
        propertiesAction = new PropertyDialogAction(shell, view.getViewer());

        recordAction = new RecordAction(view);
        instrumentAction = new InstrumentAction(view);
        filterAction = new ContextFilterAction(view);
        enableAction = new EnableAction(view.getSite());
        deleteAction = new DeleteCoverageAction(view);
        aboutAction = new AboutAction(view);
        refreshAction = new RefreshAction(view);
        editWorkingSetAction = new EditWorkingSetAction(view);
        clearAction = new ClearWorkingSetAction(view);
        rebuildAction = new RebuildAction(view);
    }


    public void dispose() {
        propertiesAction.dispose();
        super.dispose();
    }

    public void fillActionBars(IActionBars actionBars) {
        super.fillActionBars(actionBars);
        // Registers the properties action as the workbench's global properties handler while this
        // view is active.
        actionBars.setGlobalActionHandler("properties", propertiesAction);
        addMenuItems(actionBars.getMenuManager());
        addToolBarItems(actionBars.getToolBarManager());
    }

    public void updateActionBars() {
        IStructuredSelection selection = (IStructuredSelection) getContext().getSelection();
        boolean singleSelection = selection.size() == 1;
        // Any selection other than a single one leaves node null, so every flag below stays false
        // and the project actions are disabled.
        Object node = singleSelection ? selection.getFirstElement() : null;

        boolean projectContext = false;
        boolean hasInstrBuilder = false;
        boolean hasCoverageData = false;
        boolean filterActive = false;
        if (node instanceof WrapperNode) {
            IProject project = ((WrapperNode) node).getProject();
            CloverProject projectData =
                    CloverPlugin.getProjectData(project);

            // If the query fails, projectContext stays false, which disables all project actions
            // as if no project were selected.
            try {
                projectContext = project.isOpen()
                        && project.hasNature(JavaCore.NATURE_ID);
            } catch (CoreException e) {
                // project does not exist
            }

            hasInstrBuilder = projectData.hasCloverBuilder();
            // Rebuild is offered only when the project's coverage file exists on disk.
            hasCoverageData = projectData.getCoverageFile().exists();

            BlockContextSet contextStore = projectData.getSettings().getBlockContextSet();
            ToggleableContextSet regexpSet = ToggleableContextSet.fromRegistryContexts(
                    projectData.getSettings().getRegistryContexts());
            // Uses the same default test as ContextFilterAction, so the toolbar check state
            // matches what that action sets after its dialog closes.
            filterActive = !(contextStore.isDefault() && regexpSet.isDefault());
        }

        propertiesAction.setEnabled(singleSelection);
        recordAction.setEnabled(projectContext);
        instrumentAction.setEnabled(projectContext);
        instrumentAction.setChecked(hasInstrBuilder);
        deleteAction.setEnabled(projectContext);
        // Needs both a usable Java project and existing coverage data; for example, an open Java
        // project with no coverage file leaves rebuild disabled.
        rebuildAction.setEnabled(projectContext && hasCoverageData);
        filterAction.setEnabled(projectContext);
        filterAction.setChecked(filterActive);
    }

    private void addToolBarItems(IToolBarManager tbm) {
        // The enable, refresh, edit, clear and about actions are never disabled by
        // updateActionBars, so they stay available whatever is selected.
        tbm.add(enableAction);

        tbm.add(recordAction);
        tbm.add(deleteAction);
        tbm.add(instrumentAction);
        tbm.add(filterAction);
        tbm.add(rebuildAction);
        tbm.add(new Separator());
    }


    public void fillContextMenu(IMenuManager iMenuManager) {
        IStructuredSelection selection = (IStructuredSelection) getContext().getSelection();

        iMenuManager.appendToGroup(CloverActionGroup.menuGroupId, recordAction);
        iMenuManager.appendToGroup(CloverActionGroup.menuGroupId, deleteAction);
        iMenuManager.appendToGroup(CloverActionGroup.menuGroupId, instrumentAction);

        // Properties is offered only for a single selection, and the action is given that
        // selection first so it opens the property page for the right element.
        if (selection.size() == 1) {
            propertiesAction.selectionChanged(selection);
            iMenuManager.appendToGroup(IContextMenuConstants.GROUP_PROPERTIES, propertiesAction);
        }
    }

    private void addMenuItems(IMenuManager mm) {

        mm.add(enableAction);

        mm.add(recordAction);
        mm.add(deleteAction);
        mm.add(instrumentAction);
        mm.add(filterAction);
        mm.add(rebuildAction);
        mm.add(new Separator());

        mm.add(refreshAction);
        mm.add(editWorkingSetAction);
        mm.add(clearAction);
        mm.add(new Separator());

        mm.add(aboutAction);
    }
}
