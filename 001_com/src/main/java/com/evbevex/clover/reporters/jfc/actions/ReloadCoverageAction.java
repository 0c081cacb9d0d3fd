package com.evbevex.clover.reporters.jfc.actions;

import com.evbevex.clover.reporters.jfc.Viewer;
import com.evbevex.clover.reporting.jfc.IconLoader;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Toolbar action: reads the coverage recordings again and rebuilds the tree, keeping the
 * selection where it can.
 */
public class ReloadCoverageAction extends AbstractAction {
    private final Viewer viewer;

    public ReloadCoverageAction(Viewer viewer) {
        super(" reload", IconLoader.loadIcon("reload.gif", "reload coverage"));
        this.viewer = viewer;
    }

    public void actionPerformed(ActionEvent e) {
        viewer.reloadCoverage();
        viewer.refreshTree();
    }
}
