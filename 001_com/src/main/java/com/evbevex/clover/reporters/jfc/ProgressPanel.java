/*
 * Shows a status message in a label, with a progress bar to its right that stays hidden until
 * showProgress is first called. hideProgress hides the bar again and resets it to 0, while
 * setMessage and clearMessage never touch the bar.
 */
package com.evbevex.clover.reporters.jfc;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

public class ProgressPanel extends JPanel {
    private JProgressBar progressBar;
    private JLabel messageLabel;

    public ProgressPanel() {
        messageLabel = new JLabel();
        progressBar = new JProgressBar(0,100);
        add(messageLabel);
        add(progressBar);
        messageLabel.setBorder(BorderFactory.createLoweredBevelBorder());
        progressBar.setBorder(BorderFactory.createLoweredBevelBorder());
        progressBar.setVisible(false);
        // The layout is set after the first adds, so the later adds with constraints are what
        // place the label in the center and the bar at the east edge.
        setLayout(new BorderLayout());
        add(messageLabel, BorderLayout.CENTER);
        add(progressBar, BorderLayout.EAST);
    }

    public void setMessage(String msg) {
        // The leading space keeps the text off the lowered bevel border.
        messageLabel.setText(" " + msg);
    }

    public void showProgress(String message, int progress) {
        if (!progressBar.isVisible()) {
            progressBar.setVisible(true);
        }
        messageLabel.setText(" " + message);
        // The bar's range is 0 to 100 and the value wraps. For example, 150 shows as 50 and 100
        // shows as full.
        progressBar.setValue(progress == 100 ? 100 : progress % 100);
    }

    public void clearMessage() {
        messageLabel.setText("");
    }

    public void hideProgress() {
        progressBar.setVisible(false);
        progressBar.setValue(0);
    }
}
