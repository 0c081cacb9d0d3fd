/*
 * Holds the palette used to draw the PDF report: border, background, text, pass and fail bars,
 * labels and grid lines. The constructor is private, so the two constants below are the only
 * instances, and their final fields fix them once built.
 */
package com.evbevex.clover.reporters.pdf;

import java.awt.Color;

public class ReportColors {
    public final Color borderColor;
    public final Color backgroundColor;
    public final Color textColor;
    public final Color passColor;
    public final Color failColor;
    public final Color labelColor;
    public final Color gridColor;

    private ReportColors(Color border, Color background, Color text, Color pass, Color fail, Color label, Color grid) {
        this.borderColor = border;
        this.backgroundColor = background;
        this.textColor = text;
        this.passColor = pass;
        this.failColor = fail;
        this.labelColor = label;
        this.gridColor = grid;
    }

    /**
     * Greyscale palette: pass is a light grey and fail is white.
     */
    public static final ReportColors blackAndWhite =
            new ReportColors(new Color(0x9c, 0x9c, 0x9c),
                new Color(0xf7, 0xf7, 0xf7),
                    Color.BLACK,
                new Color(0xbc, 0xbc, 0xbc),
                Color.WHITE,
                new Color(0x5a, 0x5a, 0x5a),
                new Color(0xe6, 0xe6, 0xe6)
            );

    /**
     * Colour palette; pass and fail use packed RGB ints, a green and a red.
     */
    public static final ReportColors color =
            new ReportColors(new Color(0x9c, 0x9c, 0x9c),
                new Color(0xef, 0xf7, 0xff),
                Color.BLUE,
                new Color(0x00dc00),
                new Color(0xdc0000),
                new Color(0x5a, 0x5a, 0x5a),
                new Color(0xe6, 0xe6, 0xe6)
            );
}
