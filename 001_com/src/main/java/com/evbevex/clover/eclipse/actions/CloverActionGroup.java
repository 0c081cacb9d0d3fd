/*
 * Builds the Clover view's actions once, adds them to the view's menu, toolbar and context menu,
 * and enables or checks them from the current selection. fillActionBars registers the properties
 * handler and fills the menu and toolbar. updateActionBars recomputes state from the selected
 * project's CloverProject data and must be called again after the selection changes.
 * fillContextMenu needs the menu to already define the MAIN_GROUP group, and dispose releases the
 * properties dialog action before the superclass.
 */
package com.evbevex.clover.eclipse.actions;

import com.evbevex.clover.context.BlockContextFilter;
import com.evbevex.clover.context.ContextState;
import com.evbevex.clover.eclipse.CloverPlugin;
import com.evbevex.clover.eclipse.CloverProject;
import com.evbevex.clover.eclipse.model.WrapperNode;
import com.evbevex.clover.eclipse.views.CloverView;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.actions.ActionGroup;
import org.eclipse.ui.dialogs.PropertyDialogAction;

public class CloverActionGroup extends ActionGroup {
	/**
	 * Id of the context-menu group that the view's menu must define so that appendToGroup can
	 * place refresh, delete and compile.
	 */
	public static final String MAIN_GROUP = "clover.main";

	final Action refreshAction;
	final Action compileAction;
	final Action toggleAction;
	final Action showAction;
	final Action addWorkingSetAction;
	final Action removeWorkingSetAction;
	final Action clearWorkingSetAction;
	final Action rebuildAction;

	final DeleteCoverageAction deleteAction;
	final PropertyDialogAction propertiesAction;
	final AboutAction aboutAction;


	public CloverActionGroup(CloverView view) {
		final Shell shell = view.getSite().getShell();
		// The properties action uses the tree viewer as its selection provider.
		propertiesAction = new PropertyDialogAction(shell, view.getTreeViewer());

		refreshAction = new RefreshCoverageAction(view);
		compileAction = new CompileAction(view);
		toggleAction = new ContextFilterAction(view);
		showAction = new ShowCoverageAction(view.getSite());
		deleteAction = new DeleteCoverageAction(view);
		aboutAction = new AboutAction(view);


		addWorkingSetAction = new ToggleWorkingSetAction(view);
		removeWorkingSetAction = new EditWorkingSetAction(view);
		clearWorkingSetAction = new ClearWorkingSetAction(view);
		rebuildAction = new GenerateReportAction(view);
	}


	public void dispose() {
		propertiesAction.dispose();
		super.dispose();
	}


	public void fillActionBars(IActionBars actionBars) {
		super.fillActionBars(actionBars);
		actionBars.setGlobalActionHandler("properties", propertiesAction);
		addMenuActions(actionBars.getMenuManager());
		addToolBarActions(actionBars.getToolBarManager());
	}

	public void updateActionBars() {
		// The action context must be set and must hold a structured selection, otherwise this cast
		// fails.
		final IStructuredSelection sel = (IStructuredSelection) getContext().getSelection();
		Object obj;
		boolean hasSelection;
		// Only a single selected element is inspected. With zero or several elements obj stays
		// null, every flag below stays false, and all the listed actions end up disabled and
		// unchecked.
		if (hasSelection = (sel.size() == 1)) {
			obj = sel.getFirstElement();
		} else {
			obj = null;
		}

		// status
		boolean enabled = false;
		boolean compileOn = false;
		boolean reportable = false;
		boolean isInstrumented = false;

		if (obj instanceof WrapperNode) {
			final IProject project = ((WrapperNode) obj).getProject();
			final CloverProject proj = CloverPlugin.getProjectData(project);
			// An action counts as enabled only for an open project that has the Java nature. A
			// CoreException from hasNature leaves it false.
			try {
				enabled = project.isOpen() && project.hasNature(JavaCore.NATURE_ID);
			} catch (CoreException e) {
			}
			compileOn = proj.isBuilderEnabled();
			// Report generation needs an existing coverage data file and is only enabled when
			// enabled is also true.
			reportable = proj.getCoverageDataFile().exists();
			BlockContextFilter f = proj.getSettings().getBlockFilters();
			ContextState substate = ContextState.fromAttributes(proj.getSettings().getRegexpFilters());
			// The filter toggle is checked when not every filter is enabled. For example, one
			// disabled block filter makes isAllEnabled false, which sets isInstrumented to true.
			isInstrumented = !f.isAllEnabled() || !substate.isAllEnabled();
		}

		propertiesAction.setEnabled(hasSelection);
		refreshAction.setEnabled(enabled);
		compileAction.setEnabled(enabled);
		compileAction.setChecked(compileOn);
		deleteAction.setEnabled(enabled);
		rebuildAction.setEnabled(enabled && reportable);
		toggleAction.setEnabled(enabled);
		toggleAction.setChecked(isInstrumented);
	}

	/**
	 * The toolbar holds only the show action and the per-project actions. The working-set and
	 * about actions appear only in the pull-down menu.
	 */
	private void addToolBarActions(IToolBarManager mgr) {
		mgr.add(showAction);
		mgr.add(refreshAction);
		mgr.add(deleteAction);
		mgr.add(compileAction);
		mgr.add(toggleAction);
		mgr.add(rebuildAction);
		mgr.add(new Separator());
	}

	public void fillContextMenu(IMenuManager mgr) {
		final IStructuredSelection sel = (IStructuredSelection) getContext().getSelection();
		mgr.appendToGroup(MAIN_GROUP, refreshAction);
		mgr.appendToGroup(MAIN_GROUP, deleteAction);
		mgr.appendToGroup(MAIN_GROUP, compileAction);

		// Properties is offered only for a single selection, and it is given that selection first
		// so the dialog opens on that element.
		if (sel.size() == 1) {
			propertiesAction.selectionChanged(sel);
			mgr.appendToGroup("group.properties", propertiesAction);
		}
	}


	private void addMenuActions(IMenuManager mgr) {
		mgr.add(showAction);
		mgr.add(refreshAction);
		mgr.add(deleteAction);
		mgr.add(compileAction);
		mgr.add(toggleAction);
		mgr.add(rebuildAction);
		mgr.add(new Separator());
		mgr.add(addWorkingSetAction);
		mgr.add(removeWorkingSetAction);
		mgr.add(clearWorkingSetAction);
		mgr.add(new Separator());
		mgr.add(aboutAction);
	}


}
