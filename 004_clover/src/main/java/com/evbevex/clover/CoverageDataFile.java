/*
 * Reads and writes a compressed binary file of hit counts for files, classes, methods and
 * statements, together with a backup copy. The layout is two longs (created time and timestamp),
 * then three int sizes, then the file, class, method and statement int arrays in that order; write
 * and readData must keep it identical. loadNewest reads both headers, prefers the copy with the
 * newer timestamp, and falls back to the other if its data cannot be read.
 */
package com.evbevex.clover;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

public class CoverageDataFile {
    /**
     * Appended to a data file's name to find its backup copy.
     */
    public static final String BACKUP_SUFFIX = ".1";

    private static Logger logger = Logger.getDefaultLogger();

    public long createdTime;
    public long timestamp;
    public int fileCounts[];
    public int classCounts[];
    public int methodCounts[];
    public int statementCounts[];
    /**
     * Held as a long so that summing many int counts cannot overflow.
     */
    public long totalCount;

    /**
     * Reads one file directly without looking at the backup.
     */
    private CoverageDataFile(File f) throws IOException {
        DataInputStream in = new DataInputStream(openCompressedInput(f));
        readHeader(in);
        readData(in);
        in.close();
    }

    private CoverageDataFile() {
        // for private use only
    }

    private void readHeader(DataInputStream in) throws IOException {
        createdTime = in.readLong();
        timestamp = in.readLong();
    }

    private void readData(DataInputStream in) throws IOException {
        int numFiles = in.readInt();
        int numClasses = in.readInt();
        // The third size sets the length of both the method and the statement arrays, so those two
        // sections always match in length.
        int numMethod = in.readInt();

        fileCounts = new int[numFiles];
        classCounts = new int[numClasses];
        methodCounts = new int[numMethod];
        statementCounts = new int[numMethod];
        // Sums all four sections: counts {2}, {3}, {4,1} and {0,5} give 15.
        totalCount = 0;
        for (int i = 0; i < numFiles; i++) {
            fileCounts[i] += in.readInt();
            totalCount += fileCounts[i];
        }
        for (int i = 0; i < numClasses; i++) {
            classCounts[i] += in.readInt();
            totalCount += classCounts[i];
        }
        for (int i = 0; i < numMethod; i++) {
            methodCounts[i] += in.readInt();
            totalCount += methodCounts[i];
        }
        for (int i = 0; i < numMethod; i++) {
            statementCounts[i] += in.readInt();
            totalCount += statementCounts[i];
        }
    }

    /**
     * Looks beside file for its backup and returns whichever readable copy is newest.
     */
    public static CoverageDataFile load(File file) throws IOException {
        return loadNewest(file.getParentFile(), file.getName());
    }

    public static CoverageDataFile loadNewest(File coverageDir, String fileName) throws IOException {
        File file1 = new File(coverageDir, fileName);
        File file2 = new File(coverageDir, fileName + BACKUP_SUFFIX);

        DataInputStream in1 = null;
        DataInputStream in2 = null;
        CoverageDataFile cdf1 = null;
        CoverageDataFile cdf2 = null;
        // Keeps the latest failure; when neither copy can be used, the final IOException carries
        // only that failure's class name.
        IOException lastException = null; // last exception
        try {
            // read headers first
            try {
                in1 = new DataInputStream(openCompressedInput(file1));
                cdf1 = new CoverageDataFile();
                cdf1.readHeader(in1);
                logger.verbose("Read header for " + file1);
            } catch (IOException e) {
                cdf1 = null;
                lastException = e;
                logger.debug("Error reading header of " + file1 + ": " + e + ", skipped.");
                // When the main file fails and no backup exists, there is nothing to fall back on,
                // so the original exception propagates.
                if (!file2.exists()) {
                    throw e;    // only file1 existed.
                }
            }

            if (file2.exists()) {
                try {
                    in2 = new DataInputStream(openCompressedInput(file2));
                    cdf2 = new CoverageDataFile();
                    cdf2.readHeader(in2);
                    logger.verbose("Read header for " + file2);
                } catch (IOException e) {
                    cdf2 = null;
                    lastException = e;
                    logger.debug("Error reading header of " + file2 + ": " + e + ", skipped.");
                    // two headers broken, give up.
                    if (cdf1 == null) {
                        throw e;
                    }
                }
            }

            // try the newer file
            if (cdf2 != null && (cdf1 == null || cdf2.timestamp > cdf1.timestamp)) {
                try {
                    cdf2.readData(in2);
                    logger.verbose("Read data for " + file2);
                    return cdf2;
                } catch (IOException e) {
                    lastException = e;
                    logger.debug("Error reading data of " + file2 + ": " + e + ", skipped.");
                }
            }

            // try the older file
            if (cdf1 != null) {
                try {
                    cdf1.readData(in1);
                    logger.verbose("Read data for " + file1);
                    return cdf1;
                } catch (IOException e) {
                    lastException = e;
                    logger.debug("Error reading data of " + file1 + ": " + e + ", skipped.");

                    // now try the remaining file again
                    if (cdf2 != null) {
                        cdf2.readData(in2);
                        logger.verbose("Read data for " + file2);
                        return cdf2;
                    }
                }
            }
            // both files fail
            throw new IOException(lastException.getClass().getName());
        } finally {
            // Close failures are ignored so they cannot replace the result or the original
            // exception.
            try {
                if (in1 != null) {
                    in1.close();
                }
            } catch (IOException e) {
            }

            try {
                if (in2 != null) {
                    in2.close();
                }
            } catch (IOException e) {
            }
        }
    }


    /**
     * newConDatas's length is written as the method count and newStDatas has no length of its own,
     * so the two arrays must be equally long for readData to parse the file.
     */
    public static void write(String path, long createdTime, long timestamp, int[] newFileDatas, int[] newClassDatas, int[] newConDatas, int[] newStDatas) throws IOException {
        // BEST_SPEED favors write time over file size.
        Deflater deflater = new Deflater(Deflater.BEST_SPEED);
        try {
            DataOutputStream out = new DataOutputStream(
                    openCompressedOutput(path, deflater));
            try {
                out.writeLong(createdTime);
                out.writeLong(timestamp);
                out.writeInt(newFileDatas.length);
                out.writeInt(newClassDatas.length);
                out.writeInt(newConDatas.length);

                for (int i = 0; i < newFileDatas.length; i++) {
                    out.writeInt(newFileDatas[i]);
                }
                for (int i = 0; i < newClassDatas.length; i++) {
                    out.writeInt(newClassDatas[i]);
                }
                for (int i = 0; i < newConDatas.length; i++) {
                    out.writeInt(newConDatas[i]);
                }
                for (int i = 0; i < newStDatas.length; i++) {
                    out.writeInt(newStDatas[i]);
                }
            } finally {
                out.close();
            }
        } finally {
            deflater.end();
        }
    }


    /**
     * Buffers both outside and inside the deflater, batching writes to the compressor and to disk.
     * Closing the outer stream finishes the compressed data.
     */
    public static OutputStream openCompressedOutput(String path, Deflater compressionLevel) throws FileNotFoundException {
        return new BufferedOutputStream(
                new DeflaterOutputStream(
                        new BufferedOutputStream(new FileOutputStream(path)),
                        compressionLevel
                )
        );
    }

    /**
     * Reads anything written through openCompressedOutput.
     */
    public static InputStream openCompressedInput(File file) throws FileNotFoundException {
        return new BufferedInputStream(
                new InflaterInputStream(
                        new BufferedInputStream(new FileInputStream(file))
                )
        );
    }


    /**
     * Builds prefix, hex id, "_" and hex hash: id 26, prefix "snap" and hash 255 give "snap1a_ff".
     */
    public static String createSnapshotName(int id, String prefix, long hashCode) {
        return prefix + Integer.toHexString(id) + "_" + Long.toHexString(hashCode);
    }
}
