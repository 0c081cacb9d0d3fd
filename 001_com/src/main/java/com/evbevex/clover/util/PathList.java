/*
 * Holds an ordered list of directory entries, taken from an Ant Path or a separator-delimited
 * string, with every backslash rewritten to a forward slash so entries and lookups share one
 * separator style. findFile searches the entries in insertion order, and toString joins them with
 * the platform path separator.
 */
package com.evbevex.clover.util;

import java.io.File;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.tools.ant.types.Path;

public class PathList {
    private List items = new LinkedList();

    public PathList(Path path) {
        items.addAll(Arrays.asList(path.list()));
        normalizeEntries();
    }

    public PathList(String path) {
        this(path, File.pathSeparator);
    }

    /**
     * StringTokenizer skips empty tokens, so "a;;b" with ";" yields two entries.
     */
    public PathList(String path, String sep) {
        StringTokenizer st = new StringTokenizer(path, sep);
        while (st.hasMoreTokens()) {
            items.add(normalizeSeparators(st.nextToken()));
        }
    }

    public void add(String item) {
        items.add(normalizeSeparators(item));
    }

    public void addAll(PathList pathList) {
        // The other list's entries are already normalized, so they are copied as they are.
        items.addAll(pathList.items);
    }

    /**
     * Returns the file under the first entry where it exists, so earlier entries take precedence;
     * null when none match.
     */
    public File findFile(String name) {
        String normalizedPath = normalizeSeparators(name);
        File f = null;
        for (Iterator it = items.iterator(); it.hasNext();) {
            String path = (String) it.next();
            f = new File(path, normalizedPath);
            if (f.exists()) return f;
        }
        return null;

    }

    private void normalizeEntries() {
        List npList = new LinkedList();
        for (Iterator itemsIt = items.iterator(); itemsIt.hasNext();) {
            String path = (String) itemsIt.next();
            npList.add(normalizeSeparators(path));
        }
        items = npList;
    }

    public String toString() {
        StringBuffer res = new StringBuffer();
        for (Iterator itemsIt = items.iterator(); itemsIt.hasNext();) {
            String path = (String) itemsIt.next();
            // Every entry, including the last, is followed by the separator, so two entries give
            // "a:b:" where the separator is a colon.
            res.append(path); res.append(File.pathSeparator);
        }
        return res.toString();
    }

    private static String normalizeSeparators(String path) {
        return path.replace('\\','/');
    }
}
