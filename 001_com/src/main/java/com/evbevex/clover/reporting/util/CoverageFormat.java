package com.evbevex.clover.reporting.util;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Formats counts and coverage fractions for display. A negative fraction means "nothing to
 * cover" and is shown as "-".
 */
public class CoverageFormat {

    private static final DecimalFormatSymbols SYMBOLS = new DecimalFormatSymbols(Locale.US);

    protected CoverageFormat() {
    }

    /** A count, with no grouping: 1234 gives "1234". */
    public static String format(int count) {
        return String.valueOf(count);
    }

    /** A fraction as a percentage: 0.375 gives "37.5%". */
    public static String format(float fraction) {
        return formatPercent(fraction);
    }

    /** A fraction as a percentage with one decimal: 0.375 gives "37.5%", -1 gives "-". */
    public static String formatPercent(float fraction) {
        if (fraction < 0) {
            return "-";
        }
        return formatDecimal(fraction * 100f) + "%";
    }

    /** One decimal of a value that is already a percentage: 37.52 gives "37.5". */
    public static String formatDecimal(float value) {
        return new DecimalFormat("0.0", SYMBOLS).format(value);
    }

    /** Same as format(int). */
    public static String formatInteger(int value) {
        return format(value);
    }
}
