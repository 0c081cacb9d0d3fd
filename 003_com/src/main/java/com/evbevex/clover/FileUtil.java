package com.evbevex.clover;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.StringTokenizer;

import com.evbevex.clover.ant.AntProjectContext;

/**
 * File utilities.
 *
 */
public class FileUtil {

    /**
     * Copies one file to another.
     *
     * @param from the file to copy
     * @param to the copy's name
     */
    public static void copyFile(File from, File to) throws IOException {
        InputStream in = new BufferedInputStream(new FileInputStream(from));
        try {
            OutputStream out = new BufferedOutputStream(new FileOutputStream(to));
            try {
                int c = in.read();
                while (c >= 0) {
                    out.write(c);
                    c = in.read();
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    /**
     * Deletes a file or directory.
     *
     * @param dir the directory to delete
     * @return <code>true</code> if successful, <code>false</code> otherwise.
     */
    public static boolean deleteRecursively(File dir) {
        if (dir.isDirectory()) {
            String[] files = dir.list();
            if (files == null) {
                return false;
            }
            for (int i = 0; i < files.length; i++) {
                if (!deleteRecursively(new File(dir, files[i]))) {
                    return false;
                }
            }
        }
        return dir.delete();
    }

    /**
     * Converts &quot;\&quot; separators into &quot;/&quot; separators.
     *
     * @param path The path to convert.
     * @return The converted path.
     */
    public static String normalizedPath(File path) {
        return normalizeSeparators(path.getAbsolutePath());
    }

    public static String normalizeSeparators(String path) {
        return path.replace('\\', '/');
    }

    /**
     * Returns <code>true</code> if <code>dir</code> is a parent, grandparent and so on of
     * <code>file</code>; a file is not its own ancestor. Both are compared as absolute paths.
     */
    public static boolean isAncestor(File dir, File file) {
        File target = dir.getAbsoluteFile();
        for (File p = file.getAbsoluteFile().getParentFile(); p != null; p = p.getParentFile()) {
            if (p.equals(target)) {
                return true;
            }
        }
        return false;
    }

    public static File resolveAntFile(String path) {
        return AntProjectContext.getInstance().resolveFile(path);
    }

    /**
     * Calculates the relative path for the second path relative to the first.
     *
     * @param abspthStart is the absolute path of the start of the relative path.
     * @param abspthEnd   is the absolute path of end of the relative path.
     * @return the relative path from the start to the end.
     */
    public static String relativePath(String abspthStart, String abspthEnd) {
        String[] components1 = cumulativePaths(abspthStart);
        String[] components2 = cumulativePaths(abspthEnd);
        int cbComponentsStart = -1;
        int cbComponentsEnd = -1;

        for (int x = components1.length; 0 < x; x--) {
            if (-1 != indexOfSegment(components1[x - 1], components2)) {
                cbComponentsStart = x - 1;
                cbComponentsEnd = indexOfSegment(components1[x - 1], components2);
                break;
            }
        }

        if (-1 == cbComponentsStart || -1 == cbComponentsEnd) {
            return null;
        }

        int cbRemainingStart = components1.length - (cbComponentsStart + 1);
        int cbRemainingEnd = components2.length - (cbComponentsEnd + 1);
        String strResult = "";
        for (int x = 0; x < cbRemainingStart; x++) {
            strResult += ".." + File.separator;
        }
        String[] componentsEnd = splitPath(abspthEnd);
        String strSeparator = "";
        for (int x = components2.length - cbRemainingEnd; x < components2.length; x++) {
            strResult += strSeparator + componentsEnd[x];
            strSeparator = File.separator;
        }
        return strResult;
    }

    /**
     * Calculates the relative path for the second path relative to the first.
     * See relativePath(String,String).
     */
    public static String relativePath(File first, File second) {
        final String strStart = first.getAbsolutePath();
        final String strEnd = second.getAbsolutePath();
        return relativePath(strStart, strEnd);
    }

    /**
     * Calculates the index of a given path segment.
     *
     * @param component is the segment to find.
     * @param components is the list of segments to search.
     * @return the index of the component in the segment list.  -1 if there is no such index.
     */
    private static int indexOfSegment(String component, String[] components) {
        for (int x = components.length; 0 < x; x--) {
            if (0 == components[x - 1].compareTo(component)) {
                return x - 1;
            }
        }
        return -1;
    }

    /**
     * Splits a path into each of its components.
     *
     * @param str is the path to split.
     * @return the component segments of the path.
     */
    private static String[] splitPath(String str) {
        StringTokenizer t = new StringTokenizer(str, "\\/", false);
        final String[] componentsSplit = new String[t.countTokens()];
        for (int x = 0; x < componentsSplit.length; x++) {
            componentsSplit[x] = t.nextToken();
        }
        return componentsSplit;
    }

    /**
     * Splits a path into each of its cumulative components.
     *
     * @param str is the path to split.
     * @return the component segments of the path.
     */
    private static String[] cumulativePaths(String str) {
        StringTokenizer t = new StringTokenizer(str, "\\/", false);
        String dir = "";
        final String[] componentsSplit = new String[t.countTokens()];
        String strSeparator = "";
        for (int x = 0; x < componentsSplit.length; x++) {
            dir += strSeparator + t.nextToken();
            componentsSplit[x] = dir;
            strSeparator = File.separator;
        }
        return componentsSplit;
    }

}
