/*
 * Static helpers for building Swing dialogs: centring one component over another, a text field
 * with a file-browse button, icons from the classpath, padded titled borders, a spacer, and a
 * wrapped read-only text area.
 */
package com.evbevex.clover.reporting.jfc;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

public class IconLoader {

    /**
     * Centres child over parent using parent's location: a parent at (100, 50) sized 800x600 and a
     * child of 200x100 put the child at (400, 300); negative results are clamped to 0.
     */
    public static void centerComponent(Component parent, Component child) {
        int centerx = (parent.getWidth() - child.getWidth()) / 2 + parent.getX();
        int centery = (parent.getHeight() - child.getHeight()) / 2 + parent.getY();
        child.setLocation(Math.max(0, centerx), Math.max(0, centery));
    }

    /**
     * Each call adds another listener to the button, so a button passed twice opens the chooser
     * twice per click.
     */
    public static Component createBrowsePanel(final Component comp, final JTextField field, JButton button, final int mode) {
        JPanel panel = new JPanel(new BorderLayout());
        panel.add(field, BorderLayout.CENTER);

        panel.add(button, BorderLayout.EAST);
        button.addActionListener(new ActionListener(){

            public void actionPerformed(ActionEvent e) {
                // The chooser opens at the path typed in the field, and mode is a JFileChooser
                // file selection mode.
                JFileChooser chooser = new JFileChooser(field.getText());
                chooser.setFileSelectionMode(mode);
                if (chooser.showDialog(comp, "Select") == JFileChooser.APPROVE_OPTION) {
                    // The field changes only when the user approves; cancelling leaves it as it
                    // was.
                    field.setText(chooser.getSelectedFile().getAbsolutePath());
                }
            }
        });
        return panel;
    }

    public static Component createBrowsePanel(final Component comp, final JTextField field, final int mode) {
        return createBrowsePanel(comp, field, new JButton("..."), mode);
    }

    /**
     * src is relative to the /jfc_res/ folder on the classpath, and name becomes the icon's
     * description.
     */
    public static ImageIcon loadIcon(String src, String name) {
        src = "/jfc_res/" + src;
        return new ImageIcon(IconLoader.class.getResource(src), name);
    }

    public static Border createTitledBorder(String name) {
        // Three layers: 3 pixels of outer space, the titled line, then 2 pixels between the line
        // and the content.
        return BorderFactory.createCompoundBorder(
            BorderFactory.createEmptyBorder(3, 3, 3, 3),
            BorderFactory.createCompoundBorder(
                BorderFactory.createTitledBorder(name),
                BorderFactory.createEmptyBorder(2, 2, 2, 2)));

    }

    public static Border createGrayTitledBorder(String name) {
        return BorderFactory.createCompoundBorder(
            BorderFactory.createEmptyBorder(3, 3, 3, 3),
            BorderFactory.createCompoundBorder(
                BorderFactory.createTitledBorder(null, name, TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, Color.gray),
                BorderFactory.createEmptyBorder(2, 2, 2, 2)));

    }

    public static Component createSpacerPanel() {
        JPanel spacerPanel = new JPanel();
        // The strut keeps the panel at least 100 pixels wide even when empty.
        spacerPanel.add(Box.createHorizontalStrut(100));
        spacerPanel.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED));
        return spacerPanel;
    }

    public static JTextArea createTextArea(String ss, Color background, Font f) {
        JTextArea textArea = new JTextArea(ss);
        textArea.setLineWrap(true);
        textArea.setWrapStyleWord(true);
        textArea.setBackground(background);
        textArea.setFont(f);
        textArea.setEditable(false);
        // Wrapped lines follow the width: one is given before any layout asks for the preferred
        // size, so the height that asks for is that of the wrapped text.
        textArea.setSize(400, Short.MAX_VALUE);
        return textArea;
    }

}
