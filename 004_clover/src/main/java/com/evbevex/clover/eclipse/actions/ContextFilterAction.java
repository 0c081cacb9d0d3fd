/*
 * Opens a dialog that edits the selected project's two context filters: a block-context set and a
 * toggleable set built from the registry's regular-expression contexts. On OK or reset, the action
 * writes both back to the project's build settings, records the combined filter and redraws the
 * view. It then sets its own checked state to show whether either filter differs from its default.
 */
package com.evbevex.clover.eclipse.actions;

import com.evbevex.clover.context.BlockContextSet;
import com.evbevex.clover.context.ContextSetUpdate;
import com.evbevex.clover.context.RegexpContext;
import com.evbevex.clover.context.ToggleableContextSet;
import com.evbevex.clover.eclipse.ActionIcons;
import com.evbevex.clover.eclipse.BuildSettings;
import com.evbevex.clover.eclipse.CloverPlugin;
import com.evbevex.clover.eclipse.CloverProject;
import com.evbevex.clover.eclipse.model.WrapperNode;
import com.evbevex.clover.eclipse.views.CloverView;
import com.evbevex.clover.eclipse.views.ContextChooserDialog;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.window.Window;

public class ContextFilterAction extends CloverBaseAction {

    private final CloverView view;

    public ContextFilterAction(CloverView view) {
        super(view.getSite());
        this.view = view;
        setText("Context Filter");
        setToolTipText("Change context filter");
        ActionIcons.setActionIcons(this, "filter.gif");
    }

    public void run(IProgressMonitor progressMonitor)
            throws InvocationTargetException, InterruptedException {

        Object selectedNode = view.getSelectedNode();
        // Without a WrapperNode there is no project to edit, so the checked state is also left
        // unchanged.
        if (!(selectedNode instanceof WrapperNode)) {
            return;
        }

        WrapperNode node = (WrapperNode) selectedNode;
        CloverProject projectData = CloverPlugin.getProjectData(node.getProject());
        BuildSettings settings = projectData.getSettings();
        // Built from the current registry contexts, so the dialog opens showing the stored enabled
        // state of each regexp.
        ToggleableContextSet regexpFilter =
                ToggleableContextSet.fromRegistryContexts(
                        settings.getRegistryContexts());
        BlockContextSet filter = settings.getBlockContextSet();

        ContextChooserDialog dialog =
                new ContextChooserDialog(view.getSite().getShell(), filter, regexpFilter);
        int response = dialog.open();
        // 5 is the dialog's reset return code
        if (response == Window.OK || response == 5) {
            // OK keeps the dialog's block choices, while reset discards them for a new default
            // set.
            BlockContextSet newContextStore = response == Window.OK ? dialog.getBlockContextSet() : new BlockContextSet();
            ToggleableContextSet newFilterStore = dialog.getFilterSet();
            if (response == 5) {
                // On reset the dialog's filter set is returned to its defaults before it is
                // applied, so both filters end up in their default state.
                newFilterStore.resetToDefaults();
            }
            settings.setBlockContextSet(newContextStore);

            // Each RegexpContext is copied before the new filter state is applied, so the objects
            // in the list the settings currently hold are not changed; the copies replace that
            // list only through setRegistryContexts.
            List regexpCtxCopy = new ArrayList();
            List regexps = settings.getRegistryContexts();
            for (Iterator ir = regexps.iterator(); ir.hasNext();) {
                RegexpContext regexp = (RegexpContext) ir.next();
                regexpCtxCopy.add(new RegexpContext(regexp));
            }
            newFilterStore.applyTo(regexpCtxCopy);
            settings.setRegistryContexts(regexpCtxCopy);

            // Records the new block set combined with the regexp filter into one context filter
            // for the project.
            projectData.recordContext(new ContextSetUpdate(newContextStore).toContextFilter(newFilterStore));

            view.refreshDisplay();
            // Reassigned so that the checked state below reflects what was just saved; on cancel
            // it reflects the settings as they were before the dialog opened.
            regexpFilter = newFilterStore;
            filter = newContextStore;
        }
        // Checked when either filter is not at its default, for example a single regexp toggled
        // off while the block set is left alone.
        setChecked(!(filter.isDefault() && regexpFilter.isDefault()));
    }
}
