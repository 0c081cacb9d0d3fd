package com.evbevex.clover.cfg;

/**
 * A span of time, read from text such as "60s", "1h", "3 days", "2 mo" or "1 year": a whole
 * number, optional spaces, and an optional unit (case-insensitive). Without a unit the number is
 * seconds, so "0" is zero. "m" is minutes and "mo" months; a month is 30 days and a year 365.
 */
public class Interval {

    private static final long SECOND = 1000L;
    private static final long MINUTE = 60 * SECOND;
    private static final long HOUR = 60 * MINUTE;
    private static final long DAY = 24 * HOUR;
    private static final long WEEK = 7 * DAY;
    private static final long MONTH = 30 * DAY;
    private static final long YEAR = 365 * DAY;

    /** Every spelling of a unit; the first is the short name toString prints. */
    private static final String[][] UNIT_NAMES = {
        {"s", "sec", "second", "seconds"},
        {"m", "min", "minute", "minutes"},
        {"h", "hr", "hour", "hours"},
        {"d", "day", "days"},
        {"w", "wk", "week", "weeks"},
        {"mo", "mon", "month", "months"},
        {"y", "yr", "year", "years"},
    };
    private static final long[] UNIT_MILLIS = {SECOND, MINUTE, HOUR, DAY, WEEK, MONTH, YEAR};

    /** The units toSensibleString may use, largest first. */
    private static final String[] SENSIBLE_NAMES = {"w", "d", "h", "m", "s"};
    private static final long[] SENSIBLE_MILLIS = {WEEK, DAY, HOUR, MINUTE, SECOND};

    /** Zero seconds. */
    public static final Interval DEFAULT = new Interval(0, 0);

    private final long value;
    private final int unit;

    private Interval(long value, int unit) {
        this.value = value;
        this.unit = unit;
    }

    /**
     * @throws NumberFormatException for empty text, a missing, negative or fractional number, an
     * unknown unit, or a span too long to count in milliseconds
     */
    public Interval(String text) throws NumberFormatException {
        String s = text == null ? "" : text.trim();
        int i = 0;
        while (i < s.length() && Character.isDigit(s.charAt(i))) {
            i++;
        }
        if (i == 0) {
            throw new NumberFormatException("'" + text + "' does not start with a whole number");
        }
        long n = Long.parseLong(s.substring(0, i));
        String name = s.substring(i).trim().toLowerCase();
        int found = name.length() == 0 ? 0 : -1;
        for (int u = 0; u < UNIT_NAMES.length && found < 0; u++) {
            for (int k = 0; k < UNIT_NAMES[u].length; k++) {
                if (UNIT_NAMES[u][k].equals(name)) {
                    found = u;
                }
            }
        }
        if (found < 0) {
            throw new NumberFormatException("unknown unit '" + name + "' in '" + text + "'");
        }
        if (n > Long.MAX_VALUE / UNIT_MILLIS[found]) {
            throw new NumberFormatException("'" + text + "' is too long a span");
        }
        this.value = n;
        this.unit = found;
    }

    public long getValueInMillis() {
        return value * UNIT_MILLIS[unit];
    }

    /**
     * The number and the short unit name, e.g. "3 d", "2 mo" or "0 s"; the constructor reads it back.
     */
    public String toString() {
        return value + " " + UNIT_NAMES[unit][0];
    }

    /**
     * The span in the largest of weeks, days, hours, minutes or seconds that divides it exactly,
     * with no space, e.g. "1d", "90s" or "60d"; the constructor reads it back.
     */
    public String toSensibleString() {
        long millis = getValueInMillis();
        for (int i = 0; i < SENSIBLE_MILLIS.length; i++) {
            if (millis % SENSIBLE_MILLIS[i] == 0 && millis != 0) {
                return (millis / SENSIBLE_MILLIS[i]) + SENSIBLE_NAMES[i];
            }
        }
        return (millis / SECOND) + "s";
    }
}
