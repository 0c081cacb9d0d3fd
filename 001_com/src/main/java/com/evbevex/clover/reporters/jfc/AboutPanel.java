package com.evbevex.clover.reporters.jfc;

import com.evbevex.clover.CoverageOptions;
import com.evbevex.clover.reporting.jfc.IconLoader;
import com.evbevex.clover.util.format.RawTextExtractor;

import java.awt.Color;
import java.awt.Container;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Content of the About box: logo, copyright, version and the licensee from the licence state.
 * The licence line is read again each time the box is shown.
 */
public class AboutPanel {
    private final JPanel panel = new JPanel(new GridLayout(0, 1, 0, 2));
    private final JLabel licensedLabel = new JLabel();

    public AboutPanel() {
        panel.setBackground(Color.white);
        panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        panel.add(new JLabel(IconLoader.loadIcon("logo32px.gif", "logo")));
        panel.add(new JLabel("Clover Code Coverage Viewer"));
        panel.add(new JLabel("Copyright (C) 2002,2003 Example Vendor P/L"));
        panel.add(new JLabel("http://www.vendor.example/clover"));
        panel.add(new JLabel("Version 1.2.1 (build-593)"));
        panel.add(licensedLabel);
    }

    public Container getPanel() {
        return panel;
    }

    /**
     * Same choice as the Eclipse about box: the label normally, the name when debugEnabled.
     */
    public void onShow() {
        String licensee = CoverageOptions.debugEnabled ? CoverageOptions.name : CoverageOptions.label;
        licensedLabel.setText("Licensed to " + text(CoverageOptions.homeDir) + " " + text(licensee));
    }

    public void onHide() {
    }

    private static String text(String raw) {
        return raw == null ? "" : RawTextExtractor.extractText(raw);
    }
}
