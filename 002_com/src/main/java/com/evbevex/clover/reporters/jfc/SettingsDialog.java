/*
 * Builds a modal dialog with one Viewer tab holding a tab-width combo box, plus Apply and Cancel
 * buttons. The constructor lays out the widgets once; each show() takes a fresh copy of the
 * viewer's session settings and loads the combo from it. Apply writes the selection into that
 * copy, saves it, and hands it to the viewer as its new session. Cancel only hides the dialog, so
 * the copy and any change in the combo are dropped.
 */
package com.evbevex.clover.reporters.jfc;

import com.evbevex.clover.Log;
import com.evbevex.clover.reporting.jfc.WindowUtils;

import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

public class SettingsDialog {
    private static final Log options = Log.getInstance();
    private static final int PADDING = 5;

    private final JDialog dialog;

    private final JButton applyButton = new JButton("Apply");
    private final JButton cancelButton = new JButton("Cancel");

    private final JTabbedPane tabbedPane = new JTabbedPane();

    private final JPanel viewerPanel = new JPanel();

    /**
     * Set by show(); applySettings needs show() to have run first, otherwise this is null.
     */
    private ViewerSettings settings;
    private final Viewer viewer;
    private JComboBox tabWidthBox;

    public SettingsDialog(Viewer viewer) {
        // The dialog is modal, so dialog.show() in show() blocks until a button hides it.
        dialog = new JDialog(viewer, "Settings", true);
        this.viewer = viewer;
        // layoutDialog creates tabWidthBox, which show() then fills, so it must run in the
        // constructor.
        layoutDialog();
        addListeners();
    }

    public void show() {
        dialog.pack();
        // A copy, so edits reach the viewer's session only when Apply passes them on.
        settings = new ViewerSettings(viewer.getSession());
        // The index equals the width because the combo lists 0 through MAX_TAB_WIDTH in order, so
        // a stored width must lie in that range.
        tabWidthBox.setSelectedIndex(settings.getTabWidth());
        // Positioning uses the packed size, so it comes after pack.
        WindowUtils.positionRelativeTo(dialog.getParent(), dialog);
        dialog.show();
    }

    private void addListeners() {

        // cancel button
        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                dialog.hide();
            }
        });

        // Apply Button
        applyButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                applySettings();
                dialog.hide();
            }
        });

    }

    private void applySettings() {
        // Index and width coincide, as set up in createViewerTab.
        settings.setTabWidth(tabWidthBox.getSelectedIndex());
        // Saving to disk happens before the viewer receives the settings.
        settings.save();
        viewer.setSession(settings);
    }

    private void layoutDialog() {
        dialog.setResizable(false);
        GridBagLayout gbagleft = new GridBagLayout();
        GridBagConstraints cons = new GridBagConstraints();
        // Each component takes the rest of its row, so the tabs and the button panel stack
        // vertically and both stretch to fill.
        cons.gridwidth = GridBagConstraints.REMAINDER;
        cons.fill = GridBagConstraints.BOTH;
        cons.weightx = 1.0;
        cons.weighty = 1.0;
        cons.ipady = PADDING;
        cons.ipadx = PADDING;

        Container content = dialog.getContentPane();
        content.setLayout(gbagleft);

        // The tabs are filled before the tabbed pane is added to the content pane.
        addTabs();
        Component buttons = createButtonPanel();
        gbagleft.setConstraints(tabbedPane, cons);
        content.add(tabbedPane);
        gbagleft.setConstraints(buttons, cons);
        content.add(buttons);
    }

    private Component createButtonPanel() {
        JPanel panel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        panel.add(applyButton);
        panel.add(cancelButton);
        return panel;
    }

    private void addTabs() {
        tabbedPane.addTab("Viewer", createViewerTab());
    }

    private Component createViewerTab() {
        GridBagLayout gbag = new GridBagLayout();
        GridBagConstraints con = new GridBagConstraints();
        con.anchor = GridBagConstraints.NORTHWEST;
        con.ipady = PADDING;
        con.ipadx = PADDING;
        GridBagConstraints con2 = new GridBagConstraints();
        con2.anchor = GridBagConstraints.NORTHWEST;
        // The combo ends the row and takes the spare weight, which keeps the label and combo
        // pinned to the top-left corner.
        con2.gridwidth = GridBagConstraints.REMAINDER;
        con2.weightx = 1.0;
        con2.weighty = 1.0;

        viewerPanel.setLayout(gbag);

        JLabel label = new JLabel(" Tab Width: ");
        gbag.setConstraints(label, con);
        viewerPanel.add(label);
        // MAX_TAB_WIDTH + 1 entries for values 0 through MAX_TAB_WIDTH, e.g. eleven entries when
        // it is 10.
        Integer[] integers = new Integer[ViewerSettings.MAX_TAB_WIDTH + 1];
        for (int i = 0; i < ViewerSettings.MAX_TAB_WIDTH + 1; i++) {
            integers[i] = new Integer(i);
        }
        tabWidthBox = new JComboBox(integers);
        tabWidthBox.setEditable(false);
        gbag.setConstraints(tabWidthBox, con2);
        viewerPanel.add(tabWidthBox);

        return viewerPanel;
    }
}
