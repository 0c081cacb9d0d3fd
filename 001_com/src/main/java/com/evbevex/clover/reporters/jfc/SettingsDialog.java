/*
 * Shows a modal dialog with one Viewer tab holding a tab-width choice from 0 to 10. Each
 * showDialog builds a fresh ViewerSettings from the viewer's current settings and selects its tab
 * width. Apply writes the chosen width into that object, saves its properties and hands it to the
 * viewer, while Cancel only hides the dialog without calling setSettings. Apply relies on
 * showDialog having run first, because applySettings uses the settings object that showDialog
 * creates.
 */
package com.evbevex.clover.reporters.jfc;

import com.evbevex.clover.Logger;
import com.evbevex.clover.reporting.jfc.IconLoader;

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

/**
 * Dialog for editing the viewer settings.
 *
 */
public class SettingsDialog {
    private static final Logger LOG = Logger.getInstance();
    private static final int PADDING = 5;

    private final JDialog dialog;
    private final JButton applyButton = new JButton("Apply");
    private final JButton cancelButton = new JButton("Cancel");
    private final JTabbedPane tabs = new JTabbedPane();
    private final JPanel viewerPanel = new JPanel();
    private ViewerSettings settings;
    private final Viewer viewer;
    private JComboBox tabWidthCombo;

    public SettingsDialog(Viewer viewerMainWindow) {
        dialog = new JDialog(viewerMainWindow, "Settings", true);
        this.viewer = viewerMainWindow;
        layoutDialog();
        addListeners();
    }

    public void showDialog() {
        dialog.pack();
        // Rebuilt on every showing, so the dialog starts from what the viewer holds now.
        settings = new ViewerSettings(viewer.getSettings());
        // Combo item i is the integer i, so the index is the tab width itself; setSelectedIndex
        // throws IllegalArgumentException for a width above 10 or below -1.
        tabWidthCombo.setSelectedIndex(settings.getTabWidth());
        IconLoader.centerComponent(dialog.getParent(), dialog);
        // The dialog is modal, so this call returns only after Apply or Cancel hides it.
        dialog.show();
    }

    private void addListeners() {
        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                dialog.hide();
            }
        });
        applyButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Settings are applied before hiding, so the viewer is updated by the time
                // showDialog returns.
                applySettings();
                dialog.hide();
            }
        });
    }

    private void applySettings() {
        settings.setTabWidth(tabWidthCombo.getSelectedIndex());
        // The settings are saved to properties before the viewer receives them.
        settings.saveProperties();
        viewer.setSettings(settings);
    }

    /**
     * Layout the dialog.
     */
    private void layoutDialog() {
        dialog.setResizable(false);
        GridBagLayout layout = new GridBagLayout();
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        constraints.fill = GridBagConstraints.BOTH;

        constraints.weightx = 1.0;
        constraints.weighty = 1.0;
        constraints.ipady = PADDING;
        constraints.ipadx = PADDING;

        Container contentPane = dialog.getContentPane();
        contentPane.setLayout(layout);
        addTabs();
        Component buttonPanel = createButtonPanel();
        layout.setConstraints(tabs, constraints);
        contentPane.add(tabs);
        layout.setConstraints(buttonPanel, constraints);
        contentPane.add(buttonPanel);
    }


    private Component createButtonPanel() {
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttonPanel.add(applyButton);
        buttonPanel.add(cancelButton);
        return buttonPanel;
    }

    private void addTabs() {
        tabs.addTab("Viewer", createViewerPanel());
    }

    private Component createViewerPanel() {
        GridBagLayout layout = new GridBagLayout();
        GridBagConstraints leftConstraints = new GridBagConstraints();
        leftConstraints.anchor = GridBagConstraints.NORTHWEST;
        leftConstraints.ipady = PADDING;
        leftConstraints.ipadx = PADDING;

        GridBagConstraints rightConstraints = new GridBagConstraints();
        rightConstraints.anchor = GridBagConstraints.NORTHWEST;
        rightConstraints.gridwidth = GridBagConstraints.REMAINDER;
        rightConstraints.weightx = 1.0;
        rightConstraints.weighty = 1.0;

        viewerPanel.setLayout(layout);
        JLabel tabwidthLabel = new JLabel(" Tab Width: ");
        layout.setConstraints(tabwidthLabel, leftConstraints);
        viewerPanel.add(tabwidthLabel);

        // Items 0 to 10 sit at matching indices, which applySettings relies on when it reads the
        // index back as the width.
        Integer[] tabs = new Integer[11];
        for (int i = 0; i < 11; i++) tabs[i] = new Integer(i);
        tabWidthCombo = new JComboBox(tabs);
        tabWidthCombo.setEditable(false);
        layout.setConstraints(tabWidthCombo, rightConstraints);
        viewerPanel.add(tabWidthCombo);
        return viewerPanel;
    }

}
