package com.evbevex.clover.plugin.util;

import java.awt.Component;

import javax.swing.JOptionPane;

/**
 * Short forms of the option-pane dialogs the panels show.
 */
public class DialogUtil {

    private DialogUtil() {
    }

    /**
     * Asks a yes/no question; returns a JOptionPane option such as YES_OPTION.
     */
    public static int showConfirm(Component parent, String message, String title) {
        return JOptionPane.showConfirmDialog(parent, message, title, JOptionPane.YES_NO_OPTION);
    }

    public static void showError(Component parent, String message, String title) {
        JOptionPane.showMessageDialog(parent, message, title, JOptionPane.ERROR_MESSAGE);
    }
}
