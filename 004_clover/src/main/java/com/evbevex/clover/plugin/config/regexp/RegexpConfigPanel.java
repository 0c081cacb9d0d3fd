/*
 * Provides a configuration panel that lists regular-expression filters beside Add, Remove, Edit
 * and Copy buttons. A single RegexpFilterList is the shared model: the list panel displays it, the
 * button actions change it, and this panel observes it to enable the buttons that depend on a
 * selection. loadConfig fills the list from a CoverageConfig and selects the first entry, and
 * setConfig writes the list back. Components are created lazily by their getters, so initLayout
 * and attachListeners, which run in that order from the constructor, get the same instances.
 */
package com.evbevex.clover.plugin.config.regexp;

import com.evbevex.clover.plugin.config.BaseConfigPanel;
import com.evbevex.clover.plugin.config.CoverageConfig;
import com.evbevex.clover.plugin.config.LayoutConstraints;
import com.evbevex.clover.plugin.config.PanelDisplay;
import com.evbevex.clover.plugin.util.DialogUtil;

import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;
import java.util.Observable;
import java.util.Observer;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class RegexpConfigPanel extends BaseConfigPanel implements Observer {
    /**
     * Model for the whole panel; shared with the list panel and observed by this panel from
     * attachListeners onward.
     */
    private RegexpFilterList filters = new RegexpFilterList();

    private JButton addButton = null;
    private JButton removeButton = null;
    private JButton editButton = null;
    private JButton copyButton = null;
    private RegexpFilterListPanel filterListPanel = null;

    public RegexpConfigPanel() {
        super();
        initLayout();
        attachListeners();
    }

    private void initLayout() {
        setBorder(getEnabledBorder());
        setLayout(new GridBagLayout());

        add(getFilterListPanel(),
            new LayoutConstraints(0, 0)
                .setFill(LayoutConstraints.BOTH)
                .setWeight(1.0, 1.0)
                .setInsets(5, 5, 5, 0));
        add(createButtonPanel(),
            new LayoutConstraints(1, 0)
                .setAnchor(LayoutConstraints.NORTH)
                .setFill(LayoutConstraints.VERTICAL));

        // Remove, Copy and Edit act on the selected filter, so they start enabled only when the
        // list already has a selection.
        getRemoveButton().setEnabled(filters.getSelected() != null);
        getCopyButton().setEnabled(filters.getSelected() != null);
        getEditButton().setEnabled(filters.getSelected() != null);
    }

    private void attachListeners() {
        getAddButton().addActionListener(
            new ActionListener() {
                public void actionPerformed(ActionEvent evt) {
                    // Each listener forwards through a static helper to the matching private
                    // action.
                    handleAdd(RegexpConfigPanel.this);
                }
            });

        getRemoveButton().addActionListener(
            new ActionListener() {
                public void actionPerformed(ActionEvent evt) {
                    handleRemove(RegexpConfigPanel.this);
                }
            });

        getCopyButton().addActionListener(
            new ActionListener() {
                public void actionPerformed(ActionEvent evt) {
                    handleCopy(RegexpConfigPanel.this);
                }
            });

        getEditButton().addActionListener(
            new ActionListener() {
                public void actionPerformed(ActionEvent evt) {
                    handleEdit(RegexpConfigPanel.this);
                }
            });

        // Hands the same list to the list panel, so its contents and selection are the ones the
        // actions read.
        getFilterListPanel().setFilterList(this.filters);

        // From here on, every change the list reports reaches update, which keeps the buttons in
        // step with the selection.
        this.filters.addObserver(this);
    }

    public void setConfig(CoverageConfig config) {
        // Writes the current filter list into config; loadConfig goes the other way.
        this.filters.saveTo(config);
    }

    public void loadConfig(CoverageConfig config) {
        this.filters.loadFrom(config);

        Iterator it = this.filters.getFilters().iterator();

        // Select the first filter, if there is one.
        if (it.hasNext()) {
            this.filters.setSelected((RegexpFilter)it.next());
        }

        // Refreshed directly as well, so the buttons match the new selection whether or not the
        // list notified its observers.
        getEditButton().setEnabled(this.filters.getSelected() != null);
        getRemoveButton().setEnabled(this.filters.getSelected() != null);
        getCopyButton().setEnabled(this.filters.getSelected() != null);
    }

    public String getTitle() {
        return "Regular Expression Filters";
    }

    public void setActive(boolean active) {
        if (active) {
            setBorder(getEnabledBorder());
        }
        else {
            setBorder(getDisabledBorder());
        }

        // When inactive every button is off; when active, Add is always available and the others
        // need a selection.
        if (!active) {
            getEditButton().setEnabled(false);
            getAddButton().setEnabled(false);
            getRemoveButton().setEnabled(false);
            getCopyButton().setEnabled(false);
        }
        else {
            getAddButton().setEnabled(true);

            getEditButton().setEnabled(this.filters.getSelected() != null);
            getRemoveButton().setEnabled(this.filters.getSelected() != null);
            getCopyButton().setEnabled(this.filters.getSelected() != null);
        }

        getFilterListPanel().setEnabled(active);
    }

    private RegexpFilterListPanel getFilterListPanel() {
        if (this.filterListPanel == null) {
            this.filterListPanel = new RegexpFilterListPanel();
            // FilterCellRenderer shows each filter by its name, in blue once modified.
            this.filterListPanel.setCellRenderer(new FilterCellRenderer());
        }

        return this.filterListPanel;
    }

    private void addFilter() {
        RegexpFilter filter = new RegexpFilter();

        // The name is chosen against the existing filters; the filter starts with an empty regexp
        // and is marked modified, so it is drawn in blue.
        filter.setName(RegexpFilter.uniqueName(this.filters.getFilters()));
        filter.setRegexp("");
        filter.setModified(true);

        this.filters.add(filter);
        // Selecting the new filter makes it the one Edit, Copy and Remove act on.
        this.filters.setSelected(filter);
    }

    private void removeFilter() {
        // Only an explicit Yes removes the filter; any other result leaves the list unchanged.
        if (DialogUtil.showConfirm(this, "Are you sure you want to delete the selected filter?", "Confirm Filter Delete")
             != JOptionPane.YES_OPTION) {
            return;
        }

        RegexpFilter filter = this.filters.getSelected();
        this.filters.remove(filter);
    }

    private void editFilter() {
        RegexpFilter filter = this.filters.getSelected();
        FilterEditDialog dlg = new FilterEditDialog();

        dlg.setFilter(filter);
        dlg.setLocationRelativeTo(this);
        // The dialog is modal, so this call blocks until Okay or Cancel disposes it; the dialog
        // edits a copy and writes back only on a valid Okay.
        dlg.show();
    }

    private void copyFilter() {
        RegexpFilter filter = this.filters.getSelected();
        // The copy constructor duplicates the selected filter; copyName picks a name from the
        // original and the existing filters.
        RegexpFilter newFilter = new RegexpFilter(filter);

        newFilter.setName(RegexpFilter.copyName(filter, this.filters.getFilters()));
        newFilter.setModified(true);

        this.filters.add(newFilter);
        this.filters.setSelected(newFilter);
    }

    public void update(Observable o, Object object) {
        // Only the selection matters here; the observable and the argument are ignored.
        if (this.filters.getSelected() != null) {
            getRemoveButton().setEnabled(true);
            getCopyButton().setEnabled(true);
            getEditButton().setEnabled(true);
        }
        else {
            getRemoveButton().setEnabled(false);
            getCopyButton().setEnabled(false);
            getEditButton().setEnabled(false);
        }
    }

    private JPanel createButtonPanel() {
        JPanel panel = new JPanel();
        panel.setLayout(new GridBagLayout());
        panel.add(getAddButton(),
                  new LayoutConstraints(0, 0)
                      .setFill(LayoutConstraints.HORIZONTAL)
                      .setInsets(5, 5, 5, 5));
        panel.add(getRemoveButton(),
                  new LayoutConstraints(0, 1)
                      .setFill(LayoutConstraints.HORIZONTAL)
                      .setInsets(0, 5, 5, 5));
        panel.add(getEditButton(),
                  new LayoutConstraints(0, 2)
                      .setFill(LayoutConstraints.HORIZONTAL)
                      .setInsets(0, 5, 5, 5));
        panel.add(getCopyButton(),
                  new LayoutConstraints(0, 3)
                      .setFill(LayoutConstraints.HORIZONTAL)
                      .setInsets(0, 5, 5, 5));
        // Empty filler with a small vertical weight takes the spare height, keeping the buttons
        // packed at the top.
        panel.add(new JPanel(),
                  new LayoutConstraints(0, 4)
                      .setFill(LayoutConstraints.VERTICAL)
                      .setWeight(0.0, 0.01));

        return panel;
    }

    private JButton getAddButton() {
        if (this.addButton == null) {
            this.addButton = new JButton("Add");
        }

        return this.addButton;
    }

    private JButton getRemoveButton() {
        if (this.removeButton == null) {
            this.removeButton = new JButton("Remove");
        }

        return this.removeButton;
    }

    private JButton getEditButton() {
        if (this.editButton == null) {
            this.editButton = new JButton("Edit");
        }

        return this.editButton;
    }

    private JButton getCopyButton() {
        if (this.copyButton == null) {
            this.copyButton = new JButton("Copy");
        }

        return this.copyButton;
    }

    /**
     * Shows the panel on its own at 400x200 through PanelDisplay.
     */
    public static void main(String[] args) {
        RegexpConfigPanel panel = new RegexpConfigPanel();

        panel.setPreferredSize(new Dimension(400, 200));

        PanelDisplay.show(panel);
    }

    static void handleAdd(RegexpConfigPanel outer){
    	outer.addFilter();
	}

    static void handleRemove(RegexpConfigPanel outer){
    	outer.removeFilter();
	}

    static void handleCopy(RegexpConfigPanel outer){
    	outer.copyFilter();
	}

    static void handleEdit(RegexpConfigPanel outer){
    	outer.editFilter();
	}
}
