/*
 * A yes/no question dialog with an extra checkbox under the message. openWithCheckbox opens it
 * modally and copies both the button choice and the checkbox state into a Result supplied by the
 * caller. The checkbox state is captured in close, before the widgets go away, so it can still be
 * read after open returns.
 */
package com.evbevex.clover.eclipse.widgets;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class CheckboxMessageDialog extends MessageDialog {

    private final boolean initiallyChecked;
    private final String checkboxLabel;
    private Button checkbox;
    private boolean checkboxState;

    public CheckboxMessageDialog(Shell parentShell,
                                 String dialogTitle,
                                 Image dialogTitleImage,
                                 String dialogMessage,
                                 int dialogImageType,
                                 String[] dialogButtonLabels,
                                 int defaultIndex,
                                 String checkboxLabel,
                                 boolean initiallyChecked) {

        super(parentShell, dialogTitle, dialogTitleImage, dialogMessage,
                dialogImageType, dialogButtonLabels, defaultIndex);
        this.checkboxLabel = checkboxLabel;
        this.initiallyChecked = initiallyChecked;
    }

    /**
     * Called by the dialog framework while it builds the contents; the checkbox must exist before
     * close reads it.
     */
    protected Control createCustomArea(Composite parent) {
        checkbox = new Button(parent, SWT.CHECK);
        checkbox.setText(checkboxLabel);
        checkbox.setSelection(initiallyChecked);
        return checkbox;
    }

    /**
     * The selection is read before super.close disposes the widgets, since a disposed Button can
     * no longer be queried.
     */
    public boolean close() {
        checkboxState = checkbox.getSelection();
        return super.close();
    }


    public static void openWithCheckbox(Shell parent, String title, String message, boolean conf,
                                        String checkboxLabel, boolean initiallyChecked, Result result) {

        // yes button is first
        String[] labels = {IDialogConstants.YES_LABEL, IDialogConstants.NO_LABEL};
        // conf picks the default button: true makes Yes (index 0) the default, and false makes No
        // (index 1) the default.
        int index = conf ? 0 : 1;
        MessageDialog dialog = new CheckboxMessageDialog(parent, title, null,
                message, MessageDialog.QUESTION, labels, index, checkboxLabel, initiallyChecked);
        // open blocks until the dialog closes and returns the index of the pressed button; only 0
        // counts as confirmed, so any other result gives false.
        result.setConfirmed(dialog.open() == 0 /*yes*/);
        Result.storeChecked(result, ((CheckboxMessageDialog) dialog).checkboxState);
    }

    public static class Result {
        /**
         * These defaults hold until openWithCheckbox overwrites both fields.
         */
        private boolean confirmed = true;
        private boolean checked = false;

        public boolean isConfirmed() {
            return confirmed;
        }

        public void setConfirmed(boolean confirmed) {
            this.confirmed = confirmed;
        }

        public boolean isChecked() {
            return checked;
        }

        public void setChecked(boolean checked) {
            this.checked = checked;
        }

        /**
         * Package-level setter used by openWithCheckbox; it returns the value it stored.
         */
        static boolean storeChecked(Result result, boolean checked) {
            result.checked = checked;
            return checked;
        }

    }
}
