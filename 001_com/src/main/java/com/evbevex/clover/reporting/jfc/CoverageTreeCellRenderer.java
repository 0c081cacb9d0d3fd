/*
 * Tree cell renderer that starts from the default label rendering. For nodes holding a
 * CoverageSession.NodeWrapper, it then picks an icon by the node's position and kind and shows the
 * wrapper's name-and-percentage text. The five icons are supplied by the caller and kept
 * unchanged.
 */
package com.evbevex.clover.reporting.jfc;

import java.awt.Component;

import javax.swing.ImageIcon;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeCellRenderer;

public class CoverageTreeCellRenderer extends DefaultTreeCellRenderer implements TreeCellRenderer {
    private ImageIcon rootIcon;
    private ImageIcon selectedIcon;
    private ImageIcon leafIcon;
    private ImageIcon classIcon;
    private ImageIcon interfaceIcon;

    public CoverageTreeCellRenderer(ImageIcon rootIcon, ImageIcon selectedIcon,
                                    ImageIcon leafIcon, ImageIcon classIcon, ImageIcon interfaceIcon) {
        super();
        this.rootIcon = rootIcon;
        this.selectedIcon = selectedIcon;
        this.leafIcon = leafIcon;
        this.classIcon = classIcon;
        this.interfaceIcon = interfaceIcon;
    }

    public Component getTreeCellRendererComponent(JTree tree,
                                                  Object value, boolean sel, boolean expanded,
                                                  boolean leaf, int row, boolean hasFocus) {
        // The super call sets the colours, selection look and a default text first, so the
        // branches below only replace the icon and text.
        super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
        DefaultMutableTreeNode node = (DefaultMutableTreeNode)value;
        try {
            CoverageSession.NodeWrapper nw = (CoverageSession.NodeWrapper)node.getUserObject();
            // The root is detected by having no parent, so it gets rootIcon even when it is also a
            // leaf.
            if (node.getParent() == null) {
                setIcon(rootIcon);
            } else if (leaf) {
                // Leaf nodes choose between two icons by whether their coverage unit is an
                // interface.
                if (nw.getCoverageUnit().isInterface()) {
                    setIcon(interfaceIcon);
                } else {
                    setIcon(classIcon);
                }
            } else if (expanded) {
                // Non-leaf nodes show selectedIcon when expanded and leafIcon when collapsed.
                setIcon(selectedIcon);
            } else {
                setIcon(leafIcon);
            }
            setText(nw.toString());
        } catch (ClassCastException e) {
            // A node whose user object is not a NodeWrapper, such as the plain string root built
            // when loading fails, keeps the default text and shows no icon.
            setIcon(null);
        }
        return this;
    }
}
