/*
 * Shows one source file with syntax colouring and coverage: a coverage gutter left of a read-only
 * text pane inside a scroll pane, a header above, a coverage strip on the right and a stale-data
 * warning below. displaySource reads the file while recording each line's start and end character
 * offsets, renders it into a styled document, passes the coverage to the gutter, strip and header,
 * highlights the lines the coverage marks, and scrolls to the start line. Highlighting and
 * scrolling are queued onto the Swing event thread with invokeLater. Clicks on the pane or gutter
 * become 1-based line numbers for the header, and updateCoverage later swaps in new coverage for
 * the same file.
 */
package com.evbevex.clover.reporters.jfc;

import com.evbevex.clover.FileCoverage;
import com.evbevex.clover.reporting.jfc.WarningPanel;
import com.evbevex.clover.reporting.util.SourceRenderer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.Reader;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultHighlighter;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Highlighter;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;
import javax.swing.text.StyledDocument;
import javax.swing.text.TabSet;
import javax.swing.text.TabStop;

public class SourceViewPanel extends JPanel {
    /**
     * Initial capacity of the line offset arrays; growLineArrays doubles it when a file has more
     * lines.
     */
    private static int lineBufferSize = 500;
    private JScrollPane scrollPane;
    private JPanel contentPanel;
    private JTextPane sourcePane;
    private SourceHeader header;
    private CoverageGutter gutter;
    private CoverageStrip sideBar;
    private String source;
    private File sourceFile;
    private FileCoverage coverageData;
    private int lineCount;

    private WarningPanel staleWarning;

    /**
     * lineStarts[i] is the document offset of line i's first character and lineEnds[i] the offset
     * just after its newline, both indexed from 0; only the first lineCount entries belong to the
     * current file.
     */
    private int[] lineStarts = new int[lineBufferSize];
    private int[] lineEnds = new int[lineBufferSize];
    private Font monoFont = new Font("Monospaced", 0, 12);
    private Highlighter.HighlightPainter highlightPainter;

    /**
     * Style names registered by createStyles and looked up again by the renderer.
     */
    private static final String STYLE_PLAIN = "plain";
    private static final String STYLE_COMMENT = "comment";
    private static final String STYLE_STRING = "string";
    private static final String STYLE_KEYWORD = "keyword";
    private static final String STYLE_JAVADOC = "javadoc";

    public SourceViewPanel() {
        contentPanel = new JPanel();
        contentPanel.setLayout(new BorderLayout());
        sourcePane = new JTextPane();
        sourcePane.setMargin(new Insets(0, 0, 0, 0));
        sourcePane.setEditable(false);

        setFont(monoFont);
        sourcePane.setFont(monoFont);
        // Starts with zero lines and hidden; displaySource gives it coverage and shows it.
        gutter = new CoverageGutter(monoFont, 0);
        gutter.setVisible(false);
        contentPanel.add(gutter, BorderLayout.WEST);
        contentPanel.add(sourcePane, BorderLayout.CENTER);

        this.highlightPainter = new DefaultHighlighter.DefaultHighlightPainter(CoverageColors.UNCOVERED);

        setLayout(new BorderLayout());
        scrollPane = new JScrollPane(contentPanel);
        // One scroll unit is twice the font size, 24 pixels for this 12-point font.
        scrollPane.getVerticalScrollBar().setUnitIncrement(monoFont.getSize() * 2);
        header = new SourceHeader(this, gutter);
        header.setVisible(false);
        sideBar = new CoverageStrip(this, 0);
        sideBar.setVisible(false);

        staleWarning = new WarningPanel();
        staleWarning.setVisible(false);

        add(header, BorderLayout.NORTH);
        add(scrollPane, BorderLayout.CENTER);
        add(sideBar, BorderLayout.EAST);
        add(staleWarning, BorderLayout.SOUTH);

        // Both listeners route to handleMousePress; the pane and the gutter start at the top of
        // the same content panel, so the event's y maps to the same line in either.
        sourcePane.addMouseListener(new MouseAdapter() {
            private final SourceViewPanel panel = SourceViewPanel.this;

            public void mousePressed(MouseEvent e) {
                panel.handleMousePress(e);
            }
        });
        gutter.addMouseListener(new MouseAdapter() {
            private final SourceViewPanel panel = SourceViewPanel.this;

            public void mousePressed(MouseEvent e) {
                panel.handleMousePress(e);
            }
        });
    }

    public void setPreferredSize(Dimension d) {
        super.setPreferredSize(d);
        // 70 pixels are reserved for the header and the scroll pane gets the rest, e.g. 530 of a
        // 600-pixel height.
        scrollPane.setPreferredSize(new Dimension(d.width, d.height - 70));
        header.setPreferredSize(new Dimension(d.width, 70));
    }

    public void highlightLine(int line) {
        gutter.setCurrentLine(line);
    }

    public void handleMousePress(MouseEvent e) {
        final int line = e.getY() / getFontMetrics(getFont()).getHeight();
        SwingUtilities.invokeLater(new Runnable() {
            private final int lineNumber = line + 1;

            public void run() {
                // The header selects the line later on the event thread, with false as its second
                // argument, unlike scrollToLine(line, true).
                header.selectLine(lineNumber, false);
            }
        });
    }

    private void createStyles() {
        // plain derives from the default style, and every other style derives from plain, so all
        // share its monospaced family and size 12.
        Style def = StyleContext.getDefaultStyleContext().getStyle(StyleContext.DEFAULT_STYLE);

        Style plain = sourcePane.addStyle(STYLE_PLAIN, def);
        StyleConstants.setFontFamily(plain, "monospaced");
        StyleConstants.setFontSize(plain, 12);

        Style keyword = sourcePane.addStyle(STYLE_KEYWORD, plain);
        StyleConstants.setBold(keyword, true);
        StyleConstants.setForeground(keyword, Color.blue.darker());

        Style string = sourcePane.addStyle(STYLE_STRING, plain);
        StyleConstants.setBold(string, false);
        StyleConstants.setForeground(string, new Color(188, 143, 143));

        Style javadoc = sourcePane.addStyle(STYLE_JAVADOC, plain);
        StyleConstants.setBold(javadoc, false);
        StyleConstants.setForeground(javadoc, new Color(0x6060ff));

        Style comment = sourcePane.addStyle(STYLE_COMMENT, plain);
        StyleConstants.setItalic(comment, true);
        StyleConstants.setForeground(comment, Color.red.darker());
    }

    private void growLineArrays() {
        // Doubles both arrays, e.g. 500 to 1000, keeping the offsets already recorded.
        int newsize = lineStarts.length * 2;
        int[] newStarts = new int[newsize];
        int[] newEnds = new int[newsize];
        System.arraycopy(lineStarts, 0, newStarts, 0, lineStarts.length);
        System.arraycopy(lineEnds, 0, newEnds, 0, lineEnds.length);
        lineStarts = newStarts;
        lineEnds = newEnds;
    }

    private int loadFile(File sourceFile, String encoding) {
        int contentWidth;
        // Reset first so a failed read leaves no text from an earlier file; a width of -1 means no
        // line was read.
        source = null;
        lineCount = 0;
        contentWidth = -1;
        Reader re = null;
        FileInputStream fis = null;

        try {
            this.sourceFile = sourceFile;

            StringBuffer sb = new StringBuffer(32000);
            if (encoding == null) {
                // Without an encoding, FileReader decodes with the platform default charset.
                re = new FileReader(this.sourceFile);
            } else {
                fis = new FileInputStream(this.sourceFile);
                re = new InputStreamReader(fis, encoding);
            }

            LineNumberReader r = new LineNumberReader(re);

            String line = r.readLine();
            int offset = 0;
            int i = 0;
            while (line != null) {
                // Grows before index i is written, as i has reached the array length.
                if (i == lineStarts.length) {
                    growLineArrays();
                }
                lineStarts[i] = offset;

                int lineLen = line.length();
                if (lineLen > contentWidth) {
                    contentWidth = lineLen;
                }
                // readLine strips the line terminator and the buffer adds back a single newline,
                // so offset moves past the line plus one: lines "ab" and "c" give starts 0 and 3
                // and ends 3 and 5.
                offset += lineLen + 1;
                lineEnds[i] = offset;
                i++;
                sb.append(line + "\n");
                line = r.readLine();
            }
            lineCount = i;
            source = sb.toString();
            r.close();
        } catch (SecurityException e) {
            // On failure a dialog reports it and the method still returns the width gathered so
            // far; source is set only when the whole read finished.
            showError(scrollPane, "Security Exception occured: " + e);
        } catch (IOException e) {
            showError(scrollPane, "IO Exception occured: " + e);
        } finally {
            try {
                // Closing the reader also closes the stream it wraps; the stream is closed by
                // itself only when no reader was built, e.g. when InputStreamReader rejects the
                // encoding.
                if (re != null) {
                    re.close();
                } else if (fis != null) {
                    fis.close();
                }
            } catch (IOException e) {
            }
        }
        return contentWidth;
    }

    /**
     * Update the contents with the given coverage data. The data is only used if its the same file associated with this viewer.
     */
    public void updateCoverage(FileCoverage data) {
        // coverageData must already be set by displaySource; data for any other filename is
        // ignored.
        if (coverageData.getFilename().equals(data.getFilename())) {
            coverageData = data;
            gutter.setCoverage(coverageData);
            sideBar.setCoverage(coverageData);
            header.setCoverage(coverageData);
            refreshHighlights();

        }
    }

    private void showError(Component owner, String message) {
        JOptionPane.showMessageDialog(owner, message, "Error", JOptionPane.ERROR_MESSAGE);
    }

    public void applySettings(ViewerSettings settings) {
        setTabWidth(settings.getTabWidth());
    }

    private void setTabWidth(int tabsize) {
        // One tab spans tabsize widths of 'w' in pixels: with 7-pixel characters and tabsize 4,
        // the ten stops fall at 28, 56 and so on up to 280.
        int fiftyChars = sourcePane.getFontMetrics(sourcePane.getFont()).charWidth('w') * tabsize;
        TabStop ts[] = new TabStop[10];
        for (int i = 0; i < ts.length; i++) {
            ts[i] = new TabStop((i + 1) * fiftyChars);
        }

        TabSet tabs = new TabSet(ts);
        SimpleAttributeSet aset = new SimpleAttributeSet();
        StyleConstants.setTabSet(aset, tabs);
        int len = sourcePane.getDocument().getLength();

        // Applied to every paragraph of the current document, so it must run after the document is
        // installed; displaySource calls it last.
        sourcePane.getStyledDocument().setParagraphAttributes(0, len, aset, false);
    }

    public void displaySource(FileCoverage coverage, String encoding, int startLine, ViewerSettings settings) {
        this.coverageData = coverage;
        File sourceFile = new File(this.coverageData.getFilename());
        if (sourceFile.exists() && sourceFile.canRead()) {
            // The file is decoded with the coverage data's encoding; the encoding argument goes
            // only to the header.
            int contentWidth = loadFile(sourceFile, this.coverageData.getEncoding());
            // Styles must exist before rendering, because the renderer fetches them by name from
            // the pane.
            createStyles();

            StyledDocument document = new DefaultStyledDocument();
            StyledDocSrcRenderer re = new StyledDocSrcRenderer(document);
            re.render(source);
            sourcePane.setDocument(document);

            gutter.setCoverage(this.coverageData);
            sideBar.setCoverage(this.coverageData);
            header.setFileInfo(this.coverageData, encoding, startLine);
            // refreshHighlights reads the line offsets loadFile has just recorded, so it comes
            // after loading.
            refreshHighlights();
            scrollToLine(startLine);
            gutter.setVisible(true);
            header.setVisible(true);
            sideBar.setVisible(true);
            // Control stale file warning
            if (coverage.isUpToDate()) {
                staleWarning.setVisible(false);
            } else {
                staleWarning.setMessage("The source file used to generate this report was changed after Clover generated coverage information. The coverage reported may not match the source lines. You should regenerate the coverage information and the report to ensure the files are in sync.");
                staleWarning.setVisible(true);
            }

            // Preferred size is lines times line height by longest line times widest glyph, e.g.
            // 200 lines of 15 pixels and 80 characters of 8 pixels give 640 by 3000; a width of -1
            // from an empty file is clamped to 0.
            int height = sourcePane.getFontMetrics(sourcePane.getFont()).getHeight() * lineCount;
            int width = sourcePane.getFontMetrics(sourcePane.getFont()).getMaxAdvance() * Math.max(contentWidth, 0);
            Dimension d = new Dimension(width, height);
            sourcePane.setPreferredSize(d);
            sourcePane.setSize(d);

            setTabWidth(settings.getTabWidth());
        } else {
            showError(scrollPane, sourceFile + " not found.");
        }
    }

    public void refreshHighlights() {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                try {
                    // Earlier highlights are cleared so none survive from previous coverage data.
                    sourcePane.getHighlighter().removeAllHighlights();
                    int coverageRecords = coverageData.getLineCount();
                    // Coverage record i maps to source line i; an offset outside the document
                    // throws BadLocationException, which ends the loop and leaves later lines
                    // without highlight.
                    for (int i = 0; i < coverageRecords; i++) {
                        if (coverageData.needsHilight(i)) {
                            sourcePane.getHighlighter().addHighlight(lineStarts[i], lineEnds[i], highlightPainter);
                        }
                    }
                } catch (BadLocationException e) {
                }
            }
        });
    }

    public void scrollToLine(int line1) {
        SwingUtilities.invokeLater(new Runnable() {
            // The argument is copied into a final field for use when the task runs.
            private final int line;

            {
                line = line1;
            }

            public void run() {
                highlightLine(line);
                Rectangle currentView = sourcePane.getVisibleRect();
                // The view moves only when the target top lies outside a band running from half a
                // view above to a third of a view below the current top, so nearby lines cause no
                // jump.
                int bottomMark = currentView.y + (currentView.height / 3);
                int topMark = currentView.y - (currentView.height / 2);
                int lineHeight = sourcePane.getFontMetrics(sourcePane.getFont()).getHeight();
                // The target top puts the 1-based line in the middle of the view.
                currentView.y = (line - 1) * lineHeight;
                currentView.y -= currentView.height / 2;
                if (currentView.y < topMark || currentView.y > bottomMark) {
                    int lastY = currentView.y + currentView.height;
                    int height = sourcePane.getHeight();
                    if (lastY > height) {
                        currentView.y -= lastY - height;
                    }
                    sourcePane.scrollRectToVisible(currentView);
                }
            }
        });
    }

    /**
     * Called by the CoverageStrip that this panel hosts as its side bar. A click on the strip
     * selects the line through the header, which scrolls to it when select is true.
     */
    void addCoverageStrip(CoverageStrip strip) {
        // Only the field changes; the strip placed in the east region by the constructor stays in
        // the layout, while later setCoverage and setVisible calls go to this one.
        sideBar = strip;
    }

    public void scrollToLine(int line, boolean select) {
        // With select the header selects the line; otherwise the view just scrolls and moves the
        // gutter marker.
        if (select) {
            header.selectLine(line, true);
        } else {
            scrollToLine(line);
        }
    }

    public File getSourceFile() {
        return sourceFile;
    }

    /**
     * Each render method appends its text at the document's current end with the matching named
     * style, so the text is built in the order the methods are called.
     */
    class StyledDocSrcRenderer extends SourceRenderer {
        private StyledDocument document;

        public StyledDocSrcRenderer(StyledDocument document) {
            this.document = document;
        }

        private void insertStyled(String s, Style styleID) {
            try {
                document.insertString(document.getLength(), s, styleID);
            } catch (BadLocationException ex) {
                // A failed insert is printed and rendering continues with the next piece.
                ex.printStackTrace();
            }
        }

        protected void renderString(String str) {
            insertStyled(str, sourcePane.getStyle(STYLE_STRING));
        }

        protected void renderKeyword(String s) {
            insertStyled(s, sourcePane.getStyle(STYLE_KEYWORD));
        }

        protected void renderComment(String s) {
            insertStyled(s, sourcePane.getStyle(STYLE_COMMENT));
        }

        protected void renderJavadoc(String s) {
            insertStyled(s, sourcePane.getStyle(STYLE_JAVADOC));
        }

        protected void renderPlain(String s) {
            insertStyled(s, sourcePane.getStyle(STYLE_PLAIN));
        }
    }
}
