/*
 * Turns a space- or comma-separated list of series names into an int bit mask. Each known name
 * maps case-insensitively to one flag: structure flags use bits 0x010 to 0x100 and count flags the
 * low four bits. The constructor ORs together the flags of every token and falls back to ALL when
 * nothing matched. The static name tables are filled once at class load and are shared by
 * parseSeries and the two name getters.
 */
package com.evbevex.clover.reporters.util;

import com.evbevex.clover.Logger;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

public class SeriesSelector {
    private static final Logger log = Logger.getDefaultLogger();

    /**
     * 4095 is 0xFFF, so ALL also sets the ELEMENTS bits 0x200 to 0x800, which no series name maps
     * to.
     */
    public static final int ALL = 4095; // bitwise-or of ELEMENTS and COUNT_MASK

    public static final int ELEMENTS = 0xFF0;  // all bits above COUNT_MASK

    public static final int PACKAGES = 0x100;

    public static final int FILES = 0x080;

    public static final int CLASSES = 0x040;

    public static final int NCLOC = 0x020;

    public static final int LOC = 0x010;

    public static final int COUNT_MASK = 0x00F;  // bitwise-or of TOTAL, METHODS, STATEMENTS, CONDITIONALS

    public static final int TOTAL = 0x008;

    public static final int METHODS = 0x004;

    public static final int STATEMENTS = 0x002;

    public static final int CONDITIONALS = 0x001;

    /**
     * Built from the key sets in the static block, so the order follows HashMap iteration; both
     * synonyms, such as "stmts" and "statements", appear.
     */
    private static final List structureNames;
    private static final List countNames;

    // String -> int (structure flags)
    private static final HashMap structureFlags;
    // String -> int (count flags)
    private static final HashMap countFlags;

    public static List getStructureNames() {
        return structureNames;
    }

    public static List getCountNames() {
        return countNames;
    }

    /**
     * Return the flag value for a given String series name
     * @param series The series name
     * @return the flag value for the named series. Returns 0 if an unknown series name was passed
     */
    public static int parseSeries(String series) {
        // The name is lowercased before lookup, so "Files" matches. Structure names are tried
        // first, but the two maps share no keys.
        Integer integer = (Integer) structureFlags.get(series.toLowerCase());
        if (integer != null) {
            return integer.intValue();
        }
        integer = (Integer) countFlags.get(series.toLowerCase());
        if (integer != null) {
            return integer.intValue();
        }
        log.warn("Ignoring unknown series '" + series + "'");
        // Returning 0 leaves an OR-ed mask unchanged, so "files,bogus" yields just FILES, 0x080.
        return 0;
    }

    private int mask;

    static {
        structureFlags = new HashMap();
        structureFlags.put("packages", new Integer(PACKAGES));
        structureFlags.put("files", new Integer(FILES));
        structureFlags.put("classes", new Integer(CLASSES));
        structureFlags.put("ncloc", new Integer(NCLOC));
        structureFlags.put("loc", new Integer(LOC));

        countFlags = new HashMap();
        countFlags.put("total", new Integer(TOTAL));
        countFlags.put("methods", new Integer(METHODS));
        countFlags.put("stmts", new Integer(STATEMENTS));
        countFlags.put("statements", new Integer(STATEMENTS));
        countFlags.put("conditionals", new Integer(CONDITIONALS));
        countFlags.put("branches", new Integer(CONDITIONALS));

        // Wrapped as unmodifiable so callers of the getters cannot change the shared tables.
        structureNames = Collections.unmodifiableList(new LinkedList(structureFlags.keySet()));
        countNames = Collections.unmodifiableList(new LinkedList(countFlags.keySet()));
    }


    public SeriesSelector(String seriesList) {
        // defaults to all series
        mask = 0;
        try {
            if (seriesList != null) {
                StringTokenizer tkn = new StringTokenizer(seriesList, " ,"); // comma separated list or space separated list


                while (tkn.hasMoreTokens()) {
                    String tk = tkn.nextToken();
                    // For "files,total methods" the mask becomes 0x080 | 0x008 | 0x004 = 0x08C.
                    mask = mask | parseSeries(tk);
                }
            }
        } catch (NoSuchElementException e) {
            // ignore it and use defaults
        }
        // Null, empty or all-unknown input leaves the mask at 0, so every series is selected.
        if (mask == 0) {
            log.warn("No series specified. Adding all series");
            mask = ALL;
        }
    }

    public int getMask() {
        return mask;
    }
}
