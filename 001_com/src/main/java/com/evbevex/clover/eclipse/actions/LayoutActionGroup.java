/*
 * Action group of two mutually exclusive layout actions for the Clover view, hierarchical and
 * flat. After the base class fills the action bars, a Layout submenu holding the same actions is
 * added to the view menu.
 */
package com.evbevex.clover.eclipse.actions;

import com.evbevex.clover.eclipse.ActionIcons;
import com.evbevex.clover.eclipse.views.CloverView;

import org.eclipse.jdt.internal.ui.actions.MultiActionGroup;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.ui.IActionBars;

public class LayoutActionGroup extends MultiActionGroup
{

    private String menuLabel = "Layout";
    private String groupId = "Layout";

    public LayoutActionGroup(CloverView view)
    {
        // The second argument is an index into the array from createLayoutActions, so a flat view
        // starts at index 1, the Flat action, and any other view at index 0, Hierarchical.
        super(createLayoutActions(view), view.isFlatView() ? 1 : 0);
    }

    public void fillActionBars(IActionBars actionBars)
    {
        super.fillActionBars(actionBars);
        populateMenu(actionBars.getMenuManager());
    }

    private void populateMenu(IMenuManager menu)
    {
        // The marker separator named groupId must be added to the menu before appendToGroup can
        // place the submenu in that group.
        menu.add(new Separator());
        MenuManager mm = new MenuManager(menuLabel);
        Separator marker = new Separator(groupId);
        menu.add(new Separator("additions"));
        menu.add(marker);
        menu.appendToGroup(groupId, mm);
        menu.add(new Separator("additions-end"));

        // Base-class call that puts the group's layout actions into the new submenu.
        addActions(mm);
    }

    private static IAction[] createLayoutActions(CloverView view)
    {
        ToggleViewAction flat = new ToggleViewAction(view, true);
        flat.setText("Flat");
        ActionIcons.setActionIcons(flat, "flatLayout.gif");

        ToggleViewAction hierarchical = new ToggleViewAction(view, false);
        hierarchical.setText("Hierarchical");
        ActionIcons.setActionIcons(hierarchical, "hierarchicalLayout.gif");

        // This array order fixes the indices used by the constructor's initial selection.
        return new IAction[]{hierarchical, flat};
    }
}
