/*
 * Clover view action that edits the block and regexp context filters of the selected element's
 * project. It seeds a filter dialog from the project settings. On confirmation it writes the new
 * filters back, applies the combined filter to the project data and refreshes the view.
 */
package com.evbevex.clover.eclipse.actions;

import com.evbevex.clover.context.CompositeContextFilter;
import com.evbevex.clover.context.ContextRule;
import com.evbevex.clover.context.ContextState;
import com.evbevex.clover.eclipse.CloverPlugin;
import com.evbevex.clover.eclipse.ProjectSettings;
import com.evbevex.clover.eclipse.ActionIcons;
import com.evbevex.clover.eclipse.CloverProject;
import com.evbevex.clover.eclipse.model.WrapperNode;
import com.evbevex.clover.eclipse.views.CloverView;
import com.evbevex.clover.eclipse.views.ContextFilterDialog;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.window.Window;

public class ContextFilterAction extends CloverProgressAction
{
    private final CloverView view;

    public ContextFilterAction(CloverView view)
    {
        super(view.getSite());
        this.view = view;

        setText("Context Filter");
        setToolTipText("Change context filter");

        ActionIcons.setActionIcons(this, "filter.gif");
    }

    public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException
    {
        Object obj = view.getSelectedElement();
        // Only wrapper nodes carry a project; any other selection leaves the action unchanged.
        if (!(obj instanceof WrapperNode)) return;

        CloverProject data = CloverPlugin.getProjectData(((WrapperNode) obj).getProject());
        ProjectSettings settings = data.getSettings();

        // Rebuilds a context state from the stored regexp rules to seed the dialog.
        ContextState crs = ContextState.fromAttributes(settings.getRegexpFilters());
        com.evbevex.clover.context.BlockContextFilter bcs = settings.getBlockFilters();

        ContextFilterDialog dlg =
                new ContextFilterDialog(view.getSite().getShell(), bcs, crs);
        int rtn = dlg.open();

        // return code 5 disables all context filters
        if (rtn == Window.OK || rtn == 5) {

            // Code 5 discards the dialog's block edits in favour of a freshly constructed block
            // filter.
            if (rtn != Window.OK) {
                bcs = new com.evbevex.clover.context.BlockContextFilter();
            } else {
                bcs = dlg.getBlockContexts();
            }

            crs = dlg.getRegexpContexts();
            // Regexp contexts still come from the dialog, but code 5 resets them.
            if (rtn == 5) {
                crs.reset();
            }

            settings.setBlockFilters(bcs);

            // Copies each stored rule with its copy constructor, applies the dialog state to the
            // copies and stores the copies as the new rule list.
            List lst = new ArrayList();
            for (Iterator iterator = settings.getRegexpFilters().iterator(); iterator.hasNext();) {
                lst.add(new ContextRule((ContextRule) iterator.next()));
            }
            crs.applyTo(lst);
            settings.setRegexpFilters(lst);

            // The block filter comes first and the regexp state is chained after it.
            data.applyContext(new CompositeContextFilter(bcs).chain(crs));

            view.refreshView();
        }
        // This also runs on cancel, when bcs and crs still hold the stored settings, so the check
        // mark shows whether any context is disabled.
        setChecked(!bcs.isAllEnabled() || !crs.isAllEnabled());
    }
}
