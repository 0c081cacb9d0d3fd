/*
 * Modal dialog for editing block and regexp context filters before a coverage report, reporting
 * which button closed it. The constructor builds both context panels, then layoutDialog puts a
 * filter area above a right-aligned button bar. Each button's action records a result code through
 * closeWithResult and disposes the dialog. editContextFilters runs the whole cycle: it opens the
 * dialog on the config's contexts and blocks in show until a button closes it. On Apply or Reset
 * it writes the chosen contexts back to the config and saves; any other outcome leaves the config
 * untouched.
 */
package com.evbevex.clover.plugin.report;

import com.evbevex.clover.context.BlockContextFilter;
import com.evbevex.clover.context.ContextRule;
import com.evbevex.clover.context.ToggleableContextSet;
import com.evbevex.clover.plugin.IgnoredContextsPanel;
import com.evbevex.clover.plugin.config.CoverageConfig;
import com.evbevex.clover.plugin.config.LayoutConstraints;
import com.evbevex.clover.reporting.jfc.BlockContextPanel;
import com.evbevex.clover.reporting.jfc.TitledBorders;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

public class ContextFilterDialog extends JDialog {
    /**
     * An 8-pixel empty margin around the whole content panel.
     */
    private static final Border contentBorder = new EmptyBorder(8, 8, 8, 8);

    /**
     * Codes that getResult reports for the button that closed the dialog; only APPLY_RESULT and
     * RESET_RESULT make editContextFilters change the config.
     */
    public static final int CANCEL_RESULT = 1;
    public static final int APPLY_RESULT = 2;
    public static final int RESET_RESULT  = 3;

    /**
     * Each action is created lazily by its getter and then reused, so every call returns the same
     * Action for this dialog.
     */
    private ApplyAction applyAction;
    private ResetAction resetAction;
    private CancelAction cancelAction;

    private BlockContextPanel blockPanel;
    private IgnoredContextsPanel regexpPanel;

    /**
     * Stays -1 until a button calls closeWithResult, so closing the window any other way yields
     * -1, which editContextFilters ignores just like Cancel.
     */
    private int result = -1;


    public ContextFilterDialog(BlockContextFilter blockContext, ToggleableContextSet regexpContext) {
        // The parent is the JOptionPane root frame and the dialog is modal, so show blocks the
        // caller until the dialog is disposed.
        super(JOptionPane.getRootFrame(), "Generate Coverage Report", true);
        blockPanel = new BlockContextPanel(blockContext);
        blockPanel.setBorder(TitledBorders.createTitledBorder("Block Contexts"));

        // The regexp panel is built even when it will not be shown, because createFilterPanel and
        // getRegexpContext read its context.
        regexpPanel = new IgnoredContextsPanel(regexpContext);
        regexpPanel.setBorder(TitledBorders.createTitledBorder("Regexp Contexts"));

        // Must run after both panels exist: createFilterPanel reaches regexpPanel through
        // getRegexpContext and would fail on a null field.
        layoutDialog();
        setModal(true);
    }

    /**
     * Stacks the block panel in row 1 and the regexp panel in row 2, the latter only when the
     * regexp set has at least one name. An empty filler in row 3 takes the leftover height so the
     * panels stay at the top.
     */
    protected JComponent createFilterPanel() {
        setTitle("Set Context Filters");
        JPanel filterPanel = new JPanel();
        filterPanel.setLayout(new GridBagLayout());
        filterPanel.add(blockPanel,
                   new LayoutConstraints(1, 1).setInsets(0, 0, 5, 0).setAnchor(GridBagConstraints.NORTHWEST).setFill(GridBagConstraints.HORIZONTAL).setWeight(0.01, 0));
        if (getRegexpContext().getNames().size() > 0) {
            filterPanel.add(regexpPanel, new LayoutConstraints(1, 2).setFill(GridBagConstraints.HORIZONTAL).setAnchor(GridBagConstraints.NORTHWEST).setWeight(0.01, 0));
        }
        filterPanel.add(new JPanel(), new LayoutConstraints(1, 3).setFill(GridBagConstraints.VERTICAL).setWeight(0, 1));

        return filterPanel;
    }

    protected Action[] createActions()  {
        return new Action[] {
            getResetAction(),
            getApplyAction(),
            getCancelAction()
        };
    }

    /**
     * One row with a column per action and a 5-pixel gap; GridLayout gives every button the same
     * width, so three actions give three equal buttons.
     */
    private JPanel createButtonPanel(Action[] actions) {
        JPanel buttonPanel = new JPanel(new GridLayout(1, actions.length, 5, 0));
        for (int j = 0; j < actions.length; j++) {
            buttonPanel.add(new JButton(actions[j]));
        }
        return buttonPanel;
    }

    /**
     * Column 0 holds horizontal glue with weight 1 that absorbs spare width, pushing the button
     * panel in column 1, which has weight 0 and no fill, to the right edge. Both cells get an
     * 8-pixel top inset that separates the bar from the filters. With no actions the bar is an
     * empty panel.
     */
    protected JComponent createButtonBar() {
        Action[] actions = createActions();
        JPanel buttonPanel = new JPanel(new GridBagLayout());
        if (actions.length > 0) {
            int x = 0;
            buttonPanel.add(Box.createHorizontalGlue(), new GridBagConstraints(x++, 0, 1, 1, 1, 0,
                    GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                    new Insets(8, 0, 0, 0), 0, 0));
            if (actions.length > 0) {
                buttonPanel.add(createButtonPanel(actions), new GridBagConstraints(x++, 0, 1, 1, 0, 0,
                        GridBagConstraints.CENTER, GridBagConstraints.NONE,
                        new Insets(8, 0, 0, 0), 0, 0));
            }
        }
        return buttonPanel;
    }

    /**
     * Filters go in the CENTER and buttons in the SOUTH of a BorderLayout; a null from either
     * factory just leaves that region empty, so a subclass can drop one.
     */
    protected void layoutDialog() {
        JComponent contents = new JPanel();
        contents.setLayout(new BorderLayout());
        contents.setBorder(contentBorder);

        JComponent filterPanel = createFilterPanel();
        if (filterPanel != null) {
            contents.add(filterPanel, BorderLayout.CENTER);
        }

        JComponent buttonBar = createButtonBar();
        if (buttonBar != null) {
            contents.add(buttonBar, BorderLayout.SOUTH);
        }

        // Clearing first keeps a repeat call from adding a second copy of the contents; pack then
        // sizes the dialog to its preferred size.
        getContentPane().removeAll();
        getContentPane().add(contents);
        getContentPane().validate();
        pack();
    }

    /**
     * Returns whatever context the panel holds now, cast back to the type the constructor passed
     * in.
     */
    public BlockContextFilter getBlockContext() {
        return (BlockContextFilter) blockPanel.getContext();
    }

    public ToggleableContextSet getRegexpContext() {
        return (ToggleableContextSet) regexpPanel.getContext();
    }

    protected Action getResetAction() {
        if (resetAction == null) {
            resetAction = new ResetAction();
        }
        return resetAction;
    }

    protected Action getApplyAction() {
        if (applyAction == null) {
            applyAction = new ApplyAction();
        }
        return applyAction;
    }

    protected Action getCancelAction() {
        if (cancelAction == null) {
            cancelAction = new CancelAction();
        }
        return cancelAction;
    }




    /**
     * Each action's name is its button label; the action keeps the enclosing dialog and closes it
     * with its own result code.
     */
    protected class ApplyAction extends AbstractAction {
        private final ContextFilterDialog dialog;

        public ApplyAction() {
            super("Apply");
            dialog = ContextFilterDialog.this;
        }

        public void actionPerformed(ActionEvent actionEvent) {
            dialog.closeWithResult(ContextFilterDialog.APPLY_RESULT);
        }
    }

    protected class ResetAction extends AbstractAction {
        private final ContextFilterDialog dialog;

        public ResetAction() {
            super("Reset");
            dialog =  ContextFilterDialog.this;
        }

        public void actionPerformed(ActionEvent actionEvent) {
            dialog.closeWithResult(ContextFilterDialog.RESET_RESULT);
        }
    }

    protected class CancelAction extends AbstractAction {
        private final ContextFilterDialog dialog;

        public CancelAction() {
            super("Cancel");
            dialog = ContextFilterDialog.this;
        }

        public void actionPerformed(ActionEvent actionEvent) {
            dialog.closeWithResult(ContextFilterDialog.CANCEL_RESULT);
        }
    }


    /**
     * The result is stored before dispose, because dispose ends the modal show and the caller
     * reads getResult right after.
     */
    public final void closeWithResult(int result) {
        this.result = result;
        dispose();
    }

    public int getResult() {
        return result;
    }

    /**
     * Centres the dialog over its owner each time, before the blocking modal show.
     */
    public void show() {
        setLocationRelativeTo(getOwner());
        super.show();
    }


    public static final void editContextFilters(CoverageConfig config) {
        final BlockContextFilter blockContext = config.getBlockContextSet();
        // The dialog gets a new BlockContextFilter constructed from the config's, so edits land on
        // that new object rather than the one the config returned, and cancelling needs no undo.
        final ContextFilterDialog dialog = new ContextFilterDialog(new BlockContextFilter(blockContext), ToggleableContextSet.fromRegistryContexts(config.getRegexpContexts()));
        dialog.show();
        final int result = dialog.getResult();
        if (result == ContextFilterDialog.APPLY_RESULT || result == ContextFilterDialog.RESET_RESULT) {
            // Apply keeps the edited block set; Reset replaces it with a freshly constructed
            // BlockContextFilter and also restores the regexp toggles to their defaults.
            final BlockContextFilter newBlockContext = (result == ContextFilterDialog.APPLY_RESULT ? dialog.getBlockContext() : new BlockContextFilter());
            ToggleableContextSet regexpContext = dialog.getRegexpContext();
            if (result == ContextFilterDialog.RESET_RESULT) {
                regexpContext.resetToDefaults();
            }

            config.setBlockContextSet(newBlockContext);

            // copy the regexp contexts across, duplicating each one
            List regexpList = new ArrayList();
            // Builds a new ContextRule from each of the config's entries, applies the dialog's
            // regexp set to that list, and stores the list in the config before save.
            for (Iterator iter = config.getRegexpContexts().iterator(); iter.hasNext();) {
                regexpList.add(new ContextRule((ContextRule) iter.next()));
            }
            regexpContext.applyTo(regexpList);
            config.setRegexpContexts(regexpList);
            config.save();
        }
    }
}
