/*
 * Opens an Apply/Reset/Cancel dialog for changing the viewer's coverage filters. There is a
 * block-context filter, a user-context filter, and a coverage-percentage filter applied to the
 * viewer's tree model. Apply builds a CombinedContextFilter from the enabled sections, then swaps
 * percentage filters on the tree model and refreshes the tree. Reset installs a fresh
 * CombinedContextFilter and clears every section. The panels are built lazily and reused, so
 * choices persist between openings. The action icon shows whether a filter is in force.
 */
package com.evbevex.clover.reporters.jfc.actions;

import com.evbevex.clover.CloverException;
import com.evbevex.clover.context.BlockContextFilter;
import com.evbevex.clover.context.CombinedContextFilter;
import com.evbevex.clover.context.ContextSetFilter;
import com.evbevex.clover.reporters.jfc.Viewer;
import com.evbevex.clover.reporting.jfc.IconLoader;
import com.evbevex.clover.reporting.jfc.CoverageFilter;
import com.evbevex.clover.reporting.jfc.DefaultNodeFilter;
import com.evbevex.clover.reporting.jfc.FilterPanel;
import com.evbevex.clover.reporting.jfc.TreeNodeFilter;
import com.evbevex.clover.reporting.jfc.UserContextPanel;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class FilterAction extends AbstractAction {
    private final Viewer viewer;
    /**
     * Built once by buildMainPanel and reused, so checkbox states and selections carry over to the
     * next opening.
     */
    private JPanel mainPanel;

    private JPanel blockContextPanel;
    private JCheckBox blockContextBox;
    private FilterPanel blockContextSelector;
    /**
     * The three enabled flags mirror their checkboxes through listeners; Apply reads the flags
     * rather than the boxes.
     */
    private boolean blockFilterEnabled = false;

    private JPanel userContextPanel;
    private JCheckBox userContextBox;
    private UserContextPanel userContextSelector;
    private boolean userFilterEnabled = false;

    private JPanel percentagePanel;
    private JCheckBox percentageBox;
    private JComboBox percentageCombo;
    private boolean percentageFilterEnabled = false;

    /** The filter that's currently active on the tree model */
    private TreeNodeFilter selectedPercentage;
    /**
     * Added to the tree model on Apply while a percentage filter is selected, and removed on
     * Reset.
     */
    private TreeNodeFilter noFilter = new DefaultNodeFilter();

    /**
     * The combo displays these same instances, so its selected index indexes this array and Apply
     * can compare filters by identity.
     */
    private TreeNodeFilter[] percentageLevels = new TreeNodeFilter[]{
            new CoverageFilter(0.10f, 2),
            new CoverageFilter(0.25f, 2),
            new CoverageFilter(0.50f, 2),
            new CoverageFilter(0.50f, 1),
            new CoverageFilter(0.75f, 1),
            new CoverageFilter(0.90f, 1),
            };
    private static final ImageIcon offIcon = IconLoader.loadIcon("sqoff.gif", "filter off");
    private static final ImageIcon onIcon = IconLoader.loadIcon("sqblue.gif", "filter on");

    public FilterAction(Viewer viewer) {
        // The name doubles as the command string that actionPerformed checks.
        super(" filter...", offIcon);
        this.viewer = viewer;
    }

    public void actionPerformed(ActionEvent e) {
        if (e.getActionCommand().equals(" filter...")) {
            CombinedContextFilter oldfilter = viewer.getContext();
            // Seeds the block selector from the current filter; the lazy accessor creates it,
            // because buildMainPanel has not yet run on the first call.
            getBlockContextSelector().setBlockContext(oldfilter.getBlockFilter().getFlags());
            oldfilter.getBitSetFilter();

            // showOptionDialog returns the chosen index: Apply 0 (OK_OPTION), Reset 1 (NO_OPTION),
            // Cancel 2, and -1 if the window is closed. Only the first two change anything.
            int answer = JOptionPane.showOptionDialog(viewer.getContentPane(),
                    new Object[]{buildMainPanel()}, "Change the coverage filter",
                    JOptionPane.DEFAULT_OPTION, JOptionPane.PLAIN_MESSAGE, null, new String[]{"Apply", "Reset", "Cancel"}, "Apply");

            boolean filterDefined = false;
            // Starts with no block or user filter. Apply sets only the enabled parts, and Reset
            // installs it unchanged.
            CombinedContextFilter newfilter = new CombinedContextFilter(viewer.getSettings().getInitString());
            if (answer == JOptionPane.OK_OPTION) {
                if (blockFilterEnabled) {
                    newfilter.setBlockFilter(new BlockContextFilter(getBlockContextSelector().getBlockContext()));
                }
                // userContextSelector is non-null here, because userFilterEnabled can only become
                // true through its checkbox, which exists only when the selector was built.
                if (userFilterEnabled) {
                    newfilter.setBitSetFilter(new ContextSetFilter(userContextSelector.getContext()));
                }

                if (!newfilter.equals(viewer.getContext())) {
                    // changing the switches
                    viewer.setContext(newfilter);
                }
                // A filter counts as defined when the combined filter does not enable everything.
                filterDefined = !newfilter.isAllEnabled();

                // change the percentage
                if (percentageFilterEnabled) {
                    int x = getPercentageCombo().getSelectedIndex();
                    TreeNodeFilter fc = percentageLevels[x];

                    // Example: Apply with index 4 while index 2 is active removes the old filter
                    // and adds the new one; choosing index 2 again leaves the model untouched.
                    if (fc != selectedPercentage) {
                        if (selectedPercentage != null) viewer.getTreeModel().removeFilter(selectedPercentage);
                        // new filter
                        selectedPercentage = fc;
                        if (selectedPercentage != null) viewer.getTreeModel().addFilter(selectedPercentage);
                    }
                    // it's the same filter - no action needed

                    // turn off the null filter; it is turned back on below while a percentage filter is active
                    viewer.getTreeModel().removeFilter(noFilter);

                    if (selectedPercentage != null) {
                        viewer.getTreeModel().addFilter(noFilter);
                        filterDefined = true;
                    }
                } else {
                    // we're turning off the filter (if it was on); none is selected afterwards
                    if (selectedPercentage != null) {
                        viewer.getTreeModel().removeFilter(selectedPercentage);
                        selectedPercentage = null;
                    }
                }

                // Rebuilds the tree so the changed filters take effect.
                viewer.refreshTree();
            } else if (answer == JOptionPane.NO_OPTION) {
                //reset the filter
                viewer.setContext(newfilter);
                // userContextBox is null when the user selector failed to build. blockContextBox
                // always exists because buildMainPanel ran to supply the dialog contents.
                if (userContextBox != null) userContextBox.setSelected(false);
                blockContextBox.setSelected(false);
                userFilterEnabled = false;
                blockFilterEnabled = false;

                // clear the percentage filters
                if (percentageFilterEnabled) {
                    percentageBox.setSelected(false);
                    getPercentageCombo().setEnabled(false);
                    percentageFilterEnabled = false;
                }
                // Runs even when the percentage box is unticked, so a filter left from an earlier
                // Apply is still removed.
                if (selectedPercentage != null) {
                    viewer.getTreeModel().removeFilter(selectedPercentage);
                    selectedPercentage = null;
                }
                viewer.getTreeModel().removeFilter(noFilter);
                viewer.refreshTree();
            }
            // After Cancel or close, filterDefined stays false and neither branch changes the
            // icon.
            if (filterDefined) {
                // set the filter icon to blue
                putValue(Action.SMALL_ICON, onIcon);
            } else if (answer == JOptionPane.OK_OPTION || answer == JOptionPane.NO_OPTION) {
                // set the filter icon to off
                putValue(Action.SMALL_ICON, offIcon);
            }
        }
    }

    /**
     * Layout is block filter north, user filter center, percentage south. Each selector stays
     * disabled until its checkbox is ticked.
     */
    private JComponent buildMainPanel() {
        if (mainPanel == null) {
            mainPanel = new JPanel(new BorderLayout());
            blockContextPanel = new JPanel(new BorderLayout());
            blockContextPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Block Context Filter"), BorderFactory.createEmptyBorder(2, 2, 2, 2)));
            blockContextBox = new JCheckBox("Filter the following block contexts:");

            getBlockContextSelector().setEnabled(false);

            blockContextBox.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent ae) {
                    blockFilterEnabled = blockContextBox.isSelected();
                    getBlockContextSelector().setEnabled(blockFilterEnabled);
                }
            });
            blockContextPanel.add(blockContextBox, BorderLayout.NORTH);
            blockContextPanel.add(getBlockContextSelector(), BorderLayout.CENTER);

            userContextPanel = new JPanel(new BorderLayout());
            userContextPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "User Context Filter"), BorderFactory.createEmptyBorder(2, 2, 2, 2)));
            try {
                final UserContextPanel userSelector = getUserContextSelector();
                userSelector.setEnabled(false);
                userContextBox = new JCheckBox("Filter the following user-defined contexts:");
                userContextBox.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent ae) {
                        userFilterEnabled = userContextBox.isSelected();
                        userSelector.setEnabled(userFilterEnabled);
                    }
                });
                userContextPanel.add(userContextBox, BorderLayout.NORTH);
                userContextPanel.add(userSelector, BorderLayout.CENTER);
            } catch (CloverException e) {
                // The section shows the error text instead, and userContextBox stays null, so the
                // user filter can never be enabled.
                userContextPanel.add(new JLabel(e.getMessage()), BorderLayout.CENTER);
            }

            mainPanel.add(blockContextPanel, BorderLayout.NORTH);
            mainPanel.add(userContextPanel, BorderLayout.CENTER);
            mainPanel.add(buildPercentagePanel(), BorderLayout.SOUTH);
        }
        return mainPanel;
    }

    /**
     * Lazy accessor, also used by actionPerformed before the main panel exists.
     */
    private FilterPanel getBlockContextSelector() {
        if (blockContextSelector == null) {
            blockContextSelector = new FilterPanel(false, false);
        }
        return blockContextSelector;
    }

    /**
     * A CloverException leaves the field null and propagates to buildMainPanel.
     */
    private UserContextPanel getUserContextSelector() throws CloverException {
        if (userContextSelector == null) {
            // Built once from the context registry of the viewer's database and reused afterwards.
            userContextSelector = new UserContextPanel(new ContextSetFilter(viewer.getSettings().getInitString()));
        }
        return userContextSelector;
    }

    /**
     * Shows a checkbox followed by the combo, which stays disabled until the box is ticked.
     */
    private JComponent buildPercentagePanel() {
        if (percentagePanel == null) {
            percentagePanel = new JPanel();
            percentagePanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Percentage Filter"), BorderFactory.createEmptyBorder(2, 2, 2, 2)));
            percentageBox = new JCheckBox("Show only classes with coverage of ");
            final JComboBox combo = getPercentageCombo();
            combo.setEnabled(false);
            percentageBox.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    percentageFilterEnabled = percentageBox.isSelected();
                    combo.setEnabled(percentageFilterEnabled);
                }
            });

            percentagePanel.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 2));
            percentagePanel.add(percentageBox);
            percentagePanel.add(combo);
        }
        return percentagePanel;
    }

    /**
     * The combo lists the percentageLevels objects themselves, so getSelectedIndex maps straight
     * back into that array.
     */
    private JComboBox getPercentageCombo() {
        if (percentageCombo == null) {
            percentageCombo = new JComboBox(percentageLevels);
        }
        return percentageCombo;
    }
}
