/*
 * Per-node test used when pruning a tree: false removes the node.
 */
package com.evbevex.clover.reporting.jfc;

import javax.swing.tree.DefaultMutableTreeNode;

public interface TreeNodeFilter {

    boolean accept(DefaultMutableTreeNode node);
}
