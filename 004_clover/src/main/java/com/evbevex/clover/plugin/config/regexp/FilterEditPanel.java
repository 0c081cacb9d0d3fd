/*
 * Provides a form for one RegexpFilter: name, type (Method or Statement), regexp and an enabled
 * checkbox. setFilter copies the filter's values into the widgets; after that, every edit fires a
 * document or action listener that calls updateFilter, which writes only changed values back to
 * the filter and notifies its observers. The updating flag ties the two directions together, so
 * widget changes made by setFilter are not written back as user edits.
 */
package com.evbevex.clover.plugin.config.regexp;

import com.evbevex.clover.plugin.config.LayoutConstraints;
import com.evbevex.clover.plugin.util.StringUtil;

import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Observable;
import java.util.Observer;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class FilterEditPanel extends JPanel implements Observer {
    private RegexpFilter filter = null;

    /**
     * Combo item labels; getTypeIndex and getTypeName map them to filter types 0 and 1.
     */
    private static final String METHOD_TYPE = "Method";
    private static final String STATEMENT_TYPE = "Statement";

    private JLabel nameLabel = null;
    private JLabel typeLabel = null;
    private JLabel regexpLabel = null;
    private JTextField nameField = null;
    private JComboBox typeCombo = null;
    private JTextField regexpField = null;
    private JCheckBox enabledBox = null;
    // Guards against re-entrant updates between the fields and the filter.
    private boolean updating = false;

    public FilterEditPanel() {
        super();
        layoutComponents();
        attachListeners();
    }

    public void setFilter(RegexpFilter filter) {
        // Ignored while an update is in progress, so a call made during updateFilter cannot reload
        // the widgets under it.
        if (this.updating) {
            return;
        }

        try {
            // setText and setSelectedItem below fire the listeners; with the flag set,
            // updateFilter returns at once instead of writing these values into the old filter.
            this.updating = true;

            if (this.filter != null) {
                // Stops observing the previous filter before switching to the new one.
                this.filter.deleteObserver(this);
            }

            if (filter != null) {
                getNameField().setText(filter.getName());
                getRegexpField().setText(filter.getRegexp());
                getTypeCombo().setSelectedItem(getTypeName(filter.getType()));
                getEnabledBox().setSelected(filter.isEnabled());
            }
            else {
                getNameField().setText("");
                getRegexpField().setText("");
                getTypeCombo().setSelectedItem(METHOD_TYPE);
                getEnabledBox().setSelected(false);
            }

            this.filter = filter;

            if (this.filter != null) {
                this.filter.addObserver(this);
            }
        }
        finally {
            this.updating = false;
        }
    }

    private void layoutComponents() {
        setLayout(new GridBagLayout());

        add(getNameLabel(),
            new LayoutConstraints(1, 1)
                .setAnchor(LayoutConstraints.EAST)
                .setInsets(6, 6, 5, 5));
        add(getNameField(),
            new LayoutConstraints(2, 1)
                .setInsets(6, 0, 5, 6)
                .setFill(LayoutConstraints.HORIZONTAL)
                .setWeight(1.0, 0.0));

        add(getTypeLabel(),
            new LayoutConstraints(1, 2)
                .setAnchor(LayoutConstraints.EAST)
                .setInsets(0, 6, 5, 5));
        add(getTypeCombo(),
            new LayoutConstraints(2, 2)
                .setInsets(0, 0, 5, 6)
                .setFill(LayoutConstraints.HORIZONTAL));

        add(getRegexpLabel(),
            new LayoutConstraints(1, 3)
                .setAnchor(LayoutConstraints.EAST)
                .setInsets(0, 6, 5, 5));
        add(getRegexpField(),
            new LayoutConstraints(2, 3)
                .setInsets(0, 0, 5, 6)
                .setFill(LayoutConstraints.HORIZONTAL));

        add(getEnabledBox(),
            new LayoutConstraints(2, 4)
                .setInsets(0, 0, 5, 6)
                .setFill(LayoutConstraints.HORIZONTAL));

        add(new JPanel(),
            new LayoutConstraints(1, 5)
                .setFill(LayoutConstraints.BOTH)
                .setWeight(0.0, 1.0));
    }

    /**
     * Empty DocumentListener, so the anonymous listener below overrides only the methods it needs.
     */
    class DocumentAdapter implements DocumentListener{

        public void insertUpdate(DocumentEvent e) {}
        public void removeUpdate(DocumentEvent e) {}
        public void changedUpdate(DocumentEvent e) {}

    }

    private void attachListeners() {
        DocumentAdapter documentListener = new DocumentAdapter() {
                // Typing, pasting and setText all arrive as insert or remove events;
                // changedUpdate, which reports attribute changes, is left empty.
                public void insertUpdate(DocumentEvent e) {
                    onChange(FilterEditPanel.this);
                }

                public void removeUpdate(DocumentEvent e) {
                    onChange(FilterEditPanel.this);
                }
            };

        getNameField().getDocument().addDocumentListener(documentListener);
        getRegexpField().getDocument().addDocumentListener(documentListener);

        ActionListener actionListener = new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    onChange(FilterEditPanel.this);
                }
            };

        // The combo and the checkbox report their changes as action events.
        getTypeCombo().addActionListener(actionListener);
        getEnabledBox().addActionListener(actionListener);
    }

    private void updateFilter() {
        if (this.updating) {
            return;
        }

        try {
            this.updating = true;

            // Returning here still runs the finally block, so the flag is cleared.
            if (this.filter == null) {
                return;
            }

            // Each property is written only if it differs, so events that change nothing leave the
            // filter unmodified.
            if (!StringUtil.equal(this.filter.getName(), getNameField().getText())) {
                this.filter.setName(getNameField().getText());
                this.filter.setModified(true);
            }

            if (!StringUtil.equal(this.filter.getRegexp(), getRegexpField().getText())) {
                this.filter.setRegexp(getRegexpField().getText());
                this.filter.setModified(true);
            }

            // Example: selecting "Statement" gives index 1; if the filter's type is 0, it becomes
            // 1 and is marked modified.
            if (this.filter.getType() != getTypeIndex((String)getTypeCombo().getSelectedItem())) {
                this.filter.setType(getTypeIndex((String)getTypeCombo().getSelectedItem()));
                this.filter.setModified(true);
            }

            // Toggling enabled updates the filter but, unlike the other fields, does not mark it
            // modified.
            if (this.filter.isEnabled() != getEnabledBox().isSelected()) {
                this.filter.setEnabled(getEnabledBox().isSelected());
            }

            // notifyObservers is called on every pass, whether or not a value changed.
            this.filter.notifyObservers();
        }
        finally {
            this.updating = false;
        }
    }

    /**
     * Changes made to the filter elsewhere are not copied back into the widgets.
     */
    public void update(Observable observable, Object object) {
    }

    private JLabel getNameLabel() {
        if (this.nameLabel == null) {
            this.nameLabel = new JLabel("Name:");
            this.nameLabel.setAlignmentX(JLabel.RIGHT_ALIGNMENT);
        }

        return this.nameLabel;
    }

    private JLabel getTypeLabel() {
        if (this.typeLabel == null) {
            this.typeLabel = new JLabel("Type:");
            this.typeLabel.setAlignmentX(JLabel.RIGHT_ALIGNMENT);
        }

        return this.typeLabel;
    }

    private JLabel getRegexpLabel() {
        if (this.regexpLabel == null) {
            this.regexpLabel = new JLabel("Regexp:");
            this.regexpLabel.setAlignmentX(JLabel.RIGHT_ALIGNMENT);
        }

        return this.regexpLabel;
    }

    private JTextField getNameField() {
        if (this.nameField == null) {
            this.nameField = new JTextField();
        }

        return this.nameField;
    }

    private JTextField getRegexpField() {
        if (this.regexpField == null) {
            this.regexpField = new JTextField();
        }

        return this.regexpField;
    }

    private JComboBox getTypeCombo() {
        if (this.typeCombo == null) {
            this.typeCombo = new JComboBox();
            this.typeCombo.addItem(METHOD_TYPE);
            this.typeCombo.addItem(STATEMENT_TYPE);
        }

        return this.typeCombo;
    }

    private JCheckBox getEnabledBox() {
        if (this.enabledBox == null) {
            this.enabledBox = new JCheckBox("Enable this filter.");
        }

        return this.enabledBox;
    }

    /**
     * Returns 0 for "Method", 1 for "Statement" and -1 for any other label.
     */
    private int getTypeIndex(String typeName) {
        if (typeName.equals(METHOD_TYPE)) {
            return 0;
        }
        else if (typeName.equals(STATEMENT_TYPE)) {
            return 1;
        }

        return -1;
    }

    /**
     * Inverse of getTypeIndex; any index other than 0 or 1 gives "Unknown", which is not one of
     * the combo items.
     */
    private String getTypeName(int index) {
        switch (index) {
            case 0:

                return METHOD_TYPE;
            case 1:

                return STATEMENT_TYPE;
            default:

                return "Unknown";
        }
    }

    /**
     * Shared entry point for all the listeners.
     */
    static void onChange(FilterEditPanel outer){
    	outer.updateFilter();
	}
}
