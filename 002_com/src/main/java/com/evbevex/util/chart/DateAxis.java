/*
 * Lays out and draws a time axis whose values are epoch milliseconds. scale chooses a tick
 * interval and date pattern from the span, and layoutTicks snaps the range outward to whole
 * calendar units and records the Calendar field and step. drawGrid and drawLabels then walk one
 * shared Calendar from the snapped minimum by that field and step, so ticks land on real month and
 * year boundaries. drawLabels records a label height that setLength turns into labelStep, so
 * setLength can thin labels only after a draw.
 */
package com.evbevex.util.chart;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateAxis extends Axis {
    private static long MILLIS = 1;

    private static long SECOND = 1000 * MILLIS;
    private static long MINUTE = 60 * SECOND;
    private static long HOUR = 60 * MINUTE;
    private static long DAY = 24 * HOUR;
    private static long WEEK = 7 * DAY;
    /**
     * Month and year are fixed 30- and 365-day approximations used to choose the interval and
     * count ticks, while drawing steps the Calendar by real months and years.
     */
    private static long MONTH = 30 * DAY;
    private static long YEAR = 365 * DAY;


    public static String FORMAT_YEAR = "yyyy";
    public static String FORMAT_MONTH = "MMM-yyyy";
    public static String FORMAT_DAY = "dd-MMM-yyyy";
    public static String FORMAT_DAY_MINUTE = "dd-MMM-yyyy HH:mm";
    public static String FORMAT_HOUR_MINUTE = "HH:mm";
    public static String FORMAT_HOUR_SECOND = "HH:mm:ss";
    public static String FORMAT_HOUR_MILLI = "HH:mm:ss.SSS";
    public static String FORMAT_SECOND_MILLI = "ss.SSS";



    /**
     * Candidate tick intervals from coarsest to finest; INTERVAL_FORMATS and INTERVAL_FIELDS are
     * parallel, 36 entries each, so one index gives the step, its label pattern and the Calendar
     * field it is counted in.
     */
    private static long[] INTERVALS = new long[]{
        YEAR, 6 * MONTH, 3 * MONTH, 2 * MONTH, MONTH, 15 * DAY, 10 * DAY, 5 * DAY, 2 * DAY, 1 * DAY, 12 * HOUR, 6 * HOUR, 3 * HOUR, 2 * HOUR, 1 * HOUR, 30 * MINUTE, 15 * MINUTE, 10 * MINUTE, 5 * MINUTE, 2 * MINUTE, 1 * MINUTE,
        30 * SECOND, 15 * SECOND, 10 * SECOND, 5 * SECOND, 2 * SECOND, 1 * SECOND, 500 * MILLIS, 250 * MILLIS, 100 * MILLIS, 50 * MILLIS, 20 * MILLIS, 10 * MILLIS, 5 * MILLIS, 2 * MILLIS, 1 * MILLIS
    };
    private static String[] INTERVAL_FORMATS = new String[]{
        FORMAT_YEAR, FORMAT_MONTH, FORMAT_MONTH, FORMAT_MONTH, FORMAT_MONTH, FORMAT_DAY, FORMAT_DAY, FORMAT_DAY, FORMAT_DAY, FORMAT_DAY,
        FORMAT_DAY_MINUTE, FORMAT_DAY_MINUTE, FORMAT_DAY_MINUTE, FORMAT_DAY_MINUTE, FORMAT_HOUR_MINUTE, FORMAT_HOUR_MINUTE, FORMAT_HOUR_MINUTE, FORMAT_HOUR_MINUTE, FORMAT_HOUR_MINUTE, FORMAT_HOUR_MINUTE, FORMAT_HOUR_MINUTE,
        FORMAT_HOUR_SECOND, FORMAT_HOUR_SECOND, FORMAT_HOUR_SECOND, FORMAT_HOUR_SECOND, FORMAT_HOUR_SECOND, FORMAT_HOUR_SECOND, FORMAT_HOUR_MILLI, FORMAT_SECOND_MILLI, FORMAT_SECOND_MILLI, FORMAT_SECOND_MILLI, FORMAT_SECOND_MILLI, FORMAT_SECOND_MILLI, FORMAT_SECOND_MILLI, FORMAT_SECOND_MILLI, FORMAT_SECOND_MILLI
    };

    private static int[] INTERVAL_FIELDS = new int[]{
        Calendar.YEAR, Calendar.MONTH, Calendar.MONTH, Calendar.MONTH, Calendar.MONTH, Calendar.DAY_OF_MONTH, Calendar.DAY_OF_MONTH, Calendar.DAY_OF_MONTH, Calendar.DAY_OF_MONTH, Calendar.DAY_OF_MONTH,
        Calendar.HOUR_OF_DAY, Calendar.HOUR_OF_DAY, Calendar.HOUR_OF_DAY, Calendar.HOUR_OF_DAY, Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.MINUTE, Calendar.MINUTE, Calendar.MINUTE, Calendar.MINUTE, Calendar.MINUTE,
        Calendar.SECOND, Calendar.SECOND, Calendar.SECOND, Calendar.SECOND, Calendar.SECOND, Calendar.SECOND, Calendar.MILLISECOND, Calendar.MILLISECOND, Calendar.MILLISECOND, Calendar.MILLISECOND, Calendar.MILLISECOND, Calendar.MILLISECOND, Calendar.MILLISECOND, Calendar.MILLISECOND, Calendar.MILLISECOND
    };


    private DateFormat formatter = null;

    private String pattern;

    /**
     * Shared by roundTime, drawGrid and drawLabels; each resets it with setTime before use.
     */
    private Calendar calendar = Calendar.getInstance();
    private int calendarField;
    private int tickStep;
    /**
     * Only every labelStep-th label is drawn; scale resets it to 1 and setLength recomputes it.
     */
    private int labelStep;
    /**
     * Largest label extent along the axis from the last drawLabels, plus a 5-pixel gap.
     */
    private double maxLabelHeight;

    public void scale(double min, double max) {
        labelStep = 1;
        super.scale(min, max);

        long millis = (long) getMin();
        long endMillis = (long) getMax();
        long diff = endMillis - millis;

        // Under 5 ms only the pattern changes; the range and tick count from super.scale are kept.
        if (diff < MILLIS * 5) {
            pattern = FORMAT_SECOND_MILLI;
        } else if (diff > YEAR * 5) {
            pattern = FORMAT_YEAR;
            // Over five years the step is whole years, about a fifth of the span by integer
            // division: 23 years gives 4, so a tick every 4 years.
            layoutTicks((diff / (YEAR * 5)) * YEAR, java.util.Calendar.YEAR, millis, endMillis);
        } else {
            int spanIdx;

            // Takes the coarsest interval that fits the span 4 to 10 times. For a 3-day span the
            // quotients are 0 down to 5 days, then 1 at 2 days, 3 at 1 day and 6 at 12 hours, so
            // 12 hours is chosen with the day-and-minute pattern and HOUR_OF_DAY.
            for (spanIdx = 0; spanIdx < INTERVALS.length; spanIdx++) {
                long n = diff / INTERVALS[spanIdx];
                if (n >= 4 && n <= 10) {
                    break;
                }
            }

            pattern = INTERVAL_FORMATS[spanIdx];

            layoutTicks(INTERVALS[spanIdx], INTERVAL_FIELDS[spanIdx], millis, endMillis);
        }
    }

    private static int[] CALENDAR_FIELDS = new int[]{
        Calendar.MILLISECOND, Calendar.SECOND, Calendar.MINUTE, Calendar.HOUR_OF_DAY, Calendar.DAY_OF_MONTH, Calendar.MONTH, Calendar.YEAR
    };

    private static long[] FIELD_MILLIS = new long[]{
        MILLIS, SECOND, MINUTE, HOUR, DAY, MONTH, YEAR
    };

    /**
     * Resets every field finer than the given one to its minimum, rounds that field down to a
     * multiple of the step, and adds one step when roundUp is set. Example: 14:37 with a 6-hour
     * span gives 12:00, or 18:00 rounding up; an already aligned time still moves up a step.
     */
    private long roundTime(long span, int field, long millis, boolean roundUp) {
        calendar.setTime(new Date(millis));
        for (int i = 0; i < CALENDAR_FIELDS.length; i++) {
            int calendarField = CALENDAR_FIELDS[i];
            if (calendarField == field) {
                int n = calendar.get(calendarField);
                int step = (int) (span / FIELD_MILLIS[i]);
                // Days of the month start at 1, so day 17 with a 5-day step becomes 17 - (16 % 5)
                // = 16, keeping ticks on days 1, 6, 11, 16 and so on.
                int base = calendarField == Calendar.DAY_OF_MONTH ? 1 : 0;
                int value = n - (n - base) % step;
                calendar.set(calendarField, value);
                if (roundUp) {
                    calendar.add(calendarField, step);
                }
                break;
            } else {
                calendar.set(calendarField, calendar.getMinimum(calendarField));
            }
        }
        return calendar.getTime().getTime();
    }


    /**
     * Snaps the range outward to step boundaries, stores it with the tick count, and keeps the
     * field and unit count that drawing walks. For 13:10 to 16:50 with 3-hour steps, min becomes
     * 12:00, max 18:00 and the count 2.
     */
    private void layoutTicks(long span, int field, long millis, long endMillis) {
        long min = roundTime(span, field, millis, false);
        long max = roundTime(span, field, endMillis, true);
        long count = (max - min) / span;
        updateMin(min);
        updateMax(max);
        updateTickCount((int) count);
        calendarField = field;

        for (int i = 0; i < CALENDAR_FIELDS.length; i++) {
            if (field == CALENDAR_FIELDS[i]) {
                tickStep = (int) (span / FIELD_MILLIS[i]);
                break;
            }
        }
    }

    /**
     * Uses the formatter field when set; otherwise builds a SimpleDateFormat on each call from the
     * pattern scale chose, or HH:mm before any scale.
     */
    protected String formatValue(double v) {

        DateFormat formatter = this.formatter;

        if (formatter == null) {
            if (pattern == null) {
                formatter = new SimpleDateFormat("HH:mm");
            } else {
                formatter = new SimpleDateFormat(pattern);
            }
        }

        return formatter.format(new Date((long) v));
    }

    //-----------------------------------------------------------
    //
    //        Drawing
    //
    //-----------------------------------------------------------

    public void drawGrid(Graphics2D g, double pos, int length) {
        g.setColor(getGridColor());
        g.setStroke(getGridStroke());
        Line2D line = new Line2D.Double();


        // Restarts the shared calendar at the axis minimum; getTickCount() + 1 lines are drawn so
        // both ends get one.
        calendar.setTime(new Date((long) getMin()));

        for (int i = 0; i <= getTickCount(); i++) {


            double coord = toPixel(calendar.getTime().getTime());
            if (isVertical()) {
                line.setLine(0, coord, length, coord);
            } else {
                line.setLine(coord, 0, coord, length);
            }

            g.draw(line);

            calendar.add(calendarField, tickStep);
        }
    }

    /**
     * Draws tick marks, then labels, and returns the largest label extent across the axis; it also
     * sets maxLabelHeight for setLength.
     */
    public int drawLabels(Graphics2D g, double pos) {
        Shape ticks = getTickShape();
        g.setPaint(getLineColor());
        g.setStroke(getLineStroke());

        calendar.setTime(new Date((long) getMin()));


        for (int i = 0; i <= getTickCount(); i++) {
            double coord = toPixel(calendar.getTime().getTime());

            double x = 0;
            double y = 0;
            if (isVertical()) {
                y = coord;
                x = pos;
            } else {
                x = coord;
                y = pos;
            }

            Shape tick = AffineTransform.getTranslateInstance(x, y).createTransformedShape(ticks);
            g.fill(tick);

            calendar.add(calendarField, tickStep);
        }

        FontRenderContext context = g.getFontRenderContext();
        Font oldFont = g.getFont();
        if (getLabelFont() != null) {
            g.setFont(getLabelFont());
        }

        g.setColor(getLabelColor());
        g.setPaint(getLabelColor());

        // The label transform is used twice: on the string bounds for placement, and through
        // actualFont so the drawn glyphs turn to match, such as the quarter turn Main sets.
        AffineTransform shear = new AffineTransform();
        if (getLabelTransform() != null) {
            shear.concatenate(getLabelTransform());
        }

        int maxWidth = 0;
        maxLabelHeight = 0;

        Font originalFont = g.getFont();
        Font actualFont = originalFont.deriveFont(shear);

        calendar.setTime(new Date((long) getMin()));
        int labelIndex = 0;

        int startIndex = 0;
        int lastIndex = getTickCount();
        // Hiding the zero label drops the first and last labels; the calendar moves one step so
        // the loop starts at the second tick.
        if (!isShowZeroLabel()) {
            startIndex++;
            lastIndex--;
            calendar.add(calendarField, tickStep);
        }

        for (int i = startIndex; i <= lastIndex; i++) {
            long millis = calendar.getTime().getTime();

            double coord = toPixel(millis);
            String label = formatValue(millis);

            Shape shape = shear.createTransformedShape(g.getFont().getStringBounds(label, context));

            Rectangle2D bounds = shape.getBounds2D();

            g.setFont(actualFont);

            double x = 0;
            double y = 0;
            if (isVertical()) {
                maxWidth = (int) Math.max(bounds.getWidth(), maxWidth);
                maxLabelHeight = Math.max(bounds.getHeight(), maxLabelHeight);

                if (getLabelSide() == 1) {
                    x = pos - bounds.getMinX() + getTickLength();
                    y = coord - bounds.getCenterY();
                } else {
                    x = pos - (bounds.getWidth() + bounds.getMinX()) - getTickLength();
                    y = coord - bounds.getCenterY();
                }
            } else {
                maxWidth = (int) Math.max(bounds.getHeight(), maxWidth);
                maxLabelHeight = Math.max(bounds.getWidth(), maxLabelHeight);

                if (getLabelSide() == -1) {
                    x = coord - bounds.getCenterX();
                    y = pos - (bounds.getHeight() + bounds.getMinY()) - getTickLength();
                } else {
                    x = coord - bounds.getCenterX();
                    y = pos - bounds.getMinY() + getTickLength();
                }
            }

            // Skipped labels are still measured, so maxLabelHeight covers every label.
            if ((labelIndex) % labelStep == 0) {
                g.drawString(label, (float) x, (float) y);
            }
            g.setFont(originalFont);

            calendar.add(calendarField, tickStep);
            labelIndex++;
        }

        g.setFont(oldFont);
        maxLabelHeight += 5;
        return maxWidth;
    }


    /**
     * Shows one label per as many ticks as the last measured label height spans. Example: 400
     * pixels over 20 ticks gives 20-pixel spacing, and a height of 45 gives 45 / 20 = 2, so
     * labelStep 3 draws every third label.
     */
    public void setLength(int length) {
        super.setLength(length);
        double spacing = length / getTickCount();
        labelStep = (int) (maxLabelHeight / spacing);
        labelStep++; // go to next label index

    }
}
