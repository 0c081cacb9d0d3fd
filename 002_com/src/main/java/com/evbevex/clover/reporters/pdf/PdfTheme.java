/*
 * Holds a fixed set of seven colors for drawing PDF report parts. The constructor is private, so
 * the two shared constants below are the only instances, and their fields cannot change once
 * built.
 */
package com.evbevex.clover.reporters.pdf;

import java.awt.Color;

public class PdfTheme {
    public final Color borderColor;
    public final Color backgroundColor;
    public final Color accentColor;
    public final Color passColor;
    public final Color failColor;
    public final Color labelColor;
    public final Color gridColor;

    private PdfTheme(Color borderColor, Color backgroundColor, Color accentColor, Color passColor, Color failColor, Color labelColor, Color gridColor) {
        this.borderColor = borderColor;
        this.backgroundColor = backgroundColor;
        this.accentColor = accentColor;
        this.passColor = passColor;
        this.failColor = failColor;
        this.labelColor = labelColor;
        this.gridColor = gridColor;
    }

    /**
     * Greyscale theme: pass is drawn in mid grey and fail in white, so the two outcomes differ
     * only by shade.
     */
    public final static PdfTheme GREY_THEME = new PdfTheme(
            new Color(156, 156, 156),
            new Color(247, 247, 247),
            new Color(0, 0, 0),
            new Color(188, 188, 188),
            new Color(255, 255, 255),
            new Color(90, 90, 90),
            new Color(230, 230, 230)
    );

    /**
     * Shares its border, label and grid colors with GREY_THEME, but adds a light blue background,
     * a blue accent, green for pass and red for fail.
     */
    public final static PdfTheme BLUE_THEME = new PdfTheme(
            new Color(156, 156, 156),
            new Color(239, 247, 255),
            new Color(0, 0, 255),
            new Color(0, 220, 0),
            new Color(220, 0, 0),
            new Color(90, 90, 90),
            new Color(230, 230, 230)
    );
}
