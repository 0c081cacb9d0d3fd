/*
 * Keeps class nodes always and other nodes only while they have children; since pruning visits
 * children first, emptied package nodes are dropped too.
 */
package com.evbevex.clover.reporting.jfc;

import javax.swing.tree.DefaultMutableTreeNode;

import com.evbevex.clover.model.ClassModel;

public class DefaultNodeFilter implements TreeNodeFilter {

    public boolean accept(DefaultMutableTreeNode node) {
        if (((CoverageSession.NodeWrapper)node.getUserObject()).getModel() instanceof ClassModel) {
            return true;
        } else {
            return node.getChildCount() > 0;
        }
    }
}
