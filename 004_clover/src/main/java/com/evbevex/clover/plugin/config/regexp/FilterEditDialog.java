/*
 * Provides a modal dialog that edits a RegexpFilter through a FilterEditPanel. setFilter hands the
 * panel a copy of the filter. Okay validates the copy and, only if it is valid, copies it back
 * into the original, notifies the original's observers and closes with OK_OPTION. Cancel closes
 * with CANCEL_OPTION and leaves the original untouched. Callers read getResult after show returns.
 */
package com.evbevex.clover.plugin.config.regexp;

import com.evbevex.clover.plugin.config.LayoutConstraints;
import com.evbevex.clover.plugin.util.DialogUtil;

import java.awt.Container;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;

public class FilterEditDialog extends JDialog {
    public static final int OK_OPTION = 1;
    public static final int CANCEL_OPTION = 2;

    private JButton okButton = null;
    private JButton cancelButton = null;
    private FilterEditPanel editPanel = null;

    /**
     * Stays 0, matching neither option, if the dialog closes without either button.
     */
    private int result;
    private RegexpFilter original = null;
    private RegexpFilter editedFilter = null;

    public FilterEditDialog() {
        setModal(true);
        setTitle("Edit Regexp Filter");
        layoutComponents();
        attachListeners();
    }

    // Edits a copy of the filter; the original is only changed when the dialog is confirmed.
    public void setFilter(RegexpFilter filter) {
        this.original = filter;

        // With a null filter, editedFilter keeps its previous value, which is null on a fresh
        // dialog.
        if (this.original != null) {
            this.editedFilter = new RegexpFilter(this.original);
        }

        getEditPanel().setFilter(this.editedFilter);
    }

    private void layoutComponents() {
        Container c = getContentPane();

        c.setLayout(new GridBagLayout());

        c.add(getEditPanel(),
              new LayoutConstraints(0, 0)
                  .setUniformInsets(5)
                  .setFill(LayoutConstraints.HORIZONTAL)
                  .setWeight(0.01, 0.0));
        // Empty filler with vertical weight, so extra height goes between the form and the
        // buttons.
        c.add(new JPanel(),
              new LayoutConstraints(0, 1)
                  .setFill(LayoutConstraints.VERTICAL)
                  .setWeight(0.0, 0.01));
        c.add(createButtonPanel(),
              new LayoutConstraints(0, 2)
                  .setUniformInsets(5)
                  .setFill(LayoutConstraints.HORIZONTAL));
    }

    private void attachListeners() {
        getOkButton().addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ev) {
                handleOk(FilterEditDialog.this);
            }
        });

        getCancelButton().addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ev) {
                handleCancel(FilterEditDialog.this);
            }
        });
    }

    public int getResult() {
        return this.result;
    }

    private void save() {
        // An invalid copy shows its error message and the dialog stays open, so the user can
        // correct it; the original is not touched.
        if (!this.editedFilter.isValid()) {
            DialogUtil.showError(this, this.editedFilter.getErrorMessage(), "Error");

            return;
        }

        this.original.copyFrom(this.editedFilter);
        // Notifying after copyFrom lets observers of the original see the saved values.
        this.original.notifyObservers();
        setResult(OK_OPTION);
    }

    private void cancel() {
        setResult(CANCEL_OPTION);
    }

    public void setResult(int result) {
        this.result = result;
        // dispose ends the modal show call and returns control to whoever opened the dialog.
        dispose();
    }

    private FilterEditPanel getEditPanel() {
        if (this.editPanel == null) {
            this.editPanel = new FilterEditPanel();
        }

        return this.editPanel;
    }

    private JPanel createButtonPanel() {
        JPanel panel = new JPanel(new GridBagLayout());

        // Weighted empty filler takes the horizontal slack and pushes Okay and Cancel to the
        // right.
        panel.add(new JPanel(),
                  new LayoutConstraints(0, 0)
                      .setWeight(0.01, 0.0)
                      .setFill(LayoutConstraints.HORIZONTAL));
        panel.add(getOkButton(),
                  new LayoutConstraints(1, 0)
                      .setFill(LayoutConstraints.BOTH)
                      .setInsets(0, 5, 0, 5));
        panel.add(getCancelButton(),
                  new LayoutConstraints(2, 0)
                      .setFill(LayoutConstraints.BOTH)
                      .setInsets(0, 0, 0, 0));

        return panel;
    }

    private JButton getOkButton() {
        if (this.okButton == null) {
            this.okButton = new JButton("Okay");
        }

        return this.okButton;
    }

    private JButton getCancelButton() {
        if (this.cancelButton == null) {
            this.cancelButton = new JButton("Cancel");
        }

        return this.cancelButton;
    }

    public void show() {
        // Sizes the dialog to its components' preferred sizes before it appears.
        pack();
        super.show();
    }

    /**
     * The button listeners forward here; Okay saves and Cancel closes.
     */
    static void handleOk(FilterEditDialog outer){
    	outer.save();
	}

    static void handleCancel(FilterEditDialog outer){
    	outer.cancel();
	}
}
