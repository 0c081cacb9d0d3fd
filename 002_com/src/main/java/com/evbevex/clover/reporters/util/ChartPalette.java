/*
 * Defines two fixed color sets for report chart series, with one field for each kind of series
 * plotted. The constructor is private, so only the two shared palettes exist.
 */
package com.evbevex.clover.reporters.util;

import java.awt.Color;

/**
 * Contains the color palettes used for drawing report charts.
 */
public class ChartPalette {
    public final Color statementColor;
    public final Color branchColor;
    public final Color methodColor;
    public final Color totalColor;

    public final Color locColor;
    public final Color nclocColor;
    public final Color classColor;
    public final Color fileColor;
    public final Color packageColor;

    /**
     * Arguments list the coverage colors first (statement, branch, method, total), then the size
     * colors (LOC, NCLOC, class, file, package). Each palette constant below must give its colors
     * in this order.
     */
    private ChartPalette(Color stmtColor, Color branchColor, Color methodColor, Color totalColor, Color locColor, Color nclocColor, Color classColor, Color fileColor, Color packageColor) {
        this.statementColor = stmtColor;
        this.branchColor = branchColor;
        this.methodColor = methodColor;
        this.totalColor = totalColor;

        this.locColor = locColor;
        this.nclocColor = nclocColor;
        this.classColor = classColor;
        this.fileColor = fileColor;
        this.packageColor = packageColor;
    }

    public static ChartPalette BRIGHT_PALETTE = new ChartPalette(
            Color.red,
            Color.orange,
            Color.green,
            new Color(0x1E90FF),

            new Color(0xff0093),
            new Color(0x9932CC),

            Color.yellow,
            new Color(0x40CCD0),
            new Color(0xD8BFD8)
    );

    /**
     * Uses greys plus black, so series drawn with this palette differ only by shade.
     */
    public static ChartPalette MUTED_PALETTE = new ChartPalette(
            new Color(0x787878),
            new Color(0xE0E0E0),
            new Color(0x969696),
            Color.black,

            new Color(0xAAAAAA),
            new Color(0x696969),

            new Color(0xA2A2A2),
            new Color(0x5B5B5B),
            new Color(0x838383)
    );
}
