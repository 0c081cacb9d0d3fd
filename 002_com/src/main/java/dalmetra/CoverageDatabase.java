/*
 * Keeps a coverage registry in memory and on disk as gzip-compressed text: per-file records
 * holding classes, each with method, statement and condition entries. It also sums hit counts from
 * recording files that sit in the same directory. The constructors call load() to parse the
 * registry. In reading mode they then call loadRecordings, which lists sibling files named after
 * the database plus "_" and a hex timestamp, inflates each one and adds its counts into global hit
 * arrays through each file's per-version offsets. In update mode, countLines registers sources,
 * the record* methods hand out consecutive global indexes from shared counters, and flush2 writes
 * the registry through a temp file and a rename. Inner entry objects read and add to the enclosing
 * instance's hit arrays by their stored index, and static getRecorder caches Recorder objects per
 * path, version, id and fork flag.
 */
package dalmetra;

import com.evbevex.clover.Assert;
import com.evbevex.clover.CoverageData;
import com.evbevex.clover.CoverageDataWriter;
import com.evbevex.clover.FilteredRunInfo;
import com.evbevex.clover.Log;
import com.evbevex.clover.Options;
import com.evbevex.clover.context.ContextFilter;
import com.evbevex.clover.util.BitSetCodec;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.InflaterInputStream;

/**
 * Serves as writer, data source and run info at once; getRunInfo hands back this same object.
 */
public class CoverageDatabase
    implements CoverageDataWriter, CoverageData, CoverageData.RunInfo
{
    /**
     * Static and shared by all instances; the main constructor fetches it again from
     * Log.getInstance().
     */
    private static Log logger = Log.getInstance();
    /**
     * Written as the first registry line by flush2 and compared by checkHeader; any other value
     * gives error E1100.
     */
    public static final long MAGIC_NUMBER = 195939070L;

    /**
     * Written as the second registry line and compared with float equality in checkHeader, so the
     * stored text must parse to exactly this float or loading fails with E1101.
     */
    public static final float FORMAT_VERSION = 1.3f;


    /**
     * Message of every IOException raised when a registry line cannot be parsed.
     */
    private static final String CORRUPT_DB_MESSAGE = "The Clover database is corrupt. Try deleting it to force Clover to rebuild it.";

    /**
     * Read from the sixth registry line (after magic, format version and three counts), which
     * flush2 fills with writeTime, so it is the write time of the last flush; it also anchors the
     * recording window baseVersion - span.
     */
    private long baseVersion = 0;
    /**
     * Set when a database is opened for update and by saveNormalized; flush2 stores it as the
     * version line that becomes baseVersion on the next load.
     */
    private long writeTime = 0;
    /**
     * How far before baseVersion a recording's name timestamp may lie and still be loaded; e.g.
     * baseVersion 10000 and span 500 admit timestamps from 9500 upward.
     */
    private long span = 0;

    /**
     * Maps Integer file id to its InMemoryFileInfo; ids match the index each file info stores.
     */
    private Map fileInfos = new HashMap();

    /**
     * Highest timestamp among accepted recording names during the last loadRecordings, or
     * baseVersion when none was accepted.
     */
    private long latestTimestamp;

    /**
     * Modification time of the registry at the last load, compared by isLoaded to spot a rewritten
     * registry.
     */
    private long fileTimestamp = 0;
    /**
     * Maps a source path to its Integer file id, letting countLines and mergeFrom find an existing
     * record by path.
     */
    private Map fileIdsByPath = new HashMap();
    /**
     * Next id to hand out; readFiles sets it to the highest loaded id plus one, or 0 when the
     * registry has no files.
     */
    private int nextFileId = 0;

    /**
     * Totals across all files, read from the registry on load; the record* methods use each as the
     * next global index and then increment it, and loadRecordings sizes the hit arrays from them.
     */
    private int methodCount;
    private int statementCount;
    private int conditionalCount;

    private String dbPath;
    /**
     * Result of load() in the constructor; loadRecordings throws IllegalStateException unless it
     * is true.
     */
    private boolean loaded = false;

    /**
     * Hit counts indexed by global element index; loadRecordings replaces them with zeroed arrays
     * of the current counts, and they stay null until it runs.
     */
    private int[] methodHits;
    private int[] statementHits;
    private int[] conditionTrueHits;
    private int[] conditionFalseHits;

    /**
     * True when the database was opened with create, which tolerates a missing registry and
     * snapshots versions instead of loading recordings.
     */
    private boolean updating;
    /**
     * Set by setOutputFile and stamped by countLines onto every file it registers afterwards.
     */
    private String context;
    /**
     * Receives reportProgress calls; never null because the constructor substitutes
     * Options.DEFAULT.
     */
    private Options progressListener;
    /**
     * Fraction between 0 and 1 reported to progressListener while registry and recordings load.
     */
    private float progress = 0f;
    /**
     * Filled by the filter callback in loadRecordings with each accepted name and its modification
     * time; hasNewerDataFiles compares the directory against it.
     */
    private Map dataFileTimes = new HashMap(); // curr versions of data files
    /**
     * Number of recording files from which loadRecordingFile took hits, returned by getTestCount.
     */
    private int loadedRecordings = 0;

    /**
     * Opens an existing registry for reading with default options; a missing registry raises
     * FileNotFoundException.
     */
    public CoverageDatabase(String dbPath, long span)
        throws IOException {
        this(dbPath, false, span, null);
    }

    public CoverageDatabase(String dbPath, long span, Options options)
        throws IOException {
        this(dbPath, false, span, options);
    }

    /**
     * With create set, a missing registry is accepted and an empty one is built up instead.
     */
    public CoverageDatabase(String dbPath, boolean create, long span)
        throws IOException {
        this(dbPath, create, span, null);
    }

    /**
     * In update mode the registry is loaded if present and each file's current offsets are
     * snapshotted, while in read mode a missing registry is an error and recordings are summed
     * into the hit arrays. Parse errors from load() leave the constructor as IOException in either
     * mode.
     */
    public CoverageDatabase(String dbPath, boolean create, long span, Options options)
        throws IOException {
        // Replaced here so later reportProgress calls need no null check.
        if (options == null) options = Options.DEFAULT;

        this.span = span;
        progressListener = options;
        this.dbPath = dbPath;
        this.updating = create;
        logger = Log.getInstance();

        // load() returns false only when the registry file does not exist.
        loaded = load();

        if (this.updating) {
            // This time becomes the version line written by flush2, and thus the next baseVersion.
            writeTime = System.currentTimeMillis();

            if (loaded) {
                logger.info("Updating database at '" + this.dbPath + "'");
                // Keeps each file's present block offsets under its present version, so recordings
                // made against this registry can still be mapped after the registry is rebuilt and
                // rewritten.
                snapshotVersions();
            }
            else {
                logger.info("No coverage database '" + this.dbPath
                    + "' found. Creating a fresh one.");
            }
        }
        else {
            if (!loaded) {
                throw new FileNotFoundException("Unable to load database at '"
                    + this.dbPath + "'");
            }
            // Registry loading counts as 0.2 of the progress; loadRecordings adds 0.1 and spreads
            // the rest over the recording files.
            progress = 0.2f;
            options.reportProgress("loaded registry", progress);
            logger.debug("span = " + span);
            // Accepts recordings timestamped from baseVersion - span up to Long.MAX_VALUE, so any
            // newer recording is included.
            loadedRecordings = loadRecordings(baseVersion - span, Long.MAX_VALUE);
            if (loadedRecordings > 0) {
                logger.info("Loaded results from " + loadedRecordings + " coverage recording" + (loadedRecordings == 1 ? "" : "s") + ".");
            }
            else {
                logger.warn("No coverage data found for '" + this.dbPath + "'.");
            }
        }
    }

    /**
     * Folds another database's file records into this one, path by path. Records with equal
     * modification times get the other's hits added to ours, an older record of ours is replaced
     * by the other's object, and unknown paths are added under a fresh id. Objects taken from the
     * other database are inner objects of it, so their hit lookups keep reading the other
     * database's arrays.
     */
    public void mergeFrom(CoverageDatabase other) {
        for (Iterator it = other.fileIdsByPath.keySet().iterator(); it.hasNext();) {
            String key = (String) it.next();
            logger.debug("Merging record for file '" + key + "'");
            Integer ourFileId = (Integer) fileIdsByPath.get(key);
            if (ourFileId != null) {
                logger.debug("Have record for file, possible merge");
                InMemoryFileInfo ourInfo = (InMemoryFileInfo) fileInfos.get(ourFileId);
                InMemoryFileInfo theirInfo = (InMemoryFileInfo) other.fileInfos.get(other.fileIdsByPath.get(key));
                // Same source timestamp means the same structure is expected, so hits are added
                // rather than replaced.
                if (ourInfo.lastModified == theirInfo.lastModified) {
                    logger.debug("Timestamps are same, merging coverage data");
                    // On a count mismatch InMemoryFileInfo.mergeFrom stops at the first differing
                    // class; classes before it have already received the added hits.
                    if (!ourInfo.mergeFrom(theirInfo)) {
                        logger.debug("Merging data for '" + key + "' failed - irreconcilable differences.");
                    }
                } else if (ourInfo.lastModified < theirInfo.lastModified) {
                    logger.debug("Timestamps are different, taking newer coverage data");
                    fileInfos.put(ourFileId, theirInfo);
                }
            } else {
                logger.debug("No record for file, creating new record");
                Integer theirFileId = (Integer) other.fileIdsByPath.get(key);
                InMemoryFileInfo theirInfo = (InMemoryFileInfo) other.fileInfos.get(theirFileId);
                // The new id is nextFileId after incrementing, and it is written into the adopted
                // record so getIndex agrees with the map key.
                nextFileId++;
                theirInfo.setIndex(nextFileId);
                ourFileId = new Integer(nextFileId);
                fileIdsByPath.put(key, ourFileId);
                fileInfos.put(ourFileId, theirInfo);
            }
        }
        logger.info("Merged coverage database at " + other.getDataPath());
    }

    /**
     * Writes a compact copy of this database to another path. It sums element counts over all
     * files, lays the files out back to back in new global arrays, copies each element's current
     * hits into its new slot and rebases the entry indexes to match. Then it writes the registry
     * with flush2 and one recording with Recorder.writeNormalized. On reload the version line
     * (writeTime) becomes baseVersion and readFiles makes it each file's current version, so the
     * recording stamped with writeTime maps onto the new offsets.
     */
    public void saveNormalized(String normalizedDbPath) throws IOException {
        writeTime = System.currentTimeMillis();
        dbPath = normalizedDbPath;
        // get element counts
        methodCount = 0;
        statementCount = 0;
        conditionalCount = 0;
        // Totals come from each file's own counts, so the new arrays exactly fit all files.
        for (Iterator it = fileInfos.keySet().iterator(); it.hasNext();) {
            Integer fileId = (Integer) it.next();
            InMemoryFileInfo fileInfo = (InMemoryFileInfo) fileInfos.get(fileId);
            methodCount += fileInfo.methodCount;
            statementCount += fileInfo.statementCount;
            conditionalCount += fileInfo.conditionalCount;
        }
        // The methods array holds hit counts, filled through getMethodEndLine which returns a
        // MethodEntry's hits.
        int[] methods = new int[methodCount];
        int[] statements = new int[statementCount];
        int[] truecounts = new int[conditionalCount];
        int[] falsecounts = new int[conditionalCount];
        int newFileIndex = 0;
        int newMethodIndex = 0;
        int newStatementIndex = 0;
        int newConditionalIndex = 0;
        // Files get new offsets in HashMap iteration order; e.g. a file with 3 methods placed
        // first takes method slots 0 to 2, and the next starts at 3.
        for (Iterator it = fileInfos.keySet().iterator(); it.hasNext();) {
            Integer fileId = (Integer) it.next();
            InMemoryFileInfo fileInfo = (InMemoryFileInfo) fileInfos.get(fileId);
            // File ids are renumbered from 0 in the same order; fileInfos keys are left as they
            // were.
            fileInfo.setIndex(newFileIndex++);

            // These hold where this file's block begins in the new arrays, not the old ones.
            int oldMethodsStart = newMethodIndex;
            int oldStatementsStart = newStatementIndex;
            int oldConditionalsStart = newConditionalIndex;

            // heavy rebasing is going on here
            for (int j = 0; j < fileInfo.getMethodCount(); j++) {
                InMemoryClassInfo ci = (InMemoryClassInfo) fileInfo.getClassInfo(j);
                for (int k = 0; k < ci.getMethodCount(); k++) {
                    methods[newMethodIndex + k] = ci.getMethodEndLine(k);
                }
                newMethodIndex += ci.getMethodCount();

                // Statement hits come from getBranchHits, read through each Statement's current
                // index.
                for (int k = 0; k < ci.getBranchCount(); k++) {
                    statements[newStatementIndex + k] = ci.getBranchHits(k);
                }
                newStatementIndex += ci.getBranchCount();

                // True hits go to truecounts through getPointFlags, and false hits to falsecounts
                // through getPointCounts.
                for (int k = 0; k < ci.getPointCount(); k++) {
                    truecounts[newConditionalIndex + k] = ci.getPointFlags(k);
                    falsecounts[newConditionalIndex + k] = ci.getPointCounts(k);
                }
                newConditionalIndex += ci.getPointCount();
            }
            // Rebasing must come after the copy, since the copy reads hits through the old
            // indexes; it also drops the stored versions of the file.
            fileInfo.rebase(oldMethodsStart, oldStatementsStart, oldConditionalsStart, baseVersion);
        }
        // dbPath was switched to the new path above, so flush2 writes there and leaves the source
        // registry alone.
        flush2();
        String recFile = Recorder.normalizedFileName(hashCode(), normalizedDbPath, System.currentTimeMillis());
        Recorder.writeNormalized(recFile, writeTime, methods, statements, truecounts, falsecounts);
        logger.info("Wrote normalized database at " + normalizedDbPath);
    }

    /**
     * Looks up by file id; an unknown id yields null.
     */
    public FileInfo getFileInfo(int index) {
        return (FileInfo) fileInfos.get(new Integer(index));
    }

    /**
     * Only files registered after this call get the new context name.
     */
    public void setOutputFile(String context) {
        this.context = context;
    }

    /**
     * Counts recording files that matched at least one file version, not individual tests.
     */
    public int getTestCount() {
        return loadedRecordings;
    }

    /**
     * Registers a source file by canonical path and returns its file id, or -1 when reading the
     * file fails. A known path whose modification time and length are unchanged keeps its record
     * object but loses its classes and counts, while its stored versions survive. A changed file
     * gets a fresh record with no versions, and an unknown path takes nextFileId.
     */
    public int countLines(File registeredFile) {
        try {
            Assert.check(registeredFile.exists() && registeredFile.isFile(),
                "Registering " + registeredFile + ": [exists=" + registeredFile.exists() + " isFile=" + registeredFile.isFile() + "]");
            String path = registeredFile.getCanonicalPath();
            long mtime = registeredFile.lastModified();
            long length = registeredFile.length();

            // Paths are keyed in canonical form, so two spellings of one file share a record.
            Integer fileIndex = (Integer) fileIdsByPath.get(path);
            InMemoryFileInfo info = null;

            if (fileIndex != null) {
                info = (InMemoryFileInfo) fileInfos.get(fileIndex);
                if (info != null) {
                    if (mtime == info.getLastModified()
                        && length == info.getLength()) {
                        // resetFileInfo leaves the versions map alone, so snapshots made by the
                        // constructor still map older recordings.
                        info.resetFileInfo();
                    }
                    else {
                        // A changed file cannot reuse old offsets, so a new record replaces it
                        // below.
                        info = null;
                    }
                }
            }
            else {
                // A path seen for the first time takes the next id and reserves it at once in the
                // path map.
                fileIndex = new Integer(nextFileId);
                fileIdsByPath.put(path, fileIndex);
                nextFileId++;
            }

            if (info == null) {
                info = new InMemoryFileInfo(path, mtime, length);
            }

            // The current context and id are applied to reused and new records alike.
            info.setContextName(context);
            info.setIndex(fileIndex.intValue());
            fileInfos.put(fileIndex, info);

            return info.getIndex();
        }
        catch (IOException e) {
            logger.debug("IOException: ", e);
            logger.error("Unable to read file '" + registeredFile + "'");
            return -1;
        }
    }

    /**
     * Adds a class record to a registered file and returns the class's position within that file;
     * fileIndex must come from countLines, or the null lookup throws NullPointerException.
     */
    public int recordMethod(int fileIndex, int classIndex,
        BitSet bits, String classname, String sourcename,
        boolean isInterface, int flags) {
        InMemoryFileInfo info = (InMemoryFileInfo) fileInfos.get(new Integer(fileIndex));

        return info.addClass(classIndex, bits, classname, sourcename, isInterface, flags);
    }


    /**
     * Adds a MethodEntry to the given class whose hit index is the current global method count;
     * e.g. with methodCount 7 the entry uses slot 7, the counter becomes 8 and 7 is returned.
     */
    public int recordStatement(int fileIndex, int classIndex,
        int id, BitSet bits, int flags) {
        InMemoryFileInfo info = (InMemoryFileInfo) fileInfos.get(new Integer(fileIndex));
        info.addMethod(classIndex, id, bits, flags, methodCount);
        methodCount++;
        return methodCount - 1;
    }

    /**
     * Adds a Conditional at the next global conditional index and returns that index, in the same
     * way as the other record methods.
     */
    public int recordConditionWithFlag(int fileIndex, int classIndex,
        int id, BitSet bits, int flags, int type, boolean includingFlag) {
        InMemoryFileInfo info = (InMemoryFileInfo) fileInfos.get(new Integer(fileIndex));
        info.addConditional(classIndex, id, bits, flags, type, includingFlag, conditionalCount);
        conditionalCount++;
        return conditionalCount - 1;
    }

    /**
     * Adds a Statement at the next global statement index and returns it; classIndex must come
     * from recordMethod for this file.
     */
    public int recordCondition(int fileIndex, int classIndex,
        int id, BitSet bits, int flags, int type) {
        InMemoryFileInfo info = (InMemoryFileInfo) fileInfos.get(new Integer(fileIndex));
        info.addStatement(classIndex, id, bits, flags, type, statementCount);
        statementCount++;
        return statementCount - 1;
    }

    /**
     * Stores the value as the file's loc, which getClassCount later returns.
     */
    public void beginRange(int fileIndex, int loc) {
        InMemoryFileInfo info = (InMemoryFileInfo) fileInfos.get(new Integer(fileIndex));
        info.setLoc(loc);
    }

    /**
     * Stores the value as the file's ncloc, which getLineCount later returns.
     */
    public void endRange(int fileIndex, int ncloc) {
        InMemoryFileInfo info = (InMemoryFileInfo) fileInfos.get(new Integer(fileIndex));
        info.setNcloc(ncloc);
    }

    /**
     * Writes the registry to dbPath plus ".tmp", then deletes the old registry and renames the
     * temp file over it. Lines go in the order load() reads them: magic number, format version,
     * three counts, writeTime, then every file record. PrintWriter swallows write errors, so
     * checkError after close is the only sign of a failed write.
     */
    public void flush2() throws IOException {
        File dbFile = new File(dbPath + ".tmp");
        // Clears any leftover temp file from an earlier attempt before writing.
        dbFile.delete();

        PrintWriter out = new PrintWriter(openGzipOutput(dbFile.getAbsolutePath()));

        out.println(MAGIC_NUMBER);
        out.println(FORMAT_VERSION);
        writeCounts(out);
        out.println(writeTime);
        writeFiles(out);

        out.close();
        if (out.checkError()) {
            throw new IOException("Can't write to " + dbFile);
        }

        File oldDbFile = new File(dbPath);
        // The old registry is deleted before the rename, so a failed rename leaves only the temp
        // file on disk.
        oldDbFile.delete();

        if (!dbFile.renameTo(oldDbFile)) {
            throw new IOException("Can't write to " + oldDbFile);
        }
    }

    /**
     * The order method, statement, conditional must match readCounts.
     */
    private void writeCounts(PrintWriter out) {
        out.println(methodCount);
        out.println(statementCount);
        out.println(conditionalCount);
    }

    /**
     * Holder for the three totals read from a registry header.
     */
    static class ElementCounts {
        public int methodCount = 0;
        public int statementCount = 0;
        public int conditionalCount = 0;
    }

    /**
     * A non-numeric or missing line becomes an IOException with the corrupt-database message;
     * Integer.parseInt(null) also throws NumberFormatException.
     */
    private static ElementCounts readCounts(LineNumberReader reader)
        throws IOException {
        ElementCounts counts = new ElementCounts();
        try {
            counts.methodCount = Integer.parseInt(reader.readLine());
            counts.statementCount = Integer.parseInt(reader.readLine());
            counts.conditionalCount = Integer.parseInt(reader.readLine());
        }
        catch (NumberFormatException e) {
            logger.debug("Problem reading database. Attempting to read element counts but got ", e);
            throw new IOException(CORRUPT_DB_MESSAGE);
        }
        return counts;
    }

    /**
     * Uses -1 as the id and false as the fork flag.
     */
    public static synchronized Recorder getRecorder(char[] dbpath,
        long baseVersion) {
        return getRecorder(dbpath, baseVersion, -1, false);
    }

    public static synchronized Recorder getRecorder(char[] dbpath,
        long baseVersion,
        int strCompId) {
        return getRecorder(dbpath, baseVersion, strCompId, false);
    }

    /**
     * Returns a cached Recorder for this path, version, id and fork flag, or opens and starts a
     * new one. The key joins all four, e.g. "/tmp/cov.db_1234_-1_false". startRun is called only
     * when a recorder is created, so cached recorders come back as they are.
     */
    public static synchronized Recorder getRecorder(char[] dbpath,
        long baseVersion,
        int strCompId,
        boolean forkId) {
        String s = new String(dbpath);
        final String key = s + "_" + baseVersion + "_" + strCompId + "_" + forkId;

        // The first call only creates the cache and goes straight to opening a recorder.
        if (recorderCache == null) {
            recorderCache = new HashMap();
        }
        else {
            Recorder recorder = (Recorder) recorderCache.get(key);

            if (recorder != null) {
                logger.debug("[found existing recorder for " + key + "]");
                return recorder;
            }
        }

        logger.debug("[creating new recorder for " + key + "]");
        // openRecorder returns a recorder even when the registry cannot be read, so a fallback
        // recorder is cached too.
        Recorder recorder = openRecorder(s, baseVersion, strCompId, forkId);
        recorderCache.put(key, recorder);
        recorder.startRun();
        logger.debug("[recorder started]");
        return recorder;
    }

    /**
     * Shared by all instances; reached only inside the synchronized getRecorder methods.
     */
    private static HashMap recorderCache;

    /**
     * Reads only the header and element counts of the registry and sizes a Recorder from them. Any
     * IOException, including a missing file, is logged and answered with a recorder that has a
     * null path and fixed sizes.
     */
    public static Recorder openRecorder(String path,
        long baseVersion,
        int strCompId,
        boolean forkId) {
        try {
            // System properties may redirect the path before it is opened.
            File file = resolveFile(path);
            LineNumberReader reader = new LineNumberReader(
                new InputStreamReader(openGzipInput(file)));
            ElementCounts counts;
            try {
                checkHeader(reader);
                counts = readCounts(reader);
            }
            finally {
                // Closes the reader even when the header or counts fail to parse.
                reader.close();
            }
            return new Recorder(file.getAbsolutePath(),
                baseVersion,
                counts.methodCount,
                counts.statementCount,
                counts.conditionalCount,
                strCompId,
                forkId);
        }
        catch (IOException e) {
            logger.error("CLOVER: Unable to load coverage database.");
            logger.error("CLOVER: No coverage data will be gathered.");
            logger.error("CLOVER: " + e.getClass().getName());
            logger.error("CLOVER: " + e.getMessage());
        }
        // fall back to a recorder without a database
        return new Recorder(null, 0, 100000, 300000, 100000);
    }

    /**
     * Reads the first two registry lines and throws an IOException with an error code unless both
     * match; the plain return inside the try is the only way out without an exception.
     */
    private static void checkHeader(LineNumberReader reader)
        throws IOException {
        long magicNumber = 0;
        float versionNumber = 0;
        String msg = "", errCode = "";
        try {
            magicNumber = Long.parseLong(reader.readLine());
            versionNumber = Float.parseFloat(reader.readLine());

            if (magicNumber != MAGIC_NUMBER) {
                errCode = "E1100"; /* invalid clover database */
            }
            else if (versionNumber != FORMAT_VERSION) {
                errCode = "E1101"; /* invalid clover version */
            }
            else {
                return;
            }

        }
        catch (NumberFormatException e) {
            errCode = "E1102"; /* parse failed reading clover header */
        }
        throw new IOException("Error reading Clover database header [" + errCode + "]. "
            + "Consider deleting the database to force Clover to create a fresh database.");
    }


    /**
     * Picks the registry file. A non-empty "clover.initstring" property replaces the path
     * entirely. A non-empty "clover.initstring.basedir" keeps only the file name and puts it under
     * that directory, e.g. path "/build/cov.db" with base "/opt/x" gives "/opt/x/cov.db". If
     * reading the properties raises SecurityException, the given path is used.
     */
    private static File resolveFile(String path) {
        File file = null;

        try {
            String initstring = System.getProperty("clover.initstring");

            if (initstring != null && initstring.length() > 0) {
                logger.verbose("overriding initstring: " + initstring);
                file = new File(initstring);
                return file;
            }

            String basedir = System.getProperty("clover.initstring.basedir");

            if (basedir != null && basedir.length() > 0) {
                logger.verbose("overriding initstring basedir: " + basedir);

                File pathfile = new File(path);

                file = new File(basedir, pathfile.getName());
                return file;
            }
        }
        catch (SecurityException se) {
            // ignore
        }

        file = new File(path);
        return file;
    }

    /**
     * Parses the registry at dbPath into fresh maps and sets counts and baseVersion. It returns
     * false only when the file does not exist, leaving counts and baseVersion untouched. Parse and
     * read errors are logged with the reader's line number and rethrown.
     */
    public boolean load()
        throws IOException {
        LineNumberReader reader = null;
        try {
            // Starting from empty maps keeps records of an earlier load out of this one.
            fileInfos.clear();
            fileIdsByPath.clear();
            fileInfos = new HashMap();
            fileIdsByPath = new HashMap();

            File file = new File(dbPath);
            if (!file.exists()) {
                return false;
            }

            // Remembered so isLoaded can tell whether the registry was rewritten since.
            fileTimestamp = file.lastModified();
            reader = new LineNumberReader(
                new InputStreamReader(openGzipInput(file)));
            checkHeader(reader);
            ElementCounts counts = readCounts(reader);

            methodCount = counts.methodCount;
            statementCount = counts.statementCount;
            conditionalCount = counts.conditionalCount;

            String baseVersionStr = reader.readLine();
            try {
                // A missing line gives null, which Long.parseLong rejects with
                // NumberFormatException and so counts as corruption.
                baseVersion = Long.parseLong(baseVersionStr);
                logger.debug("Base version = " + baseVersion);
            }
            catch (NumberFormatException e) {
                logger.debug("Expecting Database version, got '" + baseVersionStr + "'");
                throw new IOException(CORRUPT_DB_MESSAGE);
            }
            // baseVersion must be set before readFiles, which stamps it on every file record.
            readFiles(reader);

            return true;
        }
        catch (IOException io) {
            logger.debug("Error occured at " + dbPath + ":" + (reader == null ? "?" : "" + reader.getLineNumber()));
            logger.error("Error while loading coverage database: " + io.getMessage());
            throw io;
        }
        finally {
            if (reader != null) {
                reader.close();
            }
        }

    }

    /**
     * Returns true when the registry exists and either its modification time differs from the last
     * load or the set of recordings changed, for instance when a new recording appeared.
     */
    public boolean isLoaded() {
        File dbFile = new File(dbPath);
        return dbFile.exists() && ( (dbFile.lastModified() != fileTimestamp) || hasNewerDataFiles(baseVersion - span, Long.MAX_VALUE));
    }

    /**
     * Reloads the registry and re-sums recordings from progress 0; loadRecordings still checks the
     * loaded flag set by the constructor, which this method leaves unchanged.
     */
    public void flush() throws IOException {
        progress = 0;
        if (load()) {
            logger.info("Reading data for database at '" + dbPath + "'");
            loadRecordings(baseVersion - span, Long.MAX_VALUE);
        }
        else {
            throw new IOException("Unable to load database at '" + dbPath + "'");
        }
    }

    /**
     * Returns writeTime, which differs from getTimestamp's latest recording time.
     */
    public long getTimestamp2() {
        return writeTime;
    }

    public String getDataPath() {
        return dbPath;
    }

    public RunInfo getRunInfo() {
        return this;
    }

    /**
     * ContextFilter.NONE returns this object unfiltered, and any other filter wraps it in a
     * FilteredRunInfo.
     */
    public RunInfo getFilteredRunInfo(ContextFilter cf) {

        if (cf.equals(ContextFilter.NONE)) {
            return this;
        }
        else {
            return new FilteredRunInfo(this, cf);
        }
    }

    /**
     * Counts entries in fileInfos, including files registered but not yet given classes.
     */
    public int getFileCount() {
        return fileInfos.size();
    }

    public long getTimestamp() {
        return latestTimestamp;
    }

    /**
     * Registry files are gzip text; buffering on both sides of the compressor keeps small println
     * writes from reaching the deflater one by one.
     */
    static OutputStream openGzipOutput(String path)
        throws IOException {
        return new BufferedOutputStream(
            new GZIPOutputStream(
                new BufferedOutputStream(
                    new FileOutputStream(path))));
    }

    /**
     * Recording files are read as plain zlib streams through InflaterInputStream, unlike the gzip
     * registry.
     */
    static InputStream openInflater(File file)
        throws FileNotFoundException {
        return new BufferedInputStream(
            new InflaterInputStream(
                new BufferedInputStream(new FileInputStream(file))));
    }

    static InputStream openGzipInput(File file)
        throws IOException {
        return new BufferedInputStream(
            new GZIPInputStream(
                new BufferedInputStream(new FileInputStream(file))));
    }

    /**
     * Decides whether recordings changed since the last loadRecordings by listing matching names
     * with a filter whose callback does nothing and comparing them with dataFileTimes. It uses the
     * path's own parent, so a bare file name with no directory part yields false.
     */
    private boolean hasNewerDataFiles( long fromTime, long toTime) {

        File db = new File(dbPath);
        File dbDir = db.getParentFile();
        if (dbDir == null) {
            return false;
        }

        final String dbname = db.getName();

        String[] filenames = dbDir.list(new DataFileFilter(dbname, fromTime, toTime) {
            public void onDataFile(File dir, String name, long timestamp) {
                // do nothing
            }
        });

        // With no recordings now, a change is reported only if some were seen before.
        if (filenames == null || filenames.length <= 0) {
            return dataFileTimes.size() != 0;
        }

        // A different number of names means files were added or removed.
        if (filenames.length != dataFileTimes.size()) {
            return true;
        }

        // Any name not seen before, or one modified after its recorded time, counts as a change.
        for (int i = 0; i < filenames.length; i++) {
            Long mtime = (Long) dataFileTimes.get(filenames[i]);
            if (mtime == null
                || mtime < new File(dbDir, filenames[i]).lastModified()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Rebuilds the hit arrays from every recording whose name timestamp lies in the window and
     * returns how many recordings contributed. The filter callback runs during dbDir.list, before
     * any recording is read, so latestTimestamp and dataFileTimes cover every accepted name even
     * if decoding one fails later. A missing parent directory or an unreadable listing is an
     * IOException.
     */
    private int loadRecordings(final long fromTime, long toTime)
        throws IOException {
        if (!loaded) {
            throw new IllegalStateException(
                "Can't load coverage data because base data has not been sucessfully loaded.");
        }
        latestTimestamp = 0;
        // Fresh zeroed arrays sized from the registry counts, so earlier sums never carry over.
        methodHits = new int[methodCount];
        statementHits = new int[statementCount];
        conditionTrueHits = new int[conditionalCount];
        conditionFalseHits = new int[conditionalCount];

        dataFileTimes = new HashMap();

        File db = new File(dbPath);
        // The absolute form gives a parent directory even for a bare relative file name.
        File dbDir = db.getAbsoluteFile().getParentFile();
        if (dbDir == null) {
            logger.debug("unable to obtain parent directory");
            logger.error("problem reading coverage db '" + dbPath + "'.");
            logger.error("please check that the coverage db is specified correctly");
            throw new IOException("problem reading coverage db '" + dbPath + "'.");
        }

        final String dbname = db.getName();

        String[] filenames = dbDir.list(new DataFileFilter(dbname, fromTime, toTime) {
            public void onDataFile(File dir, String name, long timestamp) {
                logger.debug("including db file: " + name + ", ts > " + fromTime);
                if (timestamp > latestTimestamp) {
                    latestTimestamp = timestamp;
                }
                dataFileTimes.put(name, new Long(new File(dir, name).lastModified()));
            }
        });

        // File.list returns null when the directory cannot be listed.
        if (filenames == null) {
            logger.error("unable to find recordings for coverage db '" + dbPath + "'.");
            logger.error("please check that the initstring is specified correctly");
            throw new IOException("Problem finding recordings for coverage db '" + dbPath + "'.");
        }

        int loadedFileCount = 0;
        // From the constructor's 0.2 this reaches 0.3, and the remaining 0.7 is split evenly; with
        // 7 recordings each adds 0.1.
        progress += 0.1f;
        float progressDelta = 1f - progress;
        // With no recordings the delta is not divided and the loop does not run.
        if (filenames.length > 0) {
            progressDelta /= filenames.length;
        }
        for (int i = 0; i < filenames.length; i++) {
            // The reported value is the progress before this file is counted.
            progressListener.reportProgress("loading coverage data (" + (i+1) + " of " + filenames.length + ")", progress);
            progress += progressDelta;
            if (loadRecordingFile(new File(dbDir, filenames[i]))) {
                loadedFileCount++;
            }
        }
        // No recording was accepted, so the registry's own version stands in as the latest time.
        if (latestTimestamp == 0) {
            latestTimestamp = baseVersion;
        }
        progress = 1f;
        progressListener.reportProgress("completed", progress);
        return loadedFileCount;
    }

    /**
     * Reads one recording: a long version, three int counts, then method, statement, true and
     * false arrays. Each registered file that knows that version has its block copied from the
     * recording's offsets to its current start; e.g. methodStart 10, methodCount 3 and a version
     * methodOffset 4 add entries 4 to 6 into methodHits 10 to 12. It returns true if any file knew
     * the version. A truncated or short recording is logged as corrupt and yields false.
     */
    private boolean loadRecordingFile(File file) {
        try {
            boolean versionsLoaded = false;
            DataInputStream in = new DataInputStream(openInflater(file));
            try {
            long version = in.readLong();
            logger.debug("loading data for db version = " + version + " file = " + file.getName());
            int mc = in.readInt();
            int sc = in.readInt();
            int cc = in.readInt();

            int[] methods = new int[mc];
            int[] statements = new int[sc];
            int[] tConditions = new int[cc];
            int[] fConditions = new int[cc];

            // The arrays are fresh, so adding here is the same as assigning.
            for (int i = 0; i < mc; i++) methods[i] += in.readInt();
            for (int i = 0; i < sc; i++) statements[i] += in.readInt();
            for (int i = 0; i < cc; i++) tConditions[i] += in.readInt();
            for (int i = 0; i < cc; i++) fConditions[i] += in.readInt();

            for (Iterator it = fileInfos.values().iterator(); it.hasNext();) {
                InMemoryFileInfo info = (InMemoryFileInfo) it.next();
                // null means the file has no offsets for this recording's version, and that file
                // is skipped.
                FileVersionInfo fvi = info.getVersion(version);

                if (fvi != null) {
                    versionsLoaded = true;
                    for (int i = 0; i < info.methodCount; i++) {
                        methodHits[i + info.methodStart] += methods[i + fvi.methodOffset];
                    }
                    for (int i = 0; i < info.statementCount; i++) {
                        statementHits[i + info.statementStart] += statements[i
                            + fvi.statementOffset];
                    }
                    for (int i = 0; i < info.conditionalCount; i++) {
                        conditionTrueHits[i + info.conditionalStart] += tConditions[i
                            + fvi.conditionalOffset];
                        conditionFalseHits[i + info.conditionalStart] += fConditions[i
                            + fvi.conditionalOffset];
                    }
                }
            }
            return versionsLoaded;
            }
            finally {
                in.close();
            }
        }
        catch (ArrayIndexOutOfBoundsException eo) {
            logger.debug("ArrayIndexOutOfBoundsException reading " + file);
            logger.debug(eo.getMessage());
            logger.error("Coverage recording file '" + file + "' corrupt. skipped");
        }
        catch (IOException io) {
            logger.debug("IOException reading " + file);
            logger.debug(io.getMessage());
            logger.error("Coverage recording file '" + file + "' corrupt. skipped");
        }
        return false;
    }

    /**
     * Reads file records until end of input, keying each by path and by its stored id. Every
     * record gets baseVersion as its current version, so recordings of that version map straight
     * onto the live offsets. nextFileId becomes the highest id plus one, starting from -1 so an
     * empty registry gives 0.
     */
    private void readFiles(BufferedReader reader)
        throws IOException {
        InMemoryFileInfo fi = null;

        nextFileId = -1;

        while ( (fi = readFileInfo(reader)) != null) {
            fi.setVersion(baseVersion);
            Integer fid = new Integer(fi.getIndex());
            fileIdsByPath.put(fi.getSourcePath(), fid);
            fileInfos.put(fid, fi);
            if (fid.intValue() > nextFileId) {
                nextFileId = fid.intValue();
            }
        }
        nextFileId++;
    }

    /**
     * Records go out in HashMap order, which is fine because each carries its own id.
     */
    private void writeFiles(PrintWriter writer) throws IOException {
        for (Iterator it = fileInfos.values().iterator(); it.hasNext();) {
            InMemoryFileInfo fi = (InMemoryFileInfo) it.next();
            fi.writeTo(writer);
        }
    }

    /**
     * Stores each file's current starts under its current version, which readFiles set to
     * baseVersion. After the next flush and reload the new version maps to the new offsets, and
     * this snapshot keeps older recordings mapped.
     */
    private void snapshotVersions() {
        for (Iterator it = fileInfos.values().iterator(); it.hasNext();) {
            InMemoryFileInfo fi = (InMemoryFileInfo) it.next();
            fi.snapshotVersion();
        }
    }

    /**
     * The first line of a record is the source path; null at end of input ends readFiles' loop.
     */
    public InMemoryFileInfo readFileInfo(BufferedReader reader)
        throws IOException {
        InMemoryFileInfo fi = null;
        String line = reader.readLine();
        if (line == null) {
            return null;
        }
        fi = new InMemoryFileInfo(line);
        fi.readFrom(reader);

        return fi;

    }

    /**
     * Parses one class block written by InMemoryClassInfo.writeTo: name, source name,
     * "flags|interface", "context|bits", then one line each of method, statement and conditional
     * entries in bracketed colon-separated form. Tokenizing on "[]:" means the parsing relies on
     * encoded bit sets containing none of those characters. Missing tokens or bad numbers become
     * the corrupt-database IOException.
     */
    public InMemoryClassInfo readClassInfo(BufferedReader reader)
        throws IOException {
        String classname = null;
        String sourcename = null;
        try {
            classname = reader.readLine();
            sourcename = reader.readLine();

            String line = reader.readLine();
            StringTokenizer st = new StringTokenizer(line, "|");
            int flags = Integer.parseInt(st.nextToken());
            // The interface flag is optional; without a second token it is false.
            boolean interfaceFlag = st.hasMoreTokens() ? Boolean.valueOf(st.nextToken()).booleanValue() : false;

            InMemoryClassInfo ci =
                new InMemoryClassInfo(classname, sourcename, interfaceFlag, flags);

            StringTokenizer stringTokenizer =
                new StringTokenizer(reader.readLine(), "|");

            // These replace the defaults of context 0 and an empty BitSet set by the four-argument
            // constructor.
            ci.setContextId(Integer.parseInt(stringTokenizer.nextToken()));
            ci.setBits(BitSetCodec.decode(stringTokenizer.nextToken()));

            String elem = reader.readLine();

            // Brackets count as delimiters, so "][" between entries produces no token and each
            // entry yields exactly four tokens; an empty line adds no entries.
            StringTokenizer tokenizer = new StringTokenizer(elem, "[]:");
            while (tokenizer.hasMoreTokens()) {
                ci.addMethod(Integer.parseInt(tokenizer.nextToken()),
                    BitSetCodec.decode(tokenizer.nextToken()),
                    Integer.parseInt(tokenizer.nextToken()),
                    Integer.parseInt(tokenizer.nextToken()));
            }
            elem = reader.readLine();

            tokenizer = new StringTokenizer(elem, "[]:");
            while (tokenizer.hasMoreTokens()) {
                // Statement entries carry five fields: line, bits, column, end column and global
                // index.
                ci.addStatement(Integer.parseInt(tokenizer.nextToken()),
                    BitSetCodec.decode(tokenizer.nextToken()),
                    Integer.parseInt(tokenizer.nextToken()),
                    Integer.parseInt(tokenizer.nextToken()),
                    Integer.parseInt(tokenizer.nextToken()));
            }
            elem = reader.readLine();
            tokenizer = new StringTokenizer(elem, "[]:");
            while (tokenizer.hasMoreTokens()) {
                // Conditional entries carry six fields, the boolean fifth, in the order
                // Conditional.writeTo prints them.
                ci.addConditional(Integer.parseInt(tokenizer.nextToken()),
                    BitSetCodec.decode(tokenizer.nextToken()),
                    Integer.parseInt(tokenizer.nextToken()),
                    Integer.parseInt(tokenizer.nextToken()),
                    Boolean.valueOf(tokenizer.nextToken()).booleanValue(),
                    Integer.parseInt(tokenizer.nextToken()));
            }
            return ci;
        }
        catch (NoSuchElementException e) {
            logger.debug("Problem reading database. Attempting to read class info for '" + classname + sourcename + "' but got " + e.getClass().getName(), e);
            throw new IOException(CORRUPT_DB_MESSAGE);
        }
        catch (NumberFormatException e) {
            logger.debug("Problem reading database. Attempting to read class info for '" + classname + sourcename + "' but got " + e.getClass().getName(), e);
            throw new IOException(CORRUPT_DB_MESSAGE);
        }

    }

    /**
     * One condition entry whose true and false hits live in the enclosing database's condition
     * arrays at index; reading hits before loadRecordings has created those arrays throws
     * NullPointerException.
     */
    class Conditional {
        public int line;
        public BitSet bits;
        public int endLine;
        public int column;
        public boolean trueFlag;
        public int index;

        public Conditional(int line, BitSet bits, int endLine, int column,
            boolean trueFlag, int index) {
            this.line = line;
            this.bits = bits;
            this.endLine = endLine;
            this.column = column;
            this.trueFlag = trueFlag;
            this.index = index;
        }

        /**
         * Sum of the true and false counts at this entry's index.
         */
        public int getTotal() {
            return getTrueHits() + getFalseHits();
        }

        public int getTrueHits() {
            return conditionTrueHits[index];
        }

        public int getFalseHits() {
            return conditionFalseHits[index];
        }

        public void writeTo(PrintWriter writer)
            throws IOException {
            // The field order here must match the addConditional parsing in readClassInfo.
            writer.print("[" + line + ":" + BitSetCodec.encode(bits) + ":" + endLine + ":"
                + column + ":" + trueFlag + ":" + index + "]");
        }

        /**
         * Adds to the shared array in place; mergeFrom uses this to add another database's counts.
         */
        public void addTrueHits(int hits) {
            conditionTrueHits[index] += hits;
        }

        public void addFalseHits(int hits) {
            conditionFalseHits[index] += hits;
        }
    }

    /**
     * One statement entry whose hit count is statementHits at index, in the enclosing database.
     */
    class Statement {
        public int line;
        public BitSet bits;
        public int column;
        public int endColumn;
        public int index;

        public Statement(int line, BitSet bits, int column, int endColumn, int index) {
            this.line = line;
            this.bits = bits;
            this.column = column;
            this.endColumn = endColumn;
            this.index = index;
        }

        public int getHits() {
            return statementHits[index];
        }

        public void writeTo(PrintWriter writer)
            throws IOException {
            // Five fields in the order readClassInfo passes them to addStatement.
            writer.print("[" + line + ":" + BitSetCodec.encode(bits) + ":" + column + ":"
                + endColumn + ":" + index + "]");
        }

        public void addHits(int hits) {
            statementHits[index] += hits;
        }
    }

    /**
     * One method entry whose hit count is methodHits at hitIndex; rebase shifts that index when
     * the file's block moves.
     */
    class MethodEntry {

        public int line;
        public BitSet bits;
        public int endLine;
        public int hitIndex;

        public MethodEntry(int line, BitSet bits, int endLine, int hitIndex) {
            this.line = line;
            this.bits = bits;
            this.endLine = endLine;
            this.hitIndex = hitIndex;
        }

        public void writeTo(PrintWriter writer)
            throws IOException {
            // Four fields in the order readClassInfo passes them to addMethod.
            writer.print("[" + line + ":" + BitSetCodec.encode(bits) + ":" + endLine + ":" + hitIndex + "]");
        }

        public int getHits() {
            return methodHits[hitIndex];
        }

        public void addHits(int hits) {
            methodHits[hitIndex] += hits;
        }
    }

    /**
     * One class of a source file, holding its method, statement and conditional entries in lists
     * whose positions line up with the positions mergeFrom and saveNormalized pair up. The
     * accessors return entry fields by position; which field each returns is shown in its body and
     * does not always follow its name.
     */
    class InMemoryClassInfo implements ClassInfo {
        private final List statements;
        private final List methods;
        private final List conditionals;
        private final String name;
        private final String sourceName;
        private final int start;
        private int index;
        private int context;
        private BitSet bits;
        private boolean interfaceFlag;

        /**
         * The value passed as start is what getFlags returns.
         */
        InMemoryClassInfo(int context, BitSet bits, int index, String name, String sourceName, boolean isInterface, int start) {
            statements = new ArrayList();
            methods = new ArrayList();
            conditionals = new ArrayList();
            this.name = name;
            this.sourceName = sourceName;
            this.start = start;
            this.context = context;
            this.bits = bits;
            this.index = index;
            this.interfaceFlag = isInterface;
        }

        /**
         * Used when reading the registry; context and bits are set afterwards by readClassInfo.
         */
        InMemoryClassInfo(String name, String sourceName, boolean isInterface, int start) {
            this(0, new BitSet(), 0, name, sourceName, isInterface, start);
        }

        public String getName2() {
            return name;
        }

        public String getSourceName() {
            return sourceName;
        }

        public boolean isInterface() {
            return interfaceFlag;
        }

        public int getFlags() {
            return start;
        }

        public int getIndex() {
            return index;
        }

        public void setIndex(int index) {
            this.index = index;
        }

        public void setContextId(int id) {
            context = id;
        }

        public void setBits(BitSet bits) {
            this.bits = bits;
        }

        public int getBranchCount() {
            return statements.size();
        }

        public int getMethodCount() {
            return methods.size();
        }

        public int getMethodId(int i) {
            return ( (MethodEntry) methods.get(i)).line;
        }

        public BitSet getMethodBits(int index) {
            return ( (MethodEntry) methods.get(index)).bits;
        }

        /**
         * Returns the entry's endLine field.
         */
        public int getMethodLine(int i) {
            return ( (MethodEntry) methods.get(i)).endLine;
        }

        /**
         * Returns the method's hit count, not a line number; saveNormalized copies hits through
         * it.
         */
        public int getMethodEndLine(int i) {
            return ( (MethodEntry) methods.get(i)).getHits();
        }

        public int getBranchId(int i) {
            return ( (Statement) statements.get(i)).line;
        }

        public BitSet getBranchBits(int i) {
            return ( (Statement) statements.get(i)).bits;
        }

        /**
         * Returns the statement's column field; getBranchEnd returns its endColumn.
         */
        public int getBranchStart(int i) {
            return ( (Statement) statements.get(i)).column;
        }

        public int getBranchEnd(int i) {
            return ( (Statement) statements.get(i)).endColumn;
        }

        public int getBranchHits(int i) {
            return ( (Statement) statements.get(i)).getHits();
        }

        public int getPointCount() {
            return conditionals.size();
        }

        public int getPointId(int i) {
            return ( (Conditional) conditionals.get(i)).line;
        }

        public BitSet getPointBits(int i) {
            return ( (Conditional) conditionals.get(i)).bits;
        }

        /**
         * Returns the condition's endLine field, while getPointEnd returns its column.
         */
        public int getPointStart(int i) {
            return ( (Conditional) conditionals.get(i)).endLine;
        }

        public int getPointEnd(int i) {
            return ( (Conditional) conditionals.get(i)).column;
        }

        public int getPointHits(int i) {
            return ( (Conditional) conditionals.get(i)).getTotal();
        }

        /**
         * Returns the true hit count; getPointCounts returns the false hit count.
         */
        public int getPointFlags(int i) {
            return ( (Conditional) conditionals.get(i)).getTrueHits();
        }

        public int getPointCounts(int i) {
            return ( (Conditional) conditionals.get(i)).getFalseHits();
        }

        /**
         * Returns the stored trueFlag boolean of the entry.
         */
        public boolean isPointSkipped(int i) {
            return ( (Conditional) conditionals.get(i)).trueFlag;
        }

        public Conditional getConditional(int i) {
            return (Conditional) conditionals.get(i);
        }

        public Statement getStatement(int i) {
            return (Statement) statements.get(i);
        }

        public MethodEntry getMethod(int i) {
            return (MethodEntry) methods.get(i);
        }

        public void addMethod(int id, BitSet bits, int lines, int index) {
            MethodEntry entry = new MethodEntry(id, bits, lines, index);
            methods.add(entry);
        }

        public void addStatement(int id, BitSet bits, int flags, int type, int index) {
            Statement entry = new Statement(id, bits, flags, type, index);
            statements.add(entry);
        }

        public void addConditional(int id, BitSet bits, int flags, int type, boolean skipped, int index) {
            Conditional entry = new Conditional(id, bits, flags, type, skipped, index);
            conditionals.add(entry);
        }

        /**
         * Prints the source name, flags value and context, without the class name.
         */
        public String toString() {
            StringBuffer buf = new StringBuffer();
            buf.append("ClassInfo[name=");
            buf.append(sourceName + ";");
            buf.append("start=" + start + ";");
            buf.append("context=" + context + "");
            buf.append("]");
            return buf.toString();
        }

        /**
         * Writes four header lines and then three entry lines, ending each with println even when
         * empty, so readClassInfo always finds one line per entry list.
         */
        public void writeTo(PrintWriter writer)
            throws IOException {

            writer.println(name);
            writer.println(sourceName);
            writer.println("" + start + "|" + interfaceFlag);
            writer.println(context + "|" + BitSetCodec.encode(bits));

            Iterator iterator = methods.iterator();
            while (iterator.hasNext()) {
                MethodEntry entry = (MethodEntry) iterator.next();
                entry.writeTo(writer);
            }
            writer.println();

            iterator = statements.iterator();
            while (iterator.hasNext()) {
                Statement entry = (Statement) iterator.next();
                entry.writeTo(writer);
            }
            writer.println();

            iterator = conditionals.iterator();
            while (iterator.hasNext()) {
                Conditional entry = (Conditional) iterator.next();
                entry.writeTo(writer);
            }
            writer.println();
        }
    }

    /**
     * Start offsets of a file's block within recordings of one registry version; the constructor
     * leaves version at 0 and callers keep the version as the map key instead.
     */
    static class FileVersionInfo {
        public long version;
        public int methodOffset;
        public int statementOffset;
        public int conditionalOffset;

        public FileVersionInfo(int methods, int statements, int conditionals) {
            methodOffset = methods;
            statementOffset = statements;
            conditionalOffset = conditionals;
        }
    }

    /**
     * One registered source file: path, modification time and length, offsets of its block in the
     * global hit arrays, its classes, and a map from older versions to the offsets they used.
     * loadRecordingFile and rebase depend on start plus count describing this file's block, which
     * holds only while its elements got consecutive global indexes.
     */
    class InMemoryFileInfo implements FileInfo {
        private String sourcePath;
        private String relativePath;
        private long lastModified;
        private long length;
        private int index;
        private int classCount;
        private int loc;
        private int ncloc;

        private String contextName;

        // an index into the internal global arrays where this files
        // statements/methods/conditionals start.
        public int methodStart;
        public int statementStart;
        public int conditionalStart;

        /**
         * Per-file element totals that saveNormalized and loadRecordingFile use as block lengths.
         */
        public int methodCount;
        public int statementCount;
        public int conditionalCount;


        private List classes;
        /**
         * The version whose offsets are the live starts; getVersion answers it without the map.
         */
        private long version;

        /**
         * Older versions mapped to their offsets; written to and read from the registry, and left
         * intact by resetFileInfo.
         */
        private final Map versions = new HashMap();

        /**
         * Used when reading; modification time, length and the rest come from readFrom.
         */
        InMemoryFileInfo(String sourcePath) {
            this.sourcePath = sourcePath;
            resetFileInfo();
        }

        InMemoryFileInfo(String sourcePath, long lastModified, long length) {
            this.sourcePath = sourcePath;
            this.lastModified = lastModified;
            this.length = length;
            resetFileInfo();
        }


        /**
         * Reads the lines written by writeTo: "mtime|context" with the context optional, length,
         * the version list, index, loc, ncloc, the "C=..." summary line, then that many class
         * blocks. The version line "1000:0:0:0|2000:5:9:3|" yields two versions, and an empty one
         * yields none. Bad or missing fields become the corrupt-database IOException.
         */
        public void readFrom(BufferedReader reader)
            throws IOException {
            try {
                String line = reader.readLine();
                StringTokenizer st = new StringTokenizer(line, "|");
                lastModified = Long.parseLong(st.nextToken());
                contextName = st.hasMoreTokens() ? st.nextToken() : null;

                length = Long.parseLong(reader.readLine());

                String verString = reader.readLine();
                StringTokenizer tokenizer = new StringTokenizer(verString, ":|");
                while (tokenizer.hasMoreElements()) {
                    long vers = Long.parseLong(tokenizer.nextToken());
                    FileVersionInfo info = new FileVersionInfo(
                        Integer.parseInt(tokenizer.nextToken()),
                        Integer.parseInt(tokenizer.nextToken()),
                        Integer.parseInt(tokenizer.nextToken()));
                    putVersion(vers, info);
                }

                index = Integer.parseInt(reader.readLine());
                loc = Integer.parseInt(reader.readLine());
                ncloc = Integer.parseInt(reader.readLine());
                String str = reader.readLine();
                // Letters, '=', ':' and '|' are all delimiters, so "C=2:M=0|5:S=0|9:B=-1|0" yields
                // 2, 0, 5, 0, 9, -1, 0; a minus sign survives because it is not a delimiter.
                tokenizer = new StringTokenizer(str, "CMBS=:|");
                // This local shadows the field; addClassInfo increments the field once per class
                // read, so both end equal.
                int classCount = Integer.parseInt(tokenizer.nextToken());
                methodStart = Integer.parseInt(tokenizer.nextToken());
                methodCount = Integer.parseInt(tokenizer.nextToken());
                statementStart = Integer.parseInt(tokenizer.nextToken());
                statementCount = Integer.parseInt(tokenizer.nextToken());
                conditionalStart = Integer.parseInt(tokenizer.nextToken());
                conditionalCount = Integer.parseInt(tokenizer.nextToken());

                for (int i = 0; i < classCount; i++) {
                    InMemoryClassInfo ci = readClassInfo(reader);
                    // The class's index is its position in this file's list.
                    ci.setIndex(addClassInfo(ci));
                }
            }
            catch (NoSuchElementException e) {
                logger.debug("Problem reading database. Attempting to read file  info for '" + sourcePath + "' but got ", e);
                throw new IOException(CORRUPT_DB_MESSAGE);
            }
            catch (NumberFormatException e) {
                logger.debug("Problem reading database. Attempting to read file info for '" + sourcePath + "' but got ", e);
                throw new IOException(CORRUPT_DB_MESSAGE);
            }
        }

        /**
         * Moves this file's block to new starts by shifting every entry index by the distance
         * moved; e.g. old methodStart 10, new 4, entry 12 becomes 6. It then drops all stored
         * versions and makes the given version current, so only the new layout is known.
         */
        public void rebase(int methodsStart, int statementsStart, int conditionalsStart, long version) {
            // getMethodCount here is the class count, so each class is visited once.
            for (int j = 0; j < this.getMethodCount(); j++) {
                InMemoryClassInfo ci = (InMemoryClassInfo) this.getClassInfo(j);
                for (int k = 0; k < ci.getMethodCount(); k++) {
                    MethodEntry me = ci.getMethod(k);
                    me.hitIndex = me.hitIndex - this.methodStart + methodsStart;
                }
                for (int k = 0; k < ci.getBranchCount(); k++) {
                    Statement s = ci.getStatement(k);
                    s.index = s.index - statementStart + statementsStart;
                }
                for (int k = 0; k < ci.getPointCount(); k++) {
                    Conditional c = ci.getConditional(k);
                    c.index = c.index - conditionalStart + conditionalsStart;
                }
            }
            methodStart = methodsStart;
            statementStart = statementsStart;
            conditionalStart = conditionalsStart;

            clearVersions();
            setVersion(version);
        }

        /**
         * Adds the other record's hits into ours entry by entry, by position. It requires equal
         * class counts and, per class, equal method, statement and condition counts, returning
         * false at the first mismatch after earlier classes were already merged.
         */
        public boolean mergeFrom(InMemoryFileInfo other) {
            if (this.getMethodCount() != other.getMethodCount()) return false;
            for (int j = 0; j < this.getMethodCount(); j++) {
                InMemoryClassInfo ci = (InMemoryClassInfo) this.getClassInfo(j);
                InMemoryClassInfo cj = (InMemoryClassInfo) other.getClassInfo(j);
                int mc = ci.getMethodCount();
                int sc = ci.getBranchCount();
                int cc = ci.getPointCount();
                if (mc != cj.getMethodCount()) return false;
                if (sc != cj.getBranchCount()) return false;
                if (cc != cj.getPointCount()) return false;
                for (int k = 0; k < mc; k++) {
                    ci.getMethod(k).addHits(cj.getMethod(k).getHits());
                }
                for (int k = 0; k < sc; k++) {
                    ci.getStatement(k).addHits(cj.getStatement(k).getHits());
                }
                for (int k = 0; k < cc; k++) {
                    Conditional ai = ci.getConditional(k);
                    ai.addTrueHits(cj.getConditional(k).getTrueHits());
                    ai.addFalseHits(cj.getConditional(k).getFalseHits());
                }
            }
            return true;
        }

        public void setContextName(String name) {
            this.contextName = name;
        }

        /**
         * Returns the context name, not a computed checksum.
         */
        public String getChecksum() {
            return contextName;
        }

        public String getSourcePath() {
            return sourcePath;
        }

        /**
         * Returns the path derived from the first class name, e.g. "a.b.C" becomes "a/b/C" with a
         * '/' separator.
         */
        public String getPackageName() {
            return relativePath;
        }

        public long getLastModified() {
            return lastModified;
        }

        public long getLength() {
            return length;
        }

        public void setVersion(long version) {
            this.version = version;
        }

        public void setLoc(int loc) {
            this.loc = loc;
        }

        /**
         * Returns loc as set by beginRange or read from the registry.
         */
        public int getClassCount() {
            return loc;
        }

        public void setNcloc(int ncloc) {
            this.ncloc = ncloc;
        }

        /**
         * Returns ncloc as set by endRange or read from the registry.
         */
        public int getLineCount() {
            return ncloc;
        }

        public int getIndex() {
            return index;
        }

        public void setIndex(int index) {
            this.index = index;
        }

        /**
         * The class's initial index is the current class count, the same position addClassInfo
         * returns, and the flags argument is what the class stores as start.
         */
        public int addClass(int context,
            BitSet bits,
            String classname,
            String sourcename,
            boolean interfaceFlag,
            int flags) {
            return addClassInfo(
                new InMemoryClassInfo(context,
                    bits,
                    classCount,
                    classname,
                    sourcename,
                    interfaceFlag,
                    flags));
        }

        /**
         * The first index added sets methodStart; later ones only raise the count, trusting the
         * indexes to follow on.
         */
        public void addMethod(int classIndex, int id, BitSet bits, int flags, int index) {
            InMemoryClassInfo ci = (InMemoryClassInfo) getClassInfo(classIndex);
            ci.addMethod(id, bits, flags, index);
            methodCount++;
            if (methodStart < 0) {
                this.methodStart = index;
            }
        }

        /**
         * Same rule as addMethod: the first conditional index added becomes conditionalStart.
         */
        public void addConditional(int classIndex, int id, BitSet bits, int flags, int type, boolean skipped, int index) {
            InMemoryClassInfo ci = (InMemoryClassInfo) getClassInfo(classIndex);
            ci.addConditional(id, bits, flags, type, skipped, index);
            conditionalCount++;
            if (conditionalStart < 0) {
                this.conditionalStart = index;
            }
        }


        /**
         * Same rule: the first statement index added becomes statementStart.
         */
        public void addStatement(int classIndex, int id, BitSet bits, int flags, int type, int index) {
            InMemoryClassInfo ci = (InMemoryClassInfo) getClassInfo(classIndex);
            ci.addStatement(id, bits, flags, type, index);
            statementCount++;
            if (statementStart < 0) {
                this.statementStart = index;
            }
        }

        /**
         * relativePath comes from the first class added only; later classes do not change it.
         */
        public int addClassInfo(InMemoryClassInfo ci) {
            classCount++;
            if (relativePath == null) {
                relativePath = ci.getName2().replace('.', File.separatorChar);
            }
            classes.add(ci);

            return classCount - 1;
        }

        /**
         * Returns the class count, which the loops in rebase, mergeFrom and saveNormalized use to
         * walk classes.
         */
        public int getMethodCount() {
            return classCount;
        }

        public ClassInfo getClassInfo(int i) {
            return (ClassInfo) classes.get(i);
        }


        /**
         * A later snapshot for the same version replaces the earlier one.
         */
        public void putVersion(long version, FileVersionInfo info) {
            versions.put(new Long(version), info);
        }

        /**
         * Records the live starts under the current version before they change.
         */
        public void snapshotVersion() {
            FileVersionInfo info = new FileVersionInfo(methodStart, statementStart, conditionalStart);
            putVersion(version, info);
        }

        /**
         * Clears classes, counts, starts, index and line counts, but keeps path, modification
         * time, length, context name, version and the versions map.
         */
        private void resetFileInfo() {
            methodStart = -1;
            statementStart = -1;
            conditionalStart = -1;

            methodCount = 0;
            statementCount = 0;
            conditionalCount = 0;

            classCount = 0;
            index = 0;
            loc = 0;
            ncloc = 0;
            classes = new ArrayList();
        }

        public void clearVersions() {
            versions.clear();
        }

        /**
         * The current version comes from the live starts; any other version comes from the map, or
         * null if never recorded.
         */
        public FileVersionInfo getVersion(long version) {
            if (version == this.version) {
                return new FileVersionInfo(methodStart, statementStart, conditionalStart);
            }
            return (FileVersionInfo) versions.get(new Long(version));
        }

        public String toString() {
            StringBuffer buffer = new StringBuffer();
            buffer.append("FileInfo[name=");

            buffer.append(sourcePath + ";");
            buffer.append("loc=" + loc + ";");
            buffer.append("ncloc=" + ncloc + ";");
            buffer.append("classes=" + classCount + "]");
            return buffer.toString();
        }

        /**
         * Writes the lines readFrom expects, in the same order. Each version entry ends with '|',
         * and the current version appears only if it was snapshotted into the map.
         */
        public void writeTo(PrintWriter writer)
            throws IOException {

            writer.println(sourcePath);
            if (contextName == null) {
                writer.println("" + lastModified);
            }
            else {
                writer.println(lastModified + "|" + contextName);
            }
            writer.println("" + length);

            Set keys = versions.keySet();

            Iterator iterator = keys.iterator();
            while (iterator.hasNext()) {
                Long version = (Long) iterator.next();
                FileVersionInfo info = (FileVersionInfo) versions.get(version);
                writer.print(version.longValue() + ":");
                writer.print(info.methodOffset + ":");
                writer.print(info.statementOffset + ":");
                writer.print(info.conditionalOffset + "|");
            }

            writer.println();
            writer.println(index);
            writer.println(loc);
            writer.println(ncloc);

            writer.print("C=" + classCount);
            writer.print(":M=" + methodStart + "|" + methodCount);
            writer.print(":S=" + statementStart + "|" + statementCount);
            writer.println(":B=" + conditionalStart + "|" + conditionalCount);

            iterator = classes.iterator();
            while (iterator.hasNext()) {
                InMemoryClassInfo ci = (InMemoryClassInfo) iterator.next();
                ci.writeTo(writer);
            }
        }

        /**
         * True only if the source still exists with the recorded modification time and length.
         */
        public boolean isInstrumented() {
            File file = new File(sourcePath);

            if (!file.exists()) {
                return false;
            }
            return (file.lastModified() == lastModified && file.length() == length);
        }
    }

    /**
     * Accepts directory entries that extend the database file name and end in "_" plus a hex
     * timestamp within the range, calling onDataFile for each one accepted. For prefix "cov.db",
     * "cov.db_1f4" gives timestamp 500. "cov.db" itself, "cov.db.tmp" with no '_' past the prefix,
     * and names ending in '_' are rejected, as are suffixes that are not hex.
     */
    abstract class DataFileFilter implements FilenameFilter {
        private String prefix;
        private long fromTimestamp;
        private long toTimestamp;

        public DataFileFilter(String prefix, long fromTimestamp, long toTimestamp) {
            this.prefix = prefix;
            this.fromTimestamp = fromTimestamp;
            this.toTimestamp = toTimestamp;
        }

        /**
         * Called from inside accept, so it runs while File.list is still scanning the directory.
         */
        public abstract void onDataFile(File dir, String fileName, long timestamp);

        public boolean accept(File dir, String name) {

            boolean ok = name.startsWith(prefix) && !name.equals(prefix);

            if (ok) {
                try {
                    int p = name.lastIndexOf("_");
                    // An underscore only inside the prefix, or none at all, gives p below the
                    // prefix length; a trailing underscore leaves no digits.
                    if (p < prefix.length() || p == name.length() - 1) {
                        return false;
                    }
                    long ts = Long.parseLong(name.substring(p + 1), 16);
                    ok = ts >= fromTimestamp && ts <= toTimestamp;

                    if (ok) {
                        onDataFile(dir, name, ts);
                    }
                    else {
                        logger.debug("ignoring out of date db file: " + name + ", ts not in range " + fromTimestamp + "-" + toTimestamp);
                    }
                }
                catch (NumberFormatException e) {
                    ok = false;
                }
            }

            return ok;
        }
    }
}
