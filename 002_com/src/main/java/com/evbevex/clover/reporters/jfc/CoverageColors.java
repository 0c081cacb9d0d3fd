package com.evbevex.clover.reporters.jfc;

import java.awt.Color;

/**
 * Colours shared by the source view: the coverage gutter, the highlight of lines that need
 * attention and the side strip.
 */
public class CoverageColors {
    /** Gutter background of a line that carries a coverage count. */
    public static final Color COVERED = new Color(0xdd, 0xf0, 0xdd);
    /** A line that needs highlighting: gutter, text highlight and strip mark. */
    public static final Color UNCOVERED = new Color(0xff, 0xcc, 0xcc);
    /** Gutter background of a line without coverage information. */
    public static final Color EMPTY = new Color(0xf0, 0xf0, 0xf0);
    /** Line-number half of the gutter when the source changed after the coverage was recorded. */
    public static final Color STALE = new Color(0xff, 0xee, 0x99);
    public static final Color CURRENT_LINE = new Color(0x33, 0x33, 0xcc);
    public static final Color LINE_NUMBER = Color.darkGray;
    public static final Color GRID = Color.gray;

    /** Strip marks: BASE_COLOR (drawn darker) for plain lines, HILIGHT_COLOR for highlighted ones. */
    public static final Color BASE_COLOR = COVERED;
    public static final Color HILIGHT_COLOR = new Color(0xdd, 0x33, 0x33);
}
