/*
 * Shows one file's name, class name and method, statement and conditional counts above its source,
 * with a line label and two step buttons. setFileInfo fills the labels and the starting line, then
 * hands the FileCoverage to setCoverage, which keeps it for stepping. Each button calls
 * stepHighlight, which scans that coverage from currentLine for a line needing highlight and
 * passes it to selectLine; selectLine either asks the panel to scroll or tells the gutter
 * directly. Until a coverage is set the buttons do nothing.
 */
package com.evbevex.clover.reporters.jfc;

import com.evbevex.clover.CoverageSummary;
import com.evbevex.clover.FileCoverage;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The strip above the source: file and class name, the file's coverage figures, the selected line
 * and buttons that step to the previous or next highlighted line.
 */
public class SourceHeader extends JComponent {
    private final SourceViewPanel panel;
    private final CoverageGutter gutter;
    private final JLabel fileLabel = new JLabel(" ");
    private final JLabel classLabel = new JLabel(" ");
    private final JLabel coverageLabel = new JLabel(" ");
    private final JLabel lineLabel = new JLabel(" ");
    private FileCoverage coverage;
    /** 1-based; 0 means no line is selected. */
    private int currentLine = 0;

    public SourceHeader(SourceViewPanel panel, CoverageGutter gutter) {
        this.panel = panel;
        this.gutter = gutter;
        setLayout(new BorderLayout());
        setBorder(BorderFactory.createEmptyBorder(2, 4, 2, 4));

        // Three rows, one label each, so file, class and coverage stack vertically.
        JPanel labels = new JPanel(new java.awt.GridLayout(3, 1));
        labels.add(fileLabel);
        labels.add(classLabel);
        labels.add(coverageLabel);
        add(labels, BorderLayout.CENTER);

        JButton prev = new JButton("<");
        JButton next = new JButton(">");
        prev.setToolTipText("previous highlighted line");
        next.setToolTipText("next highlighted line");
        prev.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                stepHighlight(-1);
            }
        });
        next.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                stepHighlight(1);
            }
        });
        JPanel nav = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        nav.add(lineLabel);
        nav.add(prev);
        nav.add(next);
        add(nav, BorderLayout.EAST);
    }

    public void setFileInfo(FileCoverage coverage, String className, int startLine) {
        // coverage is dereferenced here, so a null coverage fails before any label changes.
        fileLabel.setText("File: " + coverage.getFilename());
        classLabel.setText("Class: " + className);
        currentLine = startLine;
        lineLabel.setText("Line " + startLine);
        setCoverage(coverage);
    }

    public void setCoverage(FileCoverage coverage) {
        this.coverage = coverage;
        CoverageSummary s = coverage.getFileCoverage();
        // Without a summary the label falls back to a single space, the text every label starts
        // with.
        coverageLabel.setText(s == null ? " "
                : "Methods " + s.getMethodsCovered() + "/" + s.getTotalMethods()
                + ", statements " + s.getStmtsCovered() + "/" + s.getTotalStmts()
                + ", conditionals " + s.getCondsCovered() + "/" + s.getTotalConds());
    }

    /**
     * Marks the 1-based line in the gutter; with scroll the source is also scrolled to it.
     */
    public void selectLine(int line, boolean scroll) {
        currentLine = line;
        lineLabel.setText("Line " + line);
        // Scrolling goes through the panel; without it only the gutter is told, and the view does
        // not move.
        if (scroll) {
            panel.scrollToLine(line);
        } else {
            gutter.setCurrentLine(line);
        }
    }

    /**
     * Selects the nearest highlighted line after (direction 1) or before (-1) the current one.
     * Coverage indexes are 0-based, lines 1-based.
     */
    private void stepHighlight(int direction) {
        if (coverage == null) {
            return;
        }
        int count = coverage.getLineCount();
        for (int i = currentLine - 1 + direction; i >= 0 && i < count; i += direction) {
            if (coverage.needsHilight(i)) {
                selectLine(i + 1, true);
                return;
            }
        }
    }
}
