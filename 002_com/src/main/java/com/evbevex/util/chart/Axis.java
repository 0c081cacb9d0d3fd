/*
 * Keeps the numeric range of one chart axis, maps values in that range to pixel offsets along a
 * given length, and draws the axis line, its ticks and labels, and a title. Data ranges arrive
 * through scale, which only changes the ends still marked automatic. setMin, setMax and setRange
 * pin an end, and subclasses adjust the range through updateMin, updateMax and updateTickCount,
 * which also respect those flags. Callers must call scale and setLength before toPixel or any
 * drawing, since every pixel position divides by the range and multiplies by the length.
 * drawAxisLine draws the line, hands ticks and labels to the subclass's drawLabels, and passes the
 * depth it returns to drawTitle, which records the total extent that measureExtent reports.
 */
package com.evbevex.util.chart;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.text.DecimalFormat;

/**
 * Represents an axis, and is able to perform basic scaling and layout functions.
 *
 */

public abstract class Axis {
    /**
     * loge 10
     */
    final public static double ln10 = Math.log(10);

    /**
     * Values for labelSide: drawAxisLine puts the line at offset 0 for SIDE_NEGATIVE, at the plot
     * length for SIDE_POSITIVE, and at the caller's location for any other value.
     */
    public final static int SIDE_NEGATIVE = -1;

    public final static int SIDE_POSITIVE = 1;

    /**
     * LABEL_POSITIVE and LABEL_NEGATIVE have the same values as SIDE_POSITIVE and SIDE_NEGATIVE,
     * and LinearAxis compares them against getLabelSide, so they name the same settings.
     */
    public final static int LABEL_POSITIVE = 1;

    public final static int LABEL_NEGATIVE = -1;

    /**
     * Value for labelSide and setLabelSide(). Tells axis to position itself at the given location rather than at an
     * edge of the plot area.
     */
    public final static int SIDE_CENTER = 0;

    /**
     * Default tick marks in pixels, centred on the tick position. The first three are thin
     * vertical bars for a horizontal axis, reaching 3 px to the negative side, the positive side
     * or both; the horizontal shapes are the same bars turned for a vertical axis.
     */
    public final static Shape tickNegativeShape = new Rectangle2D.Double(-0.5, -3, 1, 3);

    public final static Shape tickPositiveShape = new Rectangle2D.Double(-0.5, 0, 1, 3);

    public final static Shape tickCenterShape = new Rectangle2D.Double(-0.5, -3, 1, 6);

    public final static Shape horizontalTickNegativeShape = new Rectangle2D.Double(-3, -0.5, 3, 1);

    public final static Shape horizontalTickPositiveShape = new Rectangle2D.Double(0, -0.5, 3, 1);

    public final static Shape horizontalTickCenterShape = new Rectangle2D.Double(-3, -0.5, 6, 1);

    private Color lineColor = Color.black;

    private Stroke lineStroke = new BasicStroke(0.5f);

    private Color gridColor = new Color(200, 200, 200);

    private Stroke gridStroke = new BasicStroke(0.5f);

    /**
     * labelColor and titleColor start as the same Color as lineColor, black.
     */
    private Color labelColor = lineColor;

    private Color titleColor = lineColor;

    private Shape customTickShape = null;

    /**
     * A default DecimalFormat for the current locale, used by formatValue for every tick label.
     */
    private DecimalFormat numberFormat = new DecimalFormat();

    public void setLabelSide(int side) {
        labelSide = side;
    }

    public void setShowZeroLabel(boolean newShowZero) {
        showZeroLabel = newShowZero;
    }

    public boolean isShowZeroLabel() {
        return showZeroLabel;
    }

    public int getLabelSide() {
        return labelSide;
    }

    public double getMin() {
        return min;
    }

    public double getMax() {
        return max;
    }

    public Color getGridColor() {
        return gridColor;
    }

    public Stroke getGridStroke() {
        return gridStroke;
    }

    protected boolean isVertical() {
        return vertical;
    }

    protected boolean isAutoMax() {
        return autoMax;
    }

    protected boolean isAutoMin() {
        return autoMin;
    }

    public Color getLineColor() {
        return lineColor;
    }

    public Stroke getLineStroke() {
        return lineStroke;
    }

    public Color getLabelColor() {
        return labelColor;
    }

    protected int getTickLength() {
        return tickLength;
    }

    public AffineTransform getLabelTransform() {
        return labelTransform;
    }

    private String title;

    private int titleSpacing = 5; // distance in pixels between the end of the labels and the title string

    private AffineTransform titleTransform;

    private Font titleFont = null;

    private boolean vertical;

    private AffineTransform labelTransform;

    private Font labelFont = null;

    private int tickLength = 5;

    /**
     * Pixel extent last computed by drawTitle (the label depth plus 5, or the offset past the
     * title plus 5); measureExtent returns it.
     */
    private int labelExtent = 0;

    private boolean showZeroLabel = true;

    /**
     * Pixel length of the axis. toPixel and the drawing methods scale against it, so it must be
     * set before they run.
     */
    private int length;

    /**
     * Side of the plot area the axis line sits on: SIDE_NEGATIVE, SIDE_POSITIVE or SIDE_CENTER
     */
    private int labelSide = SIDE_CENTER;

    /**
     * The fraction by which to expand the automatically calculated min and max values
     */
    private double expansionFactor = 0.0;

    /**
     * Scales the axis to be able to display the range of values between min and max.
     * @param min
     * @param max
     */
    public void scale(double min, double max) {
        // With both ends pinned, the data range is ignored entirely.
        if (!autoMin && !autoMax) {
            return;
        }

        if (autoMin) {
            this.min = min;
        }
        if (autoMax) {
            this.max = max;
        }
        // Expansion runs after both ends are set, and min moves first, so max is widened using the
        // already widened range. For example, min 0, max 10 and factor 0.1 give min -1, then max
        // 10 + 11 × 0.1 = 11.1.
        if (autoMin) {
            this.min = this.min - (this.max - this.min) * expansionFactor;
        }
        if (autoMax) {
            this.max = this.max + (this.max - this.min) * expansionFactor;
        }
    }

    private double min;

    /**
     * False when the user specifies what the min should be, true otherwise.
     */
    private boolean autoMin = true;

    private double max;

    /**
     * False when the user specifies what the max should be, true otherwise.
     */
    private boolean autoMax = true;

    private int tickCount = 10;

    private boolean autoTickCount = true;

    public double getRange() {
        return max - min;
    }

    public int getLength() {
        return length;
    }

    public void setTitle(String s) {
        title = s;
    }

    /**
     * Pinning max turns off automatic max, so later scale and updateMax calls leave it alone until
     * setAutoMax is called.
     */
    public void setMax(double max) {
        this.max = max;
        autoMax = false;
    }

    /**
     * Only re-enables the flag; the current max stays until the next scale.
     */
    public void setAutoMax() {
        autoMax = true;
    }

    public void setMin(double min) {
        this.min = min;
        autoMin = false;
    }

    public void setAutoMin() {
        autoMin = true;
    }

    public void setTickCount(int i) {
        autoTickCount = false;
        tickCount = i;
    }

    public void setAutoTickCount() {
        autoTickCount = true;
    }

    /**
     * Pins both ends, after which scale returns without touching the range.
     */
    public void setRange(double min, double max) {
        setMin(min);
        setMax(max);
    }

    public void setLength(int l) {
        length = l;
    }

    /**
     * Subclass rounding hooks such as this one write only when the matching auto flag is set, so
     * user-pinned values survive.
     */
    protected void updateMax(double max) {
        if (autoMax) {
            this.max = max;
        }
    }

    protected void updateMin(double min) {
        if (autoMin) {
            this.min = min;
        }
    }

    protected int getTickCount() {
        return tickCount;
    }

    protected void updateTickCount(int tickCount) {
        if (autoTickCount) {
            this.tickCount = tickCount;
        }
    }

    public Font getLabelFont() {
        return labelFont;
    }

    public void setLabelFont(Font font) {
        labelFont = font;
    }

    public Font getTitleFont() {
        return titleFont;
    }

    public void setTitleFont(Font font) {
        titleFont = font;
    }

    public void setVertical(boolean b) {
        vertical = b;
    }

    public double toPixel(double val) {
        // Linear map from [min, max] to [0, length]: min 0, max 100 and length 200 map 25 to 50. A
        // vertical axis then flips it to 150, so larger values sit higher on screen, where y grows
        // downward.
        double pix = ((val - getMin()) * getLength()) / (getRange());
        if (isVertical()) {
            pix = getLength() - pix;
        }
        return pix;
    }

    public abstract void drawGrid(Graphics2D gc, double axisPx, int axisLengthPx);

    protected Shape getTickShape() {
        // A non-null customTickShape wins. Otherwise the shape is chosen by orientation and
        // labelSide, and SIDE_CENTER or any unlisted value gets the shape that spans both sides.
        Shape tickShape = customTickShape;
        if (tickShape == null) {
            if (vertical) {
                switch (labelSide) {
                case Axis.SIDE_NEGATIVE:
                    tickShape = horizontalTickNegativeShape;
                    break;
                case Axis.SIDE_POSITIVE:
                    tickShape = horizontalTickPositiveShape;
                    break;
                default:
                    tickShape = horizontalTickCenterShape;
                }
            } else {
                switch (labelSide) {
                case Axis.SIDE_NEGATIVE:
                    tickShape = tickNegativeShape;
                    break;
                case Axis.SIDE_POSITIVE:
                    tickShape = tickPositiveShape;
                    break;
                default:
                    tickShape = tickCenterShape;
                }
            }
        }
        return tickShape;
    }

    public void drawAxisLine(Graphics2D gc, double location, int plotLength) {
        gc.setColor(lineColor);
        gc.setStroke(lineStroke);
        double loc = 0;
        // Cases -1 and 1 are SIDE_NEGATIVE and SIDE_POSITIVE: the line goes to the near edge or to
        // plotLength, whatever location the caller passes.
        switch (labelSide) {
        case -1:
            loc = 0;
            break;
        case 1:
            loc = plotLength;
            break;
        default:
            loc = location;
        }
        Line2D line;
        if (vertical) {
            line = new Line2D.Double(loc, 0, loc, length);
        } else {
            line = new Line2D.Double(0, loc, length, loc);
        }
        gc.draw(line);

        // draw ticks and labels
        int space = drawLabels(gc, loc);
        // drawLabels returns the pixel depth of the labels, which drawTitle uses to place the
        // title beyond them.
        drawTitle(gc, loc, space);
    }

    public abstract int drawLabels(Graphics2D gc, double location);

    /**
     * Draws the titleString for this axis on the specified graphics context.
     */
    protected void drawTitle(Graphics2D gc, double location, int labelExtent) {
        // Recorded before the title check, so an untitled axis still reports the label depth plus
        // 5 pixels. The parameter shadows the field here.
        this.labelExtent = labelExtent + 5;
        if (title != null) {
            // render title
            Font fontSave = gc.getFont();
            if (titleFont != null) {
                gc.setFont(titleFont);
            }
            gc.setColor(titleColor);
            gc.setPaint(titleColor);
            AffineTransform xf = new AffineTransform();
            if (vertical) {
                xf.rotate(-Math.PI / 2); // rotate label 90 degrees anti-clockwise for y-axis
            }
            if (titleTransform != null) {
                xf.concatenate(titleTransform);
            }
            FontRenderContext frc = gc.getFontRenderContext();
            // Bounds are measured with the unrotated font and then transformed by xf. The font set
            // next already carries xf, so measuring with it would apply the transform twice.
            Rectangle2D rotatedBounds = xf.createTransformedShape(gc.getFont().getStringBounds(title, frc))
                    .getBounds2D();
            gc.setFont(gc.getFont().deriveFont(xf));
            double labelBase = 0;
            double baseline = labelBase;
            if (vertical) {
                // A vertical title sits left of the labels. With tick length 5, label depth 20,
                // spacing 5 and width 12, the offset is 5 + 20 + 5 + 12 = 42 and the field becomes
                // 47. x is -42 minus the bounds' minX regardless of location, and y centres the
                // title along the length.
                int labelOffset = getTickLength() + labelExtent + titleSpacing + (int) rotatedBounds.getWidth();
                this.labelExtent = labelOffset + 5;
                labelBase = -labelOffset - rotatedBounds.getMinX();
                baseline = (length + rotatedBounds.getHeight()) / 2;
            } else {
                // A horizontal title is centred along the length and pushed past the labels by the
                // same offset sum, using the title height. The baseline subtracts height + minY,
                // so the text's bottom lands at location + offset.
                int labelOffset = getTickLength() + labelExtent + titleSpacing + (int) rotatedBounds.getHeight();
                this.labelExtent = labelOffset + 5;
                labelBase = (length - rotatedBounds.getWidth()) / 2;
                baseline = location + labelOffset - (rotatedBounds.getHeight() + rotatedBounds.getMinY());
            }

            gc.drawString(title, (float) labelBase, (float) baseline);
            // Only the font is restored; the colour and paint set for the title stay on gc.
            gc.setFont(fontSave);
        }
    }

    protected String formatValue(double val) {
        return numberFormat.format(val);
    }

    public void setLabelTransform(AffineTransform newLabelTransform) {
        labelTransform = newLabelTransform;
    }

    public void setTitleTransform(AffineTransform newTitleTransform) {
        titleTransform = newTitleTransform;
    }

    /**
     * labelExtent is set by drawAxisLine, which requires a graphicscontext, so draw labels to a fake graphics context
     * 
     * @return the number of pixels occupied by labels
     */
    public int measureExtent() {
        // The small off-screen image only supplies a Graphics2D with a font render context; what
        // drawLabels and drawTitle draw on it is discarded, and only the labelExtent they leave
        // behind is kept.
        BufferedImage img = new BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB);
        Graphics2D g2d = img.createGraphics();
        try {
            drawTitle(g2d, 0, drawLabels(g2d, 0));
        } finally {
            // Disposed in finally so the graphics context is released even if drawing throws.
            g2d.dispose();
        }
        // The result depends on the current range, tick count and fonts, so it only matches the
        // later real drawing when taken after scale.
        return labelExtent;
    }
}
