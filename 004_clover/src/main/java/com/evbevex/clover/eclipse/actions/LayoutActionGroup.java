/*
 * Offers a choice between flat and hierarchical layout for the Clover view as a mutually exclusive
 * pair of actions. The pair is shown in the action bars and in a "Layout" submenu of the view
 * menu.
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

public class LayoutActionGroup extends MultiActionGroup {
  private String menuLabel = "Layout";
  private String groupName = "Layout";

  public LayoutActionGroup(CloverView view) {
    // The index selects the initially checked action from the array built below: 1 is flat and 0
    // is hierarchical, matching their order there.
    super(createLayoutActions(view), view.isFlatLayout() ? 1 : 0);
  }

  public void fillActionBars(IActionBars actionBars) {
    super.fillActionBars(actionBars);
      addMenuItems(actionBars.getMenuManager());
  }


  /**
   * Adds a separator, an "additions" slot and the Layout group marker, then appends the submenu
   * into that group before the closing "additions-end" separator. The marker must be added before
   * appendToGroup can find it. addActions then fills the submenu with the two layout actions.
   */
  private void addMenuItems(IMenuManager mgr) {
    mgr.add(new Separator());
    MenuManager submenu = new MenuManager(menuLabel);
    Separator markerGroup = new Separator(groupName);
    mgr.add(new Separator("additions"));
    mgr.add(markerGroup);
    mgr.appendToGroup(groupName, submenu);
    mgr.add(new Separator("additions-end"));
    addActions(submenu);
  }

  private static IAction[] createLayoutActions(CloverView view) {
    final ViewToggleAction flat = new ViewToggleAction(view, true);
    flat.setText("Flat");
    ActionIcons.setActionIcons(flat, "flatLayout.gif");
    final ViewToggleAction hierarchical = new ViewToggleAction(view, false);
    hierarchical.setText("Hierarchical");
    ActionIcons.setActionIcons(hierarchical, "hierarchicalLayout.gif");
    return new IAction[]{
      hierarchical,
      flat
    };
  }
}
