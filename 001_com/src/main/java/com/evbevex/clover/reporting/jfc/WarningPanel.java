/*
 * Shows a bold "Warning" heading on a yellow strip above a read-only message area that wraps at
 * word boundaries, with a lighter yellow background and wide side margins.
 */
package com.evbevex.clover.reporting.jfc;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JTextArea;

public class WarningPanel extends JPanel {
    private JTextArea warningLabel;
    private JTextArea messageArea;

    public WarningPanel() {
        setLayout(new BorderLayout());
        setBorder(BorderFactory.createLineBorder(Color.black));
        warningLabel = new JTextArea("Warning");
        warningLabel.setBackground(new Color(255, 255, 96));
        warningLabel.setFont(warningLabel.getFont().deriveFont(Font.BOLD));
        // The small left margin lines the heading text up just inside the black border.
        warningLabel.setMargin(new Insets(1, 5, 1, 0));
        messageArea = new JTextArea();
        messageArea.setLineWrap(true);
        messageArea.setWrapStyleWord(true);
        messageArea.setEditable(false);
        messageArea.setBackground(new Color(255, 255, 224));
        messageArea.setMargin(new Insets(5, 30, 5, 30));
        add(warningLabel, BorderLayout.NORTH);
        add(messageArea, BorderLayout.CENTER);
    }

    /**
     * Replaces any earlier message rather than adding to it.
     */
    public void setMessage(String ss) {
        messageArea.setText(ss);
    }
}
