/*
 * Extends the JFace MessageDialog with one checkbox under the message and reports both the pressed
 * button and the checkbox state. createCustomArea builds the checkbox from the text and default
 * given to the constructor, and close records its state before the dialog is torn down. showDialog
 * runs a Yes/No question dialog and copies both outcomes into a Result that the caller supplies.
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

/**
 * A message dialog with a checkbox.
 * @see MessageDialog
 */
public class CheckboxMessageDialog extends MessageDialog {
    /**
     * The checkbox widget
     */
    private Button checkbox;                                                                         

    /**
     * The checkbox label.
     */
    private final String checkboxText;

    /**
     * The default value of the checkbox.
     */
    private final boolean checkboxDefault;

    /**
     * Whether the checkbox was checked when the dialog closed.
     */
    private boolean checkboxResult;

    public CheckboxMessageDialog(Shell parentShell, String title, Image image, String message, int imageType, String[] dialogButtonLabels, int defaultIndex, String checkboxText, boolean checkboxDefault) {
        super(parentShell, title, image, message, imageType, dialogButtonLabels, defaultIndex);
        this.checkboxText = checkboxText;
        this.checkboxDefault = checkboxDefault;
    }

    /**
     * MessageDialog calls this while it builds the dialog contents; the checkbox becomes the
     * custom area below the message.
     */
    protected Control createCustomArea(Composite parent) {
        checkbox = new Button(parent, SWT.CHECK);
        checkbox.setText(checkboxText);
        checkbox.setSelection(checkboxDefault);
        return checkbox;
    }

    /**
     * The state is read before super.close() disposes the widgets; checkboxResult keeps it so
     * showDialog can read it afterwards.
     */
    public boolean close() {
        checkboxResult = checkbox.getSelection();
        return super.close();
    }

    /**
     * Out-parameter for showDialog: value becomes true only for Yes, and checked holds the
     * checkbox state. value starts as true until showDialog sets it.
     */
    public static class Result {
        private boolean value = true;
        private boolean checked;
        public boolean getValue() {
            return value;
        }
        public void setValue(boolean value) {
            this.value = value;
        }
        public boolean isChecked() {
            return checked;
        }
        public void setChecked(boolean checked) {
            this.checked = checked;
        }

        /**
         * Sets checked and returns the same flag, so a caller can store and test it in one
         * expression.
         */
        static boolean storeChecked (Result r, boolean c) {
            r.checked = c;
            return c;
        }
    }

    public static void showDialog(Shell gshell,
            String title,
            String message,
            boolean defaultYes,
            String confirmNeverLabel,
            boolean confirmNeverDefault,
            CheckboxMessageDialog.Result result) {
        // Yes sits at button index 0 and No at 1, so defaultYes picks index 0 or 1 as the default
        // button.
        CheckboxMessageDialog dialog = new CheckboxMessageDialog(gshell, title, null,
                message, MessageDialog.QUESTION,                
                new String[]{IDialogConstants.YES_LABEL, IDialogConstants.NO_LABEL}, defaultYes ? 0 : 1,
                confirmNeverLabel, confirmNeverDefault);

        // open blocks until the dialog closes; only the return code 0, a press of Yes, gives true,
        // and any other code gives false.
        result.setValue(dialog.open() == 0);
        CheckboxMessageDialog.Result.storeChecked(result, dialog.checkboxResult);
    }
}
