/*
 * Shows a modal, non-resizable dialog whose content pane is an AboutPanel's panel, and a mouse
 * click anywhere on the dialog hides it. showDialog calls the panel's onShow, packs the dialog and
 * centres it over its parent, then shows it.
 */
package com.evbevex.clover.reporters.jfc;

import com.evbevex.clover.reporting.jfc.IconLoader;

import java.awt.Color;
import java.awt.Frame;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JDialog;

public class AboutDialog {

    private final JDialog dialog;
    private final AboutPanel contentPanel;

    public AboutDialog(Frame frame) {
        this.contentPanel = new AboutPanel();
        this.dialog = new JDialog(frame, "About Clover", true);
        this.dialog.setResizable(false);
        this.dialog.setBackground(Color.white);
        this.dialog.setForeground(Color.black);
        this.initContent();
        this.dialog.addMouseListener(
                new MouseAdapter() {
                    public void mouseClicked(MouseEvent event) {
                        dialog.hide();
                    }
                }
        );
    }

    private void initContent() {
        this.dialog.setContentPane(contentPanel.getPanel());
    }

    public void showDialog() {
        contentPanel.onShow();
        this.dialog.pack();
        IconLoader.centerComponent(dialog.getParent(), dialog);
        // Because the dialog is modal, show blocks until the click listener hides it, so onHide
        // runs only after the dialog has closed.
        this.dialog.show();
        contentPanel.onHide();
    }


}
