package com.evbevex.clover.util;

import com.evbevex.clover.FileUtil;

import java.io.File;
import java.io.IOException;

/**
 * Path and file helpers used by the instrumenters and the build: copying, deleting and putting
 * paths into the platform's form.
 */
public class PathUtil {

    private PathUtil() {
    }

    public static void copyFile(File from, File to) throws IOException {
        FileUtil.copyFile(from, to);
    }

    /**
     * Deletes a file, or a directory with everything below it. A missing file counts as deleted.
     */
    public static boolean delete(File file) {
        return !file.exists() || FileUtil.deleteRecursively(file);
    }

    public static boolean deleteDirectory(File dir) {
        return delete(dir);
    }

    /**
     * The absolute path with the platform separator; include and exclude patterns are matched
     * against it.
     */
    public static String getNormalizedPath(File file) {
        return normalizePath(file.getAbsolutePath());
    }

    /**
     * Turns both kinds of separator into the platform separator.
     */
    public static String normalizePath(String path) {
        return path.replace('\\', '/').replace('/', File.separatorChar);
    }

    /**
     * True when f lies below dir (dir itself is not within itself).
     */
    public static boolean isWithin(File dir, File f) {
        return FileUtil.isAncestor(dir, f);
    }
}
