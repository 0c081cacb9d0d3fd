package com.evbevex.clover.util;

import com.evbevex.clover.CoverageDataFile;
import com.evbevex.clover.FileUtil;

import java.io.File;
import java.io.IOException;

/**
 * Brings a coverage database back from its backup copy (the path plus
 * CoverageDataFile.BACKUP_SUFFIX), or checks that the original is still there.
 */
public class BackupUtil {

    private BackupUtil() {
    }

    /**
     * @param dbPath     the coverage database
     * @param fromBackup true copies the backup over the database; false keeps the original
     * @return true if the database can be loaded afterwards
     */
    public static boolean recover(String dbPath, boolean fromBackup) {
        if (dbPath == null) {
            return false;
        }
        File db = new File(dbPath);
        if (!fromBackup) {
            return db.isFile() && db.canRead();
        }
        File backup = new File(dbPath + CoverageDataFile.BACKUP_SUFFIX);
        if (!backup.isFile()) {
            return false;
        }
        try {
            FileUtil.copyFile(backup, db);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
