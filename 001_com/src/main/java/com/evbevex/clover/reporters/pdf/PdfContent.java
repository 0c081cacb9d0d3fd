/*
 * Static factory for the iText elements that the PDF reports stack into a document. Each element
 * is built from model objects and a ReportColors palette that supplies the text, label, border,
 * background and pass/fail colours. Every table cell goes through one helper, so cells share
 * border, box and padding, and titles and names that may be null show as empty. Charts are drawn
 * by the chart library as a fixed 640 by 480 image and then scaled to the page. The movers table
 * expects its list already sorted by change.
 */
package com.evbevex.clover.reporters.pdf;

import com.evbevex.clover.CoverageOptions;
import com.evbevex.clover.model.CoverageCalculator;
import com.evbevex.clover.model.CoverageElement;
import com.evbevex.clover.model.Metrics;
import com.evbevex.clover.reporters.util.ChartBuilder;
import com.evbevex.clover.reporters.util.Mover;
import com.evbevex.clover.reporters.util.SeriesSelector;
import com.evbevex.clover.reporting.util.CoverageFormat;
import com.evbevex.clover.util.format.PdfMarkupRenderer;
import com.evbevex.util.chart.ChartImageWriter;
import com.evbevex.util.chart.ChartPlot;
import com.lowagie.text.Anchor;
import com.lowagie.text.BadElementException;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.Image;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Builds the iText elements of the PDF reports: headers, summaries, metrics tables, charts and
 * the movers table.
 */
public class PdfContent {
    /**
     * Both summaries share this; it uses the same pattern as the page footer date.
     */
    private static final DateFormat DATE_FORMAT = new SimpleDateFormat("EEE MMM d yyyy HH:mm:ss z");

    private PdfContent() {
    }

    /**
     * Every font built here is Helvetica; only size, style and colour vary.
     */
    private static Font font(int size, int style, java.awt.Color color) {
        return new Font(Font.HELVETICA, size, style, color);
    }

    /** The page title, a link when an anchor is given. */
    public static Element createHeader(String title, String anchor, ReportColors colors) {
        Font f = font(16, Font.BOLD, colors.textColor);
        String text = title != null ? title : "";
        // An empty anchor is treated like a missing one, so the header is plain text.
        if (anchor != null && anchor.length() > 0) {
            Anchor a = new Anchor(text, f);
            a.setReference(anchor);
            return new Paragraph(a);
        }
        return new Paragraph(text, f);
    }

    /** The licence notice of a licence in its warning state. */
    public static Element createDebugParagraph(String family, int size, ReportColors colors) {
        // Either part may be null. trim drops the joining space when one side is empty, and the
        // text goes to the renderer with the given family, size and the label colour.
        String text = nonNull(CoverageOptions.homeDir) + " " + nonNull(CoverageOptions.label);
        return PdfMarkupRenderer.render(text.trim(), family, size, colors.labelColor);
    }

    public static Element newParagraph() {
        return new Paragraph(" ");
    }

    /** Title, subject type and timestamp of a current report. */
    public static Element createSummary(CoverageElement subject, long timestamp, String title,
                                        String anchor, ReportColors colors) {
        PdfPTable t = new PdfPTable(1);
        t.setWidthPercentage(100);
        // The title row is filled with the background colour; the two rows below have no fill.
        t.addCell(cell(new Phrase(nonNull(title), font(16, Font.BOLD, colors.textColor)), colors.backgroundColor, colors));
        // Only the type "package" names the subject; any other type is labelled as the project
        // summary.
        String what = "package".equals(subject.getType()) ? "Package: " + subject.getName() : "Project coverage summary";
        t.addCell(cell(new Phrase(what, font(10, Font.NORMAL, colors.labelColor)), null, colors));
        t.addCell(cell(new Phrase("Coverage timestamp: " + DATE_FORMAT.format(new Date(timestamp)),
                font(10, Font.NORMAL, colors.labelColor)), null, colors));
        return t;
    }

    /** Title, subject and time span of a historical report. */
    public static Element createHistoricalSummary(CoverageElement subject, long first, long last, String title,
                                                  String anchor, boolean isProject, ReportColors colors) {
        PdfPTable t = new PdfPTable(1);
        t.setWidthPercentage(100);
        t.addCell(cell(new Phrase(nonNull(title), font(16, Font.BOLD, colors.textColor)), colors.backgroundColor, colors));
        // Here the caller's flag picks the label, not the subject's type; the subject's name is
        // read only for a package.
        t.addCell(cell(new Phrase(isProject ? "Project coverage history" : "Package: " + subject.getName(),
                font(10, Font.NORMAL, colors.labelColor)), null, colors));
        t.addCell(cell(new Phrase("From " + DATE_FORMAT.format(new Date(first)) + " to " + DATE_FORMAT.format(new Date(last)),
                font(10, Font.NORMAL, colors.labelColor)), null, colors));
        return t;
    }

    /**
     * One row per element (project, package or class): counts and coverage percentages.
     */
    public static Element createMetricsTable(String title, List elements, ReportColors colors) {
        String[] heads = {title, "Methods", "Statements", "Conditionals", "Total"};
        PdfPTable t = new PdfPTable(heads.length);
        t.setWidthPercentage(100);
        try {
            // Relative widths: the name column gets 4 of 10 parts (40%) and each of the four
            // figure columns 1.5 (15%).
            t.setWidths(new float[] {4f, 1.5f, 1.5f, 1.5f, 1.5f});
        } catch (Exception e) {
            // the widths array always matches the column count
        }
        Font head = font(10, Font.BOLD, colors.textColor);
        // Body text is black whatever the palette; only the headers take its text colour.
        Font body = font(9, Font.NORMAL, java.awt.Color.BLACK);
        for (int i = 0; i < heads.length; i++) {
            t.addCell(cell(new Phrase(nonNull(heads[i]), head), colors.backgroundColor, colors));
        }
        // The calculator gives fractions, where 1 is full coverage. A negative value means there
        // is nothing of that kind to cover, and formatPercent shows it as "-".
        CoverageCalculator calc = CoverageCalculator.getInstance();
        for (Iterator it = elements.iterator(); it.hasNext();) {
            CoverageElement e = (CoverageElement) it.next();
            Metrics m = e.getMetrics();
            t.addCell(cell(new Phrase(nonNull(e.getName()), body), null, colors));
            // Each figure cell reads covered/total (percent); for example, 3 of 4 methods at 0.75
            // gives "3/4 (75.0%)".
            t.addCell(cell(new Phrase(ratio(m.getNumCoveredMethods(), m.getNumMethods(), calc.getPcMethodCoverage(m)), body), null, colors));
            t.addCell(cell(new Phrase(ratio(m.getNumCoveredStatements(), m.getNumStatements(), calc.getPcStmtCoverage(m)), body), null, colors));
            t.addCell(cell(new Phrase(ratio(m.getNumCoveredConditionals(), m.getNumConditionals(), calc.getPcCondCoverage(m)), body), null, colors));
            float total = calc.getPcTotalCoverage(m);
            // The fill follows the total: no fill when it is negative, the pass colour at 1.0 or
            // more, and the grid colour otherwise. For example, 0.8 shows "80.0%" on the grid
            // colour.
            t.addCell(cell(new Phrase(CoverageFormat.formatPercent(total), font(9, Font.BOLD, java.awt.Color.BLACK)),
                    total < 0 ? null : (total >= 1f ? colors.passColor : colors.gridColor), colors));
        }
        return t;
    }

    /** Coverage over time; labels are the Long timestamps, models the matching elements. */
    public static Element createCoverageChart(float width, List labels, List models, SeriesSelector include,
                                              ReportColors colors) throws IOException {
        // Colour is turned off only when the palette is the blackAndWhite instance itself,
        // compared by identity.
        ChartPlot plot = ChartBuilder.createCoverageChart(null, null, "Coverage (%)", labels, models, include, true,
                colors != ReportColors.blackAndWhite);
        return chartImage(plot, width);
    }

    /** Counts over time, on a log scale when asked. */
    public static Element createMetricsChart(float width, List labels, List models, boolean logScale,
                                             SeriesSelector include, ReportColors colors) throws IOException {
        ChartPlot plot = ChartBuilder.createMetricsChart(null, null, "Metrics", labels, models, include, true, logScale,
                colors != ReportColors.blackAndWhite);
        return chartImage(plot, width);
    }

    private static Element chartImage(ChartPlot plot, float width) throws IOException {
        try {
            Image img = Image.getInstance(ChartImageWriter.createImage(plot, 640, 480), null);
            // Scales the image into a box 2.5 times the given width, with a 3:4 height ratio
            // matching the 640 by 480 render. For example, width 200 gives a 500 by 375 box.
            img.scaleToFit(width * 2.5f, width * 2.5f * 480f / 640f);
            return img;
        } catch (BadElementException e) {
            // Callers handle only IOException, so iText's element error is rewrapped with just its
            // message.
            throw new IOException(e.getMessage());
        }
    }

    /**
     * The classes that gained and lost most. movers is in ascending order of change.
     */
    public static Element createMoversTable(List movers, String requestedInterval, String actualInterval,
                                            float threshold, boolean showGainers, boolean showLosers, int range,
                                            ReportColors colors) {
        PdfPTable t = new PdfPTable(2);
        t.setWidthPercentage(100);
        Font head = font(10, Font.BOLD, colors.textColor);
        Font body = font(9, Font.NORMAL, java.awt.Color.BLACK);
        // The title spans both columns. The requested interval is added only when it differs from
        // the one used, and the threshold prints as a float, so 5 gives "changes of at least
        // 5.0%".
        PdfPCell title = cell(new Phrase("Top movers over " + actualInterval
                + (actualInterval.equals(requestedInterval) ? "" : " (requested " + requestedInterval + ")")
                + ", changes of at least " + threshold + "%", head), colors.backgroundColor, colors);
        title.setColspan(2);
        t.addCell(title);
        if (showGainers) {
            int n = 0;
            // Ascending order puts the biggest gains last, so gainers are read from the end,
            // largest first. Rows with no gain are skipped, and at most range rows are added, none
            // when range is 0 or less.
            for (int i = movers.size() - 1; i >= 0 && n < range; i--) {
                Mover m = (Mover) movers.get(i);
                if (m.getPcDiff() > 0) {
                    addMover(t, m, body, colors.passColor, colors);
                    n++;
                }
            }
        }
        if (showLosers) {
            int n = 0;
            // Losers are read from the front, most negative first, under the same cap. A zero
            // change is neither a gainer nor a loser.
            for (int i = 0; i < movers.size() && n < range; i++) {
                Mover m = (Mover) movers.get(i);
                if (m.getPcDiff() < 0) {
                    addMover(t, m, body, colors.failColor, colors);
                    n++;
                }
            }
        }
        return t;
    }

    private static void addMover(PdfPTable t, Mover m, Font f, java.awt.Color bg, ReportColors colors) {
        t.addCell(cell(new Phrase(m.getName(), f), null, colors));
        // Only the change cell takes the pass or fail fill.
        t.addCell(cell(new Phrase(m.getPcDiffText(), f), bg, colors));
    }

    private static String ratio(int covered, int total, float pc) {
        return covered + "/" + total + " (" + CoverageFormat.formatPercent(pc) + ")";
    }

    /**
     * A null background keeps iText's default cell fill.
     */
    private static PdfPCell cell(Phrase p, java.awt.Color bg, ReportColors colors) {
        PdfPCell c = new PdfPCell(p);
        c.setBorderColor(colors.borderColor);
        c.setBorder(Rectangle.BOX);
        c.setPadding(3f);
        if (bg != null) {
            c.setBackgroundColor(bg);
        }
        return c;
    }

    private static String nonNull(String s) {
        return s == null ? "" : s;
    }
}
