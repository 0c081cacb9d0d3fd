package com.evbevex.clover.reporting.jfc;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Decides which nodes stay in a coverage tree; a rejected node is removed together with its
 * subtree.
 */
public interface NodeFilter {
    /**
     * Whether or not to accept this node in the tree.
     * @param node the tree node to test
     * @return true to accept the node, false to reject
     */
    public boolean accept(DefaultMutableTreeNode node);
}
