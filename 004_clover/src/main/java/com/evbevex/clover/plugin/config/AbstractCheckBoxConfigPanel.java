/*
 * Base for panels made of a grid of check boxes. The constructor builds the layout at once,
 * calling the subclass's getCheckBoxNames, getCheckBoxLayout and getExplanationArea before the
 * subclass constructor body or field initializers have run, so these must work from static data or
 * build what they need lazily. Check boxes are created from the names in order, and their list
 * index is the number used in the layout grid and in subclasses' apply and load code.
 */
package com.evbevex.clover.plugin.config;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextArea;

/**
 * A config panel stack with a list of check boxes.
 *
 */
public abstract class AbstractCheckBoxConfigPanel extends BaseConfigPanel implements ActionListener {

    /**
     * Filled lazily from getCheckBoxNames; box i carries name i.
     */
    private List checkBoxes = null;

    public AbstractCheckBoxConfigPanel() {
        buildLayout();
        init();
    }

    private void buildLayout() {
        setBorder(getEnabledBorder());
        setLayout(new GridBagLayout());

        List checkBoxes = getCheckBoxes();
        int[][] checkBoxLayout = getCheckBoxLayout();
        // The width of row 0 sets how many columns the explanation and the filler span.
        int width = checkBoxLayout[0].length;

        if (getExplanationArea() != null) {
            // A null explanation area is allowed and just leaves row 1 empty.
            add(getExplanationArea(), new LayoutConstraints(1, 1).setSpan(width, 1).setFill(GridBagConstraints.HORIZONTAL).setWeight(1D, 0));
        }
        for (int y = 0; y < checkBoxLayout.length; y++) {
            int[] columns = checkBoxLayout[y];
            for (int x = 0; x < columns.length; x++) {
                int i = columns[x];
                // -1 marks an empty cell in the layout grid
                if (i != -1) {
                    JComponent cb = (JComponent)checkBoxes.get(i);
                    // The grid is shifted to start at column 1, row 2, below the explanation. For
                    // the layout {{0,2,-1},{1,-1,-1}}: box 0 goes to (1,2), box 2 to (2,2), box 1
                    // to (1,3).
                    add(cb, new LayoutConstraints(x + 1, y + 2).setAnchor(GridBagConstraints.WEST));
                }
            }
        }
        // Filler under the last row takes all spare height, so the boxes stay at the top.
        add(new JPanel(), new LayoutConstraints(1, checkBoxLayout.length + 2).setSpan(width, 1).setFill(GridBagConstraints.BOTH).setWeight(1D, 1D));

    }

    private void init() {
    }

    public abstract JTextArea getExplanationArea();

    protected List getCheckBoxes() {
        if (checkBoxes == null) {
            checkBoxes = new ArrayList();
            List checkBoxNames = getCheckBoxNames();
            for (int i = 0; i < checkBoxNames.size(); i++) {
                String name = (String) checkBoxNames.get(i);
                checkBoxes.add(new JCheckBox(name));
            }
        }
        return checkBoxes;
    }

    public void actionPerformed(ActionEvent e) {
    }

    /////////////////////////////////////////////////////////////////////////
// START ABSTRACT METHODS

    public abstract List getCheckBoxNames();

    /**
     * Rows of indexes into getCheckBoxNames, with -1 for an empty cell; every value other than -1
     * must be a valid index.
     */
    public abstract int[][] getCheckBoxLayout();


    // END ABSTRACT METHODS
/////////////////////////////////////////////////////////////////////////

    public void enableComponents(boolean enabled) {

        if (enabled) {
            setBorder(getEnabledBorder());
        } else {
            setBorder(getDisabledBorder());
        }
        // Null is checked again here, matching buildLayout, which allows a panel with no
        // explanation.
        if (getExplanationArea() != null) {
            getExplanationArea().setEnabled(enabled);
        }
        List checkBoxes = getCheckBoxes();
        for (int i = 0; i < checkBoxes.size(); i++) {
            JCheckBox cb = (JCheckBox) checkBoxes.get(i);
            if (cb != null) {
                cb.setEnabled(enabled);
            }
        }

    }
}
