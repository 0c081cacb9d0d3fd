package com.evbevex.clover.eclipse.views;

import com.evbevex.clover.context.BlockContextFilter;
import com.evbevex.clover.context.ContextState;
import com.evbevex.clover.eclipse.widgets.ContextCheckboxPanel;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

/**
 * This dialog handles the selection of block contexts. We also support the option to
 * reset the block contexts if a client chooses to do so.
 */
public class ContextFilterDialog extends Dialog {

    public static final String RESET_LABEL = "Reset";
    public static final int RESET_BUTTON_ID = IDialogConstants.CLIENT_ID + 1; // client ID always an increment from CLIENT_ID
    /**
     * Return code 5 cannot be confused with Window.OK (0) or Window.CANCEL (1), so callers can
     * tell a reset apart.
     */
    public static final int RESET_RETURN_CODE = 5;

    private ContextCheckboxPanel blockContextWidget;
    private ContextCheckboxPanel regexpContextWidget;

    private BlockContextFilter blockContexts;
    private ContextState regexpContexts;


    public ContextFilterDialog(Shell parentShell, BlockContextFilter blockContexts) {
        this(parentShell, blockContexts, null);
    }

    public ContextFilterDialog(Shell parentShell, BlockContextFilter blockContexts, ContextState regexpContexts) {
        super(parentShell);
        this.blockContexts = blockContexts;
        this.regexpContexts = regexpContexts;
    }


    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        newShell.setText("Change the coverage context filter");
    }

    protected void createButtonsForButtonBar(Composite parent) {
        super.createButtonsForButtonBar(parent);

        // The Reset button goes after OK and Cancel and is not the default button.
        createButton(parent, RESET_BUTTON_ID, RESET_LABEL, false);
    }

    protected void buttonPressed(int buttonId) {
        // The superclass handles OK and Cancel and ignores other ids such as Reset.
        super.buttonPressed(buttonId);
        if (RESET_BUTTON_ID == buttonId) {
            resetAndClose();
        }
    }

    /**
     * A reset does not commit the widgets, so the getters still return the values the dialog was
     * given.
     */
    protected void resetAndClose() {
        // a reset is reported through its own return code
        setReturnCode(RESET_RETURN_CODE);
        close();
    }

    /**
     * Creates and returns the contents of the upper part of this dialog (above the button bar).
     *
     * @param parent the parent composite to contain the dialog area
     * @return the dialog area control
     */
    protected Control createDialogArea(Composite parent) {
        // no need to call super here, which creates an empty composite and puts it into the parent
        final Composite composite = new Composite(parent, SWT.NONE);
        composite.setLayout(new GridLayout(1, true));

        blockContextWidget = new com.evbevex.clover.eclipse.widgets.ContextCheckboxPanel(blockContexts);
        blockContextWidget.createControl(composite, "Select the block contexts to ignore in coverage calculations");

        // A regexp panel is shown only when there are names. Otherwise regexpContexts is returned
        // as given, which may be null.
        if (regexpContexts != null && regexpContexts.getNames().size() > 0) {
            regexpContextWidget = new com.evbevex.clover.eclipse.widgets.ContextCheckboxPanel(regexpContexts);
            regexpContextWidget.createControl(composite, "Select the regexp contexts to ignore in coverage calculations");
        }

        return composite;
    }


    protected void okPressed() {
        // update values - block contexts always exist
        blockContexts = (BlockContextFilter) blockContextWidget.commitContext();
        if (regexpContextWidget != null) {
            regexpContexts = (ContextState) regexpContextWidget.commitContext();
        }
        super.okPressed();
    }


    /**
     * After OK this holds the committed filter; otherwise it holds the constructor argument.
     */
    public BlockContextFilter getBlockContexts() {
        return blockContexts;
    }

    public ContextState getRegexpContexts() {
        return regexpContexts;
    }
}
