/*
 * Deletes the regular files in a path's parent directory whose names start with the path's file
 * name; the file with exactly that name is included only when exactFileResult is true.
 */
package com.evbevex.clover;

import java.io.File;
import java.io.FilenameFilter;

//This class provides the ability to delete any files that share
//the provided prefix name
public class PrefixFileDeleter {
    public static boolean deleteWithPrefix(String fileName, final boolean exactFileResult) {

        if ( fileName == null ) return false;

        File fle = new File(fileName);

        File dir = fle.getParentFile();
        // A null name returns false, but a missing or non-directory parent means nothing to
        // delete, so true is returned.
        if (dir == null || !dir.exists() || !dir.isDirectory()) return true;

		final String baseFileName = fle.getName();
        FilenameFilter filter = new FilenameFilter() {
            public boolean accept(File file, String name) {
                if (baseFileName.equals(name)) {
                    return exactFileResult;
                } else {
                    return name.startsWith(baseFileName);
                }
            }
        };
        String[] matchingFiles = dir.list(filter);

        if (matchingFiles != null && matchingFiles.length > 0) {
            for ( int i = 0; i < matchingFiles.length; i++ ) {
                String matchingFileName = matchingFiles[i];
                File aFile = new File(dir, matchingFileName);
                if (aFile.exists() && !aFile.isDirectory()) {
                    // Stops at the first failed delete and returns false, leaving later matches in
                    // place; subdirectories are never deleted.
                    if ( !aFile.delete() ) return false;
                }
            }
        }
        return true;
    }
}
