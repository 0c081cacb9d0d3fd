package com.evbevex.clover.util;

import com.evbevex.clover.PrefixFileDeleter;

/**
 * Deletes the files of a coverage database: its recordings, backups and context file, which all
 * carry the database name as a prefix.
 */
public class CoverageFileUtil {

    private CoverageFileUtil() {
    }

    /**
     * @param dbPath     the coverage database
     * @param includeDb  true deletes the database file itself as well
     * @return true if every matching file was deleted
     */
    public static boolean deleteCoverageFiles(String dbPath, boolean includeDb) {
        return PrefixFileDeleter.deleteWithPrefix(dbPath, includeDb);
    }
}
