/*
 * Builds time-series chart plots from a list of coverage elements: each element's metrics become
 * one point in every chosen series, and the point's x value is the timestamp at the same index. A
 * bitmask from the SeriesSelector decides which series appear, and the rangeForZero flag picks
 * between the bright and muted palettes. Series are created up front but attached to the chart
 * only while handling the first element, so an empty tagNodes list gives a chart with axes and no
 * series. Both methods use bit 2 for statements and bit 4 for methods, so one mask can drive both
 * charts.
 */
package com.evbevex.clover.reporters.util;

import com.evbevex.clover.model.CoverageCalculator;
import com.evbevex.clover.model.CoverageElement;
import com.evbevex.clover.model.Metrics;
import com.evbevex.util.chart.Axis;
import com.evbevex.util.chart.ChartPlot;
import com.evbevex.util.chart.DateAxis;
import com.evbevex.util.chart.LinearAxis;
import com.evbevex.util.chart.LogAxis;
import com.evbevex.util.chart.Series;

import java.util.List;

public class ChartBuilder {

    /**
     * Plots coverage percentages against time. times and tagNodes are read in step by index, so
     * times needs a Long for each element, or the get or the cast throws. For example, a mask of
     * 0x0A plots only Statements and Total.
     */
    public static ChartPlot createCoverageChart(String title, String subtitle, String ylabel, List times, List tagNodes, SeriesSelector plotData, boolean autoRange, boolean rangeForZero) {
        // bit flags selecting which series get plotted
        int flags = plotData.getMask();

        ChartPalette palette = rangeForZero ? ChartPalette.BRIGHT_PALETTE : ChartPalette.MUTED_PALETTE;


        CoverageCalculator calc = CoverageCalculator.getInstance();

        Axis xAxis = new DateAxis();
        Axis yAxis = new LinearAxis();

        ChartPlot chart = new ChartPlot(xAxis, yAxis);
        xAxis.setShowZeroLabel(false);
        xAxis.setLabelSide(1);
        yAxis.setLabelSide(-1);

        yAxis.setTitle(ylabel);
        // The range is fixed at 0 to 100 because every point below is a fraction scaled by 100.
        yAxis.setRange(0, 100);
        Series condPcSeries = new Series("Branches");
        Series stmtPcSeries = new Series("Statements");
        Series methodPcSeries = new Series("Methods");
        Series totalPcSeries = new Series("Total");

        for (int i = 0; i < tagNodes.size(); i++) {
            CoverageElement tagNode = (CoverageElement) tagNodes.get(i);
            Metrics m = tagNode.getMetrics();
            double x = ((Long) times.get(i)).doubleValue();

            if ((flags & 1) != 0) {
                // The series is colored and attached only on the first element, so it is added to
                // the chart once however many points follow.
                if (i == 0) {
                    condPcSeries.setColor(palette.branchColor);
                    chart.addSeries(condPcSeries);
                }
                double pcCond = calc.getPcCondCoverage(m);
                // A negative result is plotted as 0 rather than as the negative value. For
                // example, 0.75 plots as 75, while any negative value plots as 0.
                if (pcCond >= 0) {
                    condPcSeries.add(x, 100 * pcCond);
                } else {
                    condPcSeries.add(x, 0);
                }
            }

            if ((flags & 2) != 0) {
                if (i == 0) {
                    stmtPcSeries.setColor(palette.statementColor);
                    chart.addSeries(stmtPcSeries);
                }
                double pcStmt = calc.getPcStmtCoverage(m);
                if (pcStmt >= 0) {
                    stmtPcSeries.add(x, 100 * pcStmt);
                } else {
                    stmtPcSeries.add(x, 0);
                }
            }

            if ((flags & 4) != 0) {
                if (i == 0) {
                    methodPcSeries.setColor(palette.methodColor);
                    chart.addSeries(methodPcSeries);
                }
                double pc = calc.getPcMethodCoverage(m);
                if (pc >= 0) {
                    methodPcSeries.add(x, 100 * pc);
                } else {
                    methodPcSeries.add(x, 0);
                }
            }

            if ((flags & 8) != 0) {
                if (i == 0) {
                    totalPcSeries.setColor(palette.totalColor);
                    chart.addSeries(totalPcSeries);
                }
                double pc = calc.getPcTotalCoverage(m);
                if (pc >= 0) {
                    totalPcSeries.add(x, 100 * pc);
                } else {
                    totalPcSeries.add(x, 0);
                }
            }
        }
        return chart;
    }

    /**
     * Plots raw counts against time, pairing times and tagNodes by index as the coverage chart
     * does; no y range is set here. Bits 0x100, 0x80, 0x40, 0x20 and 0x10 pick packages, files,
     * classes, NCLOC and LOC. Bits 4 and 2 pick methods and statements, as in the coverage chart.
     */
    public static ChartPlot createMetricsChart(String title, String subtitle, String ylabel, List times, List tagNodes, SeriesSelector plotData, boolean autoRange, boolean fixedRange, boolean rangeForZero) {
        // bit flags selecting which series get plotted
        int flags = plotData.getMask();

        ChartPalette palette = rangeForZero ? ChartPalette.BRIGHT_PALETTE : ChartPalette.MUTED_PALETTE;

        Axis xAxis = new DateAxis();
        // fixedRange switches the y axis to a logarithmic scale, so counts of very different size,
        // such as 5 packages and 50000 lines, can share one plot.
        Axis yAxis = fixedRange ? (Axis)new LogAxis() : (Axis)new LinearAxis();
        ChartPlot chart = new ChartPlot(xAxis, yAxis);
        xAxis.setShowZeroLabel(false);
        xAxis.setLabelSide(1);
        yAxis.setLabelSide(-1);
        yAxis.setTitle(ylabel);


        Series pkgsSeries = new Series("Pkgs");
        Series filesSeries = new Series("Files");
        Series classesSeries = new Series("Classes");

        Series linesSeries = new Series("LOC");
        Series nclocSeries = new Series("NCLOC");

        Series methSeries = new Series("Methods");
        Series statementSeries = new Series("Statements");


        for (int i = 0; i < tagNodes.size(); i++) {
            CoverageElement tagNode = (CoverageElement) tagNodes.get(i);
            Metrics m = tagNode.getMetrics();
            // Auto-unboxing here throws a NullPointerException if the timestamp entry is null.
            long x = (Long) times.get(i);

            if ((flags & 0x100) != 0) {
                if (i==0) {
                    pkgsSeries.setColor(palette.packageColor);
                    chart.addSeries(pkgsSeries);
                }
                pkgsSeries.add(x, m.getNumPackages());
            }

            if ((flags & 0x80) != 0) {
                if (i==0) {
                    filesSeries.setColor(palette.fileColor);
                    chart.addSeries(filesSeries);
                }

                filesSeries.add(x, m.getNumFiles());
            }

            if ((flags & 0x40) != 0) {
                if (i==0) {
                    classesSeries.setColor(palette.classColor);
                    chart.addSeries(classesSeries);
                }
                classesSeries.add(x, m.getNumClasses());
            }

            if ((flags & 0x20) != 0) {
                if (i==0) {
                    nclocSeries.setColor(palette.nclocColor);
                    chart.addSeries(nclocSeries);
                }
                nclocSeries.add(x, m.getNumNCLOC());
            }

            if ((flags & 0x10) != 0) {
                if (i==0) {
                    linesSeries.setColor(palette.locColor);
                    chart.addSeries(linesSeries);
                }
                linesSeries.add(x, m.getNumLOC());
            }

            if ((flags & 4) != 0) {
                if (i==0) {
                    methSeries.setColor(palette.methodColor);
                    chart.addSeries(methSeries);
                }

                methSeries.add(x, m.getNumMethods());
            }

            if ((flags & 2) != 0) {
                if (i==0) {
                    statementSeries.setColor(palette.statementColor);
                    chart.addSeries(statementSeries);
                }

                statementSeries.add(x, m.getNumStatements());
            }
        }        
        return chart;
    }
}
