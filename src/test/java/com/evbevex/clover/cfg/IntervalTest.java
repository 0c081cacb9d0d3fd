/*
 * Checks that Interval turns text such as "3 days" into milliseconds, that its two printed forms
 * parse back to the same value, and that text it cannot read throws NumberFormatException.
 */
package com.evbevex.clover.cfg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class IntervalTest {

    /**
     * One second in milliseconds. DAY is 24 * 3600 * 1000 = 86,400,000; the product becomes a long
     * once it is multiplied by S.
     */
    private static final long S = 1000L;
    private static final long DAY = 24 * 3600 * S;

    @Test
    public void parsesTheFormsCallersUse() {
        // Each text pairs with the value at the same index in millis. "5m" is five minutes (300
        // s), "2 mo" counts 60 days and "1 year" counts 365. Case and surrounding spaces do not
        // matter, as " 7 HOURS " shows.
        String[] texts = {"60s", "1h", "1d", "2w", "5m", "30 s", "3 days", "2 mo", "1 year", "0", " 7 HOURS "};
        long[] millis = {60 * S, 3600 * S, DAY, 14 * DAY, 300 * S, 30 * S, 3 * DAY, 60 * DAY, 365 * DAY, 0, 7 * 3600 * S};
        for (int i = 0; i < texts.length; i++) {
            assertEquals(texts[i], millis[i], new Interval(texts[i]).getValueInMillis());
        }
    }

    @Test
    public void printedFormsParseBack() {
        assertEquals("3 d", new Interval("3 days").toString());
        assertEquals("2 mo", new Interval("2 months").toString());
        assertTrue(Interval.DEFAULT.toString().startsWith("0"));
        // The expected short forms: 24 h prints as 1d, 90 s stays in seconds, and 2 mo prints as
        // 60d.
        assertEquals("1d", new Interval("24 h").toSensibleString());
        assertEquals("90s", new Interval("90 sec").toSensibleString());
        assertEquals("60d", new Interval("2 mo").toSensibleString());
        assertEquals("0s", Interval.DEFAULT.toSensibleString());
        String[] texts = {"3 days", "2 mo", "1 year", "0", "90s", "5 min"};
        for (int i = 0; i < texts.length; i++) {
            Interval iv = new Interval(texts[i]);
            // Whatever each printer writes must parse back to the same millisecond value, which
            // keeps both printers in step with the parser.
            assertEquals(texts[i], iv.getValueInMillis(), new Interval(iv.toString()).getValueInMillis());
            assertEquals(texts[i], iv.getValueInMillis(), new Interval(iv.toSensibleString()).getValueInMillis());
        }
    }

    @Test
    public void rejectsBadText() {
        // Empty and blank text, a unit with no number, a negative, a fraction, an unknown unit, a
        // unit before its number, null, and a year count whose milliseconds overflow a long.
        String[] bad = {"", "  ", "s", "-1s", "1.5h", "3 parsecs", "h1", null, "99999999999999999 y"};
        for (int i = 0; i < bad.length; i++) {
            try {
                new Interval(bad[i]);
                // This line runs only if the constructor returned normally. A caught
                // NumberFormatException is the passing case.
                fail("accepted '" + bad[i] + "'");
            } catch (NumberFormatException expected) {
            }
        }
    }
}
