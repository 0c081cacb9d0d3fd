package com.evbevex.clover.plugin.config;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JFrame;

/**
 * Shows a configuration panel on its own in a frame, so it can be checked by eye.
 */
public class PanelDisplay {

    private PanelDisplay() {
    }

    /**
     * Opens a frame sized to the panel's preferred size; closing it ends the program.
     */
    public static JFrame show(JComponent panel) {
        JFrame frame = new JFrame();
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.getContentPane().setLayout(new BorderLayout());
        frame.getContentPane().add(panel, BorderLayout.CENTER);
        frame.pack();
        frame.setVisible(true);
        return frame;
    }
}
