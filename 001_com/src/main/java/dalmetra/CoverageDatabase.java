/*
 * Keeps a coverage database in memory: per-file records of classes, methods, statements and
 * conditionals, each pointing by slot into hit-count arrays shared across the database.
 * loadDatabase reads the registry from a gzipped, line-based file. mergeRecordings then adds hit
 * counts from recording files that sit beside it, and each recording's version picks which slot
 * layout of every file applies. The instrumenter registers files and then their elements, which
 * take consecutive global slots, and save writes the registry through a temporary file.
 * mergeDatabases folds several databases into the first, renumbers everything into fresh arrays
 * and saves the result.
 */
package dalmetra;

import com.evbevex.clover.CoverageDataWriter;
import com.evbevex.clover.CoverageData;
import com.evbevex.clover.Logger;
import com.evbevex.clover.Assert;
import com.evbevex.clover.ProgressListener;
import com.evbevex.clover.FilteredRunInfo;
import com.evbevex.clover.context.ContextFilter;
import com.evbevex.clover.util.BitSetCodec;
import com.evbevex.clover.util.PathList;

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
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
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
 * One instance serves as writer for registration, as reader of file records and as run info;
 * getRunInfo hands back the instance itself unless a filter applies.
 */
public class CoverageDatabase implements CoverageDataWriter, CoverageData, CoverageData.RunInfo {
    /**
     * Set in update mode and by writeNormalized. save writes it in the version position, so it
     * becomes dbVersion on the next load.
     */
    private long startTime;
    /**
     * Hit counts indexed by global slot. loadDatabase sizes them from the header counts, and every
     * entry created while an array is current keeps a direct reference to it.
     */
    private int[] methodHits;
    private int[] statementHits;
    /**
     * Element totals. They are read from the header, then raised by one for each registered
     * element, so a new element's slot is the total before it was added.
     */
    private int statementCount = 0;
    private int methodCount = 0;
    private int conditionalCount = 0;
    private String path;
    /**
     * Records keyed by Integer file id. fileIdsByPath maps each record's package-relative name to
     * the same id, and the two maps must agree.
     */
    private Map fileInfos = new HashMap();
    private Map fileIdsByPath = new HashMap();
    /**
     * Next id for a new file. readFileInfos sets it one past the highest id read, or 0 when the
     * file holds no records.
     */
    private int nextFileId = 0;
    /**
     * Version line of the loaded file. The recording window starts span before it.
     */
    private long dbVersion = 0L;
    private long span = 0L;
    /**
     * Taken when the file is loaded; isStale compares the file's current modification time against
     * it.
     */
    private long fileLastModified = 0L;

    private static Logger logger = Logger.getInstance();

    private String encoding;
    /**
     * The first two lines of the registry must equal these, as verifyHeader checks.
     */
    public static final long DB_FORMAT_ID = 195939070L;
    public static final String DB_FORMAT_VERSION = "1.3.3";
    private static final String CORRUPT_DB_MESSAGE = "The Clover database is corrupt. Try deleting it to force Clover to rebuild it.";
    private static final String UTF8_ENCODING = "UTF8";
    /**
     * Highest hex timestamp among the recordings accepted by the last mergeRecordings, or
     * dbVersion when none were accepted.
     */
    private long latestTimestamp;
    /**
     * Maps each accepted recording's name to its file's lastModified at the last merge;
     * recordingsChanged compares the folder against this map.
     */
    private Map recordingTimestamps = new HashMap();
    private ProgressListener progressListener;
    /**
     * Fraction reported to progressListener, from 0 to 1.
     */
    private float progress = 0.0f;
    /**
     * Recordings that matched at least one file during construction; flush does not change it.
     */
    private int loadedRecordingCount = 0;
    /**
     * True and false counts of conditionals, two parallel arrays sharing each slot.
     */
    private int[] conditionTrueHits;
    private int[] conditionFalseHits;
    /**
     * Recorder cache keyed by init string and options. It is created on first use under the class
     * lock.
     */
    private static HashMap recorders;
    private boolean updateMode;
    /**
     * Set by loadDatabase's result; mergeRecordings refuses to run while it is false.
     */
    private boolean baseLoaded = false;

    /**
     * The three totals that follow the format id and version lines, in method, statement,
     * conditional order.
     */
    static class ElementCounts {
        public int methodCount = 0;
        public int statementCount = 0;
        public int conditionalCount = 0;
    }

    /**
     * Read-only constructor: the database must exist, and recordings are summed straight away.
     */
    public CoverageDatabase(String path, long span) throws IOException {
        this(path, false, span);
    }

    public CoverageDatabase(String path, long span, ProgressListener progressListener) throws IOException {
        this(path, false, span, progressListener);
    }

    /**
     * With updateMode true the database is opened for registration, and no recordings are read.
     */
    public CoverageDatabase(String path, boolean updateMode, long span) throws IOException {
        this(path, updateMode, span, null);
    }

    public CoverageDatabase(String path, boolean updateMode, long span, ProgressListener progressListener) throws IOException {
        // A null listener becomes ProgressListener.NONE, so later progress calls need no null
        // check.
        if (progressListener == null) {
            progressListener = ProgressListener.NONE;
        }
        this.span = span;
        this.progressListener = progressListener;
        this.path = path;
        this.updateMode = updateMode;
        logger = Logger.getInstance();
        // The registry is loaded in both modes; a missing file returns false here rather than
        // throwing.
        this.baseLoaded = loadDatabase();
        if (this.updateMode) {
            this.startTime = System.currentTimeMillis();
            // Each existing record stores its current slot bases under the loaded version.
            // Recordings made against this layout can still be mapped after the files are
            // registered again and saved under a new version.
            if (this.baseLoaded) {
                logger.info("Updating database at '" + this.path + "'");
                snapshotVersions();
                return;
            }
            logger.info("No coverage database '" + this.path + "' found. Creating a fresh one.");
            return;
        }
        // Outside update mode a missing database is an error.
        if (!this.baseLoaded) {
            throw new FileNotFoundException("Unable to load database at '" + this.path + "'");
        }
        // Loading the registry counts as the first fifth of progress; mergeRecordings spreads out
        // the rest.
        this.progress = 0.2f;
        progressListener.onProgress("loaded registry", this.progress);
        logger.debug("loading recordings for span = " + span);
        // The window starts span before the database version and has no upper bound. For example,
        // dbVersion 5000 with span 1000 accepts recordings stamped 4000 or later, while span 0
        // accepts only those at 5000 or later.
        this.loadedRecordingCount = mergeRecordings(this.dbVersion - span, Long.MAX_VALUE);
        if (this.loadedRecordingCount > 0) {
            logger.info("Loaded results from " + this.loadedRecordingCount + " coverage recording" + (this.loadedRecordingCount != 1 ? "s" : "") + ".");
        } else {
            logger.warn("No coverage data found for '" + this.path + "'.");
        }
    }

    /**
     * The first database in the list is the master and is changed in place, so the list must hold
     * at least one CoverageDatabase. The others are only read, although their records may be
     * adopted. At the end the master's path becomes the given path.
     */
    public static void mergeDatabases(List dbs, String path) throws IOException {
        CoverageDatabase master = (CoverageDatabase) dbs.get(0);
        for (int i = 1; i < dbs.size(); i++) {
            CoverageDatabase other = (CoverageDatabase) dbs.get(i);
            // Inputs are merged in list order. Where two hold the same file with different
            // timestamps, the newer one wins whatever its position.
            master.mergeFrom(other);
        }
        master.writeNormalized(path);
    }

    private void mergeFrom(CoverageDatabase other) {
        logger.debug("Merging database '" + other.getPath() + "'");
        logger.debug(" " + other.fileIdsByPath.size() + " file records");
        // Files are matched by package-relative name, the key of fileIdsByPath, and not by id,
        // because ids in two databases are assigned independently.
        for (String filePath : (Set<String>) other.fileIdsByPath.keySet()) {
            logger.debug("Merging record for file '" + filePath + "'");
            Integer id = (Integer) this.fileIdsByPath.get(filePath);
            Integer otherId = (Integer) other.fileIdsByPath.get(filePath);
            if (id == null) {
                logger.debug("No record for file, creating new record");
                // The other database's record object is adopted as it is, so its entries still
                // point into the other database's hit arrays; writeNormalized copies their values
                // out through those references. The id is taken after incrementing nextFileId, so
                // ids may skip values until normalization renumbers them from 0.
                InMemoryFileInfo fi = (InMemoryFileInfo) other.fileInfos.get(otherId);
                this.nextFileId++;
                fi.setFileId(this.nextFileId);
                Integer newId = new Integer(this.nextFileId);
                this.fileIdsByPath.put(filePath, newId);
                this.fileInfos.put(newId, fi);
            } else {
                logger.debug("Have record for file, possible merge");
                InMemoryFileInfo myInfo = (InMemoryFileInfo) this.fileInfos.get(id);
                InMemoryFileInfo otherInfo = (InMemoryFileInfo) other.fileInfos.get(otherId);
                // Different source timestamps mean the counts belong to different element layouts
                // and cannot be added. A newer record replaces this one under the existing id, and
                // an older one is ignored.
                if (myInfo.fileTimestamp != otherInfo.fileTimestamp) {
                    if (myInfo.fileTimestamp < otherInfo.fileTimestamp) {
                        logger.debug("Timestamps are different, taking newer coverage data");
                        otherInfo.setFileId(id.intValue());
                        this.fileInfos.put(id, otherInfo);
                    } else {
                        continue;
                    }
                } else {
                    logger.debug("Timestamps are same, merging coverage data");
                    // Equal timestamps add the other record's counts into this database's arrays,
                    // slot by slot. On a shape mismatch the record is kept, but classes checked
                    // before the mismatch may already have had counts added.
                    if (!myInfo.mergeCoverage(otherInfo)) {
                        logger.debug("Merging data for '" + filePath + "' failed - irreconcilable differences.");
                    }
                }
            }
        }
        logger.info("Merged coverage database at " + other.getPath());
    }

    /**
     * Renumbers all files and element slots into fresh contiguous hit arrays, then saves the
     * database together with a recording holding the current hit counts.
     */
    private void writeNormalized(String newPath) throws IOException {
        logger.debug("Writing normalized database to " + newPath);
        // This fresh time becomes the version that save writes and, through assignHits, the
        // current version of every record.
        this.startTime = System.currentTimeMillis();
        this.path = newPath;
        Iterator ids = this.fileInfos.keySet().iterator();
        // Totals are recomputed from the records, because merged records may come from other
        // databases. These sums are the sizes the new arrays need.
        this.methodCount = 0;
        this.statementCount = 0;
        this.conditionalCount = 0;
        while (ids.hasNext()) {
            Integer id = (Integer) ids.next();
            InMemoryFileInfo fi = (InMemoryFileInfo) this.fileInfos.get(id);
            this.methodCount += fi.methodCount;
            this.statementCount += fi.statementCount;
            this.conditionalCount += fi.conditionalCount;
        }
        int[] methodHitsx = new int[this.methodCount];
        int[] statementHitsx = new int[this.statementCount];
        int[] falseHitsx = new int[this.conditionalCount];
        int[] trueHitsx = new int[this.conditionalCount];
        // Files get ids 0, 1, 2 and so on in map iteration order. Each file's elements fill one
        // contiguous block that starts at the running bases.
        int fileId = 0;
        int methodBase = 0;
        int statementBase = 0;
        int conditionalBase = 0;
        Iterator ids2 = this.fileInfos.keySet().iterator();
        // Cleared so that stale ids from all inputs are dropped; the loop below fills it again
        // with the renumbered ids.
        this.fileIdsByPath.clear();
        while (ids2.hasNext()) {
            Integer id2 = (Integer) ids2.next();
            InMemoryFileInfo fi2 = (InMemoryFileInfo) this.fileInfos.get(id2);
            logger.debug("Normalizing record for " + fi2.getFilePath());
            fi2.setFileId(fileId++);
            this.fileIdsByPath.put(fi2.getFileName(), new Integer(fi2.getFileId()));
            int methodPosition = methodBase;
            int statementPosition = statementBase;
            int condPosition = conditionalBase;
            for (int c = 0; c < fi2.getClassCount(); c++) {
                InMemoryClassInfo cli = (InMemoryClassInfo) fi2.getClassInfo(c);
                // These three calls return the method, statement and conditional list sizes, in
                // that order.
                int methods = cli.getEndLine();
                int stmts = cli.getMethodCount();
                int conds = cli.getStatementTotal();
                // Each entry's hit count is read through its own array and slot, which may belong
                // to another database, and copied to the next position. Example: a first file with
                // 3 methods fills positions 0 to 2, then a second with 2 methods fills 3 and 4.
                for (int m = 0; m < methods; m++) {
                    methodHitsx[methodPosition++] = cli.getMethod(m).getHits();
                }
                for (int s = 0; s < stmts; s++) {
                    statementHitsx[statementPosition++] = cli.getStatement(s).getHits();
                }
                for (int cnd = 0; cnd < conds; cnd++) {
                    trueHitsx[condPosition] = cli.getConditional(cnd).getTrueHits();
                    falseHitsx[condPosition++] = cli.getConditional(cnd).getFalseHits();
                }
            }
            // Entries are moved to the new arrays only after copying, with slots counted from the
            // same bases, so every entry keeps its value. This works only because the copy loops
            // and assignHits walk classes and entries in the same order. assignHits also drops
            // stored versions, so older recordings no longer map to these records.
            fi2.assignHits(methodHitsx, statementHitsx, trueHitsx, falseHitsx, methodBase, statementBase, conditionalBase, this.startTime);
            // Bases advance by the record's stored counts. These must equal the number of entries
            // walked above, or the next file's block would overlap or leave a gap.
            statementBase += fi2.statementCount;
            methodBase += fi2.methodCount;
            conditionalBase += fi2.conditionalCount;
        }
        this.methodHits = methodHitsx;
        this.statementHits = statementHitsx;
        this.conditionTrueHits = trueHitsx;
        this.conditionFalseHits = falseHitsx;
        // The registry is saved before the recording is written.
        save();
        // The merged totals go to Recorder.writeRecording together with startTime, the same value
        // save has just written as the database version. The object's hashCode and the current
        // time go into the recording's file name.
        Recorder.writeRecording(Recorder.recordingFileName(hashCode(), newPath, System.currentTimeMillis()), this.startTime,
                this.methodHits, this.statementHits, this.conditionTrueHits, this.conditionFalseHits);
        logger.info("Wrote normalized database at " + newPath);
    }

    /**
     * Gzip writer for the registry, buffered on both sides of the compressor.
     */
    static OutputStream openGzipWriter(String filename) throws IOException {
        return new BufferedOutputStream(new GZIPOutputStream(new BufferedOutputStream(new FileOutputStream(filename))));
    }

    /**
     * Recordings are read as a raw zlib stream, not gzip, unlike the registry.
     */
    static InputStream openInflaterReader(File file) throws FileNotFoundException {
        return new BufferedInputStream(new InflaterInputStream(new BufferedInputStream(new FileInputStream(file))));
    }

    /**
     * Registry reader matching openGzipWriter.
     */
    static InputStream openGzipReader(File file) throws IOException {
        return new BufferedInputStream(new GZIPInputStream(new BufferedInputStream(new FileInputStream(file))));
    }

    /**
     * Applied to each file registered after this call; records registered earlier keep their
     * encoding.
     */
    public void setEncoding(String s) {
        this.encoding = s;
    }

    public int getTotalCount() {
        // Set only by the constructor; flush reads recordings again but leaves this count as it
        // was.
        return this.loadedRecordingCount;
    }

    private boolean recordingsChanged(long timestampFrom, long timestampTo) {
        File file = new File(this.path);
        // The absolute path's folder, as mergeRecordings takes it: a bare name lies in the
        // working folder. Only a root has none, and then nothing is reported changed.
        File folder = file.getAbsoluteFile().getParentFile();
        if (folder == null) {
            return false;
        }
        // Here the filter is used only to list names; onMatch does nothing, so recordingTimestamps
        // stays as mergeRecordings built it.
        String[] names = folder.list(new DataFileFilter(file.getName(), timestampFrom, timestampTo) {
            @Override
            public void onMatch(File folder2, String name, long recordingTimestamp) {
            }
        });
        if (names != null && names.length > 0) {
            // A different count means recordings were added or removed since the last merge.
            if (names.length != this.recordingTimestamps.size()) {
                return true;
            }
            for (int i = 0; i < names.length; i++) {
                Long recTs = (Long) this.recordingTimestamps.get(names[i]);
                // A name the last merge did not see, or one modified after its recorded time,
                // counts as a change.
                if (recTs == null || recTs.longValue() < new File(folder, names[i]).lastModified()) {
                    return true;
                }
            }
            return false;
        } else if (this.recordingTimestamps.size() != 0) {
            return true;
        } else {
            return false;
        }
    }

    private int mergeRecordings(final long timestampFrom, long timestampTo) throws IOException {
        // Hits are added on top of the current arrays, so each call must follow a fresh
        // loadDatabase that zeroed them, as the constructor and flush ensure.
        if (!this.baseLoaded) {
            throw new IllegalStateException("Can't load coverage data because base data has not been sucessfully loaded.");
        }
        // Both are reset before listing, because onMatch fills them while dirFile.list runs,
        // before any recording is read.
        this.latestTimestamp = 0L;
        this.recordingTimestamps = new HashMap();
        File file = new File(this.path);
        File dirFile = file.getAbsoluteFile().getParentFile();
        // Unlike recordingsChanged, a missing parent folder is an error here.
        if (dirFile == null) {
            logger.debug("unable to obtain parent directory");
            logger.error("problem reading coverage db '" + this.path + "'.");
            logger.error("please check that the coverage db is specified correctly");
            throw new IOException("problem reading coverage db '" + this.path + "'.");
        }
        String[] names = dirFile.list(new DataFileFilter(file.getName(), timestampFrom, timestampTo) {
            @Override
            public void onMatch(File folder, String name, long recordingTimestamp) {
                logger.debug("including recording: " + name + ", ts > " + timestampFrom);
                if (recordingTimestamp > latestTimestamp) {
                    latestTimestamp = recordingTimestamp;
                }
                recordingTimestamps.put(name, new Long(new File(folder, name).lastModified()));
            }
        });
        // File.list returns null when dirFile is not a folder or cannot be read.
        if (names == null) {
            logger.error("unable to find recordings for coverage db '" + this.path + "'.");
            logger.error("please check that the initstring is specified correctly");
            throw new IOException("Problem finding recordings for coverage db '" + this.path + "'.");
        }
        int loadedRecordingCount2 = 0;
        // Starting from the constructor's 0.2, this becomes 0.3 and the remaining 0.7 is split
        // evenly; with 7 recordings each step adds 0.1. After flush it starts at 0.1 and the steps
        // share 0.9.
        this.progress += 0.1f;
        float progressIncr = 1.0f - this.progress;
        if (names.length > 0) {
            progressIncr /= (float) names.length;
        }
        for (int i = 0; i < names.length; i++) {
            ProgressListener progressListener2 = this.progressListener;
            progressListener2.onProgress("loading coverage data (" + (i + 1) + " of " + names.length + ")", this.progress);
            this.progress += progressIncr;
            // Only recordings whose version matched at least one file are counted.
            if (loadRecording(new File(dirFile, names[i]))) {
                loadedRecordingCount2++;
            }
        }
        // When nothing was accepted, getTimestamp falls back to the database version.
        if (this.latestTimestamp == 0) {
            this.latestTimestamp = this.dbVersion;
        }
        this.progress = 1.0f;
        this.progressListener.onProgress("completed", this.progress);
        return loadedRecordingCount2;
    }

    private boolean loadRecording(File recording) {
        DataInputStream din = null;
        try {
            // The recording holds a long version, three int counts, then method hits, statement
            // hits, true hits and false hits, all big-endian as DataInputStream reads them.
            din = new DataInputStream(openInflaterReader(recording));
            long version = din.readLong();
            logger.debug("loading data for db version = " + version + " file = " + recording.getName());
            int methodCount2 = din.readInt();
            int statementCount2 = din.readInt();
            int conditionalCount2 = din.readInt();
            // These arrays are sized from the recording's own counts, which may differ from the
            // database's.
            int[] recMethodHits = new int[methodCount2];
            int[] recStatementHits = new int[statementCount2];
            int[] recTrueHits = new int[conditionalCount2];
            int[] recFalseHits = new int[conditionalCount2];
            for (int i = 0; i < methodCount2; i++) {
                recMethodHits[i] = recMethodHits[i] + din.readInt();
            }
            for (int i2 = 0; i2 < statementCount2; i2++) {
                recStatementHits[i2] = recStatementHits[i2] + din.readInt();
            }
            for (int i3 = 0; i3 < conditionalCount2; i3++) {
                recTrueHits[i3] = recTrueHits[i3] + din.readInt();
            }
            for (int i4 = 0; i4 < conditionalCount2; i4++) {
                recFalseHits[i4] = recFalseHits[i4] + din.readInt();
            }
            boolean update = false;
            // For each record, versionFor turns the recording's version into the slot bases the
            // file had then. Those bases index the recording arrays, while the record's current
            // bases index the database arrays. Example: a file now at methodBase 10 that sat at 4
            // in that version adds recording slots 4 onward to methodHits slots 10 onward.
            for (InMemoryFileInfo fi : (Collection<InMemoryFileInfo>) this.fileInfos.values()) {
                FileVersionInfo fvi = fi.versionFor(version);
                // Records with no matching version are skipped; the recording counts as loaded if
                // any record matched.
                if (fvi != null) {
                    update = true;
                    for (int i5 = 0; i5 < fi.methodCount; i5++) {
                        this.methodHits[fi.methodBase + i5] = this.methodHits[fi.methodBase + i5] + recMethodHits[fvi.methodBase + i5];
                    }
                    for (int i6 = 0; i6 < fi.statementCount; i6++) {
                        this.statementHits[fi.statementBase + i6] = this.statementHits[fi.statementBase + i6] + recStatementHits[fvi.statementBase + i6];
                    }
                    for (int i7 = 0; i7 < fi.conditionalCount; i7++) {
                        int x = fi.conditionalBase + i7;
                        this.conditionTrueHits[x] = this.conditionTrueHits[x] + recTrueHits[fvi.conditionalBase + i7];
                        int x2 = fi.conditionalBase + i7;
                        this.conditionFalseHits[x2] = this.conditionFalseHits[x2] + recFalseHits[fvi.conditionalBase + i7];
                    }
                }
            }
            din.close();
            return update;
        } catch (ArrayIndexOutOfBoundsException aioobe) {
            logger.debug("ArrayIndexOutOfBoundsException reading " + recording);
            logger.debug(aioobe.getMessage());
            logger.error("Coverage recording file '" + recording + "' corrupt. skipped");
            return false;
        } catch (IOException ioe) {
            logger.debug("IOException reading " + recording);
            logger.debug(ioe.getMessage());
            logger.error("Coverage recording file '" + recording + "' corrupt. skipped");
            return false;
        } finally {
            if (din != null) {
                try {
                    din.close();
                } catch (IOException e) {
                }
            }
        }
    }

    private static File resolveDatabaseFile(String initString) {
        try {
            // The first property, when set and non-empty, replaces the whole path.
            String ovr = System.getProperty("clover.initstring");
            if (ovr != null && ovr.length() > 0) {
                logger.verbose("overriding initstring: " + ovr);
                return new File(ovr);
            }
            String basedir = System.getProperty("clover.initstring.basedir");
            // The second property replaces only the folder and keeps the file name. For example,
            // folder /tmp with init string a/b/cov.db gives /tmp/cov.db.
            if (basedir != null && basedir.length() > 0) {
                logger.verbose("overriding initstring basedir: " + basedir);
                File f = new File(initString);
                return new File(basedir, f.getName());
            }
        } catch (SecurityException e) {
        }
        return new File(initString);
    }

    private static void verifyHeader(LineNumberReader reader) throws IOException {
        long fileId = 0;
        String errorCode = null;
        String fileVersion = null;
        String extraMsg = "Consider deleting the database to force Clover to create a fresh database.";
        try {
            // At end of stream readLine returns null and parseLong throws NumberFormatException,
            // reported as E1102 like any unparsable id.
            fileId = Long.parseLong(reader.readLine());
            fileVersion = reader.readLine();
            // The id is checked first (E1100), then the version (E1101), whose message carries the
            // expected and found values; a null version line counts as a mismatch.
            if (fileId != DB_FORMAT_ID) {
                errorCode = "E1100";
            } else if (!DB_FORMAT_VERSION.equals(fileVersion)) {
                errorCode = "E1101";
                extraMsg = extraMsg + " Bad database format verison. Expecting '" + DB_FORMAT_VERSION + "' but got '" + fileVersion + "'.";
            }
        } catch (NumberFormatException e) {
            errorCode = "E1102";
        }
        if (errorCode != null) {
            throw new IOException("Error reading Clover database header [" + errorCode + "]. " + extraMsg);
        }
    }

    private static ElementCounts readElementCounts(LineNumberReader reader) throws IOException {
        ElementCounts result;
        try {
            result = new ElementCounts();
            // A missing or non-numeric line becomes the corrupt-database IOException, with the
            // cause logged only at debug level.
            result.methodCount = Integer.parseInt(reader.readLine());
            result.statementCount = Integer.parseInt(reader.readLine());
            result.conditionalCount = Integer.parseInt(reader.readLine());
        } catch (NumberFormatException e) {
            logger.debug("Problem reading database. Attempting to read element counts but got ", e);
            throw new IOException(CORRUPT_DB_MESSAGE);
        }
        return result;
    }

    public static synchronized Recorder getRecorder(char[] ch, long contextFlags) {
        // Defaults are threshold -1 and instr false, and both also form part of the cache key.
        return getRecorder(ch, contextFlags, -1, false);
    }

    public static synchronized Recorder getRecorder(char[] ch, long contextFlags, int contextThreshold) {
        return getRecorder(ch, contextFlags, contextThreshold, false);
    }

    public static synchronized Recorder getRecorder(char[] ch, long contextFlags, int contextThreshold, boolean instr) {
        String initString = new String(ch);
        // The key joins all four arguments; init string db with flags 0, threshold -1 and false
        // gives db_0_-1_false. Callers that differ in any argument get separate recorders.
        String rKey = initString + "_" + contextFlags + "_" + contextThreshold + "_" + instr;
        // All getRecorder overloads are static synchronized, so creating the map and looking up
        // keys both run under the class lock.
        if (recorders == null) {
            recorders = new HashMap();
        } else {
            Recorder existing = (Recorder) recorders.get(rKey);
            if (existing != null) {
                logger.debug("[found existing recorder for " + rKey + "]");
                return existing;
            }
        }
        logger.debug("[creating new recorder for " + rKey + "]");
        Recorder recorder = loadRecorder(initString, contextFlags, contextThreshold, instr);
        recorders.put(rKey, recorder);
        // startRun is called only on a newly created recorder, never on a cached one.
        recorder.startRun();
        logger.debug("[recorder started]");
        return recorder;
    }

    public static Recorder loadRecorder(String initString, long contextFlags, int contextThreshold, boolean instr) {
        LineNumberReader reader = null;
        try {
            File f = resolveDatabaseFile(initString);
            // Only the header and element counts are read, enough to size the recorder; file
            // records are not parsed.
            reader = new LineNumberReader(new InputStreamReader(openGzipReader(f), UTF8_ENCODING));
            verifyHeader(reader);
            ElementCounts ec = readElementCounts(reader);
            reader.close();
            return new Recorder(f.getAbsolutePath(), contextFlags, ec.methodCount, ec.statementCount, ec.conditionalCount, contextThreshold, instr);
        } catch (IOException e) {
            logger.error("CLOVER: Unable to load coverage database.");
            logger.error("CLOVER: No coverage data will be gathered.");
            logger.error("CLOVER: " + e.getClass().getName());
            logger.error("CLOVER: " + e.getMessage());
            // A load failure never propagates: a recorder with a null path and fixed counts is
            // returned instead.
            return new Recorder(null, 0L, 100000, 300000, 100000);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
        }
    }

    public boolean loadDatabase() throws IOException {
        LineNumberReader dbReader = null;
        try {
            // Earlier records are discarded before reading, so after a reload the maps hold only
            // what the file contains.
            this.fileInfos.clear();
            this.fileIdsByPath.clear();
            this.fileInfos = new HashMap();
            this.fileIdsByPath = new HashMap();
            File file = new File(this.path);
            // A missing file is not an error here. The constructor throws outside update mode, and
            // flush always throws.
            if (file.exists()) {
                logger.debug("Loading database at " + this.path);
                this.fileLastModified = file.lastModified();
                dbReader = new LineNumberReader(new InputStreamReader(openGzipReader(file), UTF8_ENCODING));
                verifyHeader(dbReader);
                ElementCounts ec = readElementCounts(dbReader);
                this.methodCount = ec.methodCount;
                this.statementCount = ec.statementCount;
                this.conditionalCount = ec.conditionalCount;
                // Hit arrays start at zero on every load; counts come only from recordings merged
                // afterwards.
                this.methodHits = new int[this.methodCount];
                this.statementHits = new int[this.statementCount];
                this.conditionTrueHits = new int[this.conditionalCount];
                this.conditionFalseHits = new int[this.conditionalCount];
                // This is the line save wrote from startTime.
                String dbVersionLine = dbReader.readLine();
                try {
                    this.dbVersion = Long.parseLong(dbVersionLine);
                    logger.debug("db version = " + this.dbVersion);
                } catch (NumberFormatException e) {
                    logger.debug("Expecting Database version, got '" + dbVersionLine + "'");
                    throw new IOException(CORRUPT_DB_MESSAGE);
                }
                // Must run after the arrays are allocated, because each entry created while
                // reading keeps the arrays that are current at that moment.
                readFileInfos(dbReader);
                logger.debug("Loaded " + this.fileInfos.size() + " file records");
                return true;
            } else {
                return false;
            }
        } catch (IOException e2) {
            StringBuilder append = new StringBuilder().append("Error occured at ").append(this.path).append(":");
            // The reader's line number is the count of lines read so far, which shows where
            // parsing stopped.
            append.append(dbReader == null ? "?" : "" + dbReader.getLineNumber());
            logger.debug(append.toString());
            logger.error("Error while loading coverage database: " + e2.getMessage());
            throw e2;
        } finally {
            if (dbReader != null) {
                dbReader.close();
            }
        }
    }

    public boolean isStale() {
        File file = new File(this.path);
        // The database is stale when its file was rewritten or the recordings in the same window
        // changed. A deleted database is reported as not stale.
        return file.exists() && (file.lastModified() != this.fileLastModified || recordingsChanged(this.dbVersion - this.span, Long.MAX_VALUE));
    }

    public void flush() throws IOException {
        this.progress = 0.0f;
        // The registry is reloaded and the recordings read from scratch, with progress restarting
        // at 0; getTotalCount keeps its old value.
        if (!loadDatabase()) {
            throw new IOException("Unable to load database at '" + this.path + "'");
        }
        logger.info("Reading data for database at '" + this.path + "'");
        mergeRecordings(this.dbVersion - this.span, Long.MAX_VALUE);
    }

    public long getStartTime() {
        return this.startTime;
    }

    public String getName() {
        return this.path;
    }

    public boolean hasChanges() {
        // Same test as isStale.
        return isStale();
    }

    // CoverageDataWriter: the 002 instrumenter's names for the registration calls below.

    public int countLines(File inputfile) {
        return registerFile(inputfile, null);
    }

    public int recordMethod(int fileId, int context, BitSet coveredSet, String pkgName, String className, boolean isInterface, int startLine) {
        // Returns the class's index within its file.
        return addClass(fileId, context, coveredSet, pkgName, className, isInterface, startLine);
    }

    public int recordStatement(int fileId, int classId, int flags, BitSet coveredSet, int startLine) {
        // Returns the global method slot; the parameter order differs from addMethod's.
        return addMethod(fileId, classId, startLine, coveredSet, flags);
    }

    public int recordCondition(int fileId, int classId, int flags, BitSet coveredSet, int lineNumber, int column) {
        // The column becomes the start column, and flags go into the field addStatement calls
        // endColumn; returns the global statement slot.
        return addStatement(fileId, classId, lineNumber, coveredSet, column, flags);
    }

    public int recordConditionWithFlag(int fileId, int classId, int flags, BitSet coveredSet, int lineNumber, int column, boolean evaluated) {
        // Returns the global conditional slot.
        return addConditional(fileId, classId, flags, coveredSet, lineNumber, column, evaluated);
    }

    public long getTimestamp2() {
        return getStartTime();
    }

    public String getDataPath() {
        return getPath();
    }

    public void beginRange(int fileId, int loc) {
        // Sets the file's LOC.
        setFileLoc(fileId, loc);
    }

    public void endRange(int fileId, int ncLoc) {
        // Sets the file's NCLOC.
        setFileNcLoc(fileId, ncLoc);
    }

    public void flush2() throws IOException {
        // Writes the registry through save.
        save();
    }

    public void setOutputFile(String encoding) {
        // The argument is stored as the encoding for later registrations.
        setEncoding(encoding);
    }

    public String getPath() {
        return this.path;
    }

    public CoverageData.RunInfo getRunInfo() {
        return this;
    }

    public CoverageData.RunInfo getRunInfo(ContextFilter filter) {
        // Only UNFILTERED returns this instance; any other filter wraps it, and a null filter
        // throws NullPointerException from equals.
        if (filter.equals(ContextFilter.UNFILTERED)) {
            return this;
        }
        return new FilteredRunInfo(this, filter);
    }

    public int getVersion() {
        // Number of file records, not dbVersion.
        return this.fileInfos.size();
    }

    public long getTimestamp() {
        // Set by mergeRecordings; it stays 0 until a merge has run.
        return this.latestTimestamp;
    }

    private static String resolveFilePath(String pkgName, File srcFile) throws IOException {
        // Without a package (CoverageDataWriter.countLines) the canonical path is the key; the
        // default package gives the bare file name.
        if (pkgName == null) {
            return srcFile.getCanonicalPath();
        }
        if (pkgName.length() == 0) {
            return srcFile.getName();
        }
        // For example, package com.acme with file Foo.java gives com/acme/Foo.java.
        return pkgName.replace('.', '/') + '/' + srcFile.getName();
    }

    /**
     * Registration as the instrumenter calls it. The checksum is not stored; the line count
     * becomes the file's LOC, and the token count is not kept.
     */
    public int registerFile(File srcFile, String pkgName, long checksum, int lineCount, int tokenCount) {
        // A failed registration returns -1 and sets no LOC.
        int fileId = registerFile(srcFile, pkgName);
        if (fileId >= 0) {
            setFileLoc(fileId, lineCount);
        }
        return fileId;
    }

    public int registerFile(File srcFile, String pkgName) {
        try {
            Assert.assertTrue(srcFile.exists() && srcFile.isFile(), "Registering " + srcFile + ": [exists=" + srcFile.exists() + " isFile=" + srcFile.isFile() + "]");
            // filePath is the canonical location on disk; fileName is the key used for lookup,
            // merging and relocation.
            String filePath = srcFile.getCanonicalPath();
            String fileName = resolveFilePath(pkgName, srcFile);
            long timestamp = srcFile.lastModified();
            long length = srcFile.length();
            // Lookup is by package-relative name, so the same file found in a different folder
            // keeps its id.
            Integer id = (Integer) this.fileIdsByPath.get(fileName);
            InMemoryFileInfo fi2 = null;
            if (id != null) {
                fi2 = (InMemoryFileInfo) this.fileInfos.get(id);
                if (fi2 != null) {
                    // An unchanged file keeps its record and version history but loses its classes
                    // and counts so they can be added again. A changed file gets a new record
                    // under the same id with no versions, so recordings of the earlier build no
                    // longer map to it.
                    if (timestamp == fi2.getFileTimestamp() && length == fi2.getFileLength()) {
                        fi2.resetCounts();
                    } else {
                        fi2 = null;
                    }
                }
            } else {
                id = new Integer(this.nextFileId);
                this.fileIdsByPath.put(fileName, id);
                this.nextFileId++;
            }
            if (fi2 == null) {
                fi2 = new InMemoryFileInfo(filePath, fileName, timestamp, length);
            }
            // Encoding and id are set on reused and new records alike; resetCounts had set the
            // reused record's id to 0.
            fi2.setEncoding(this.encoding);
            fi2.setFileId(id.intValue());
            this.fileInfos.put(id, fi2);
            return fi2.getFileId();
        } catch (IOException e) {
            logger.debug("IOException: ", e);
            logger.error("Unable to read file '" + srcFile + "'");
            return -1;
        }
    }

    public int addClass(int fileId, int context, BitSet coveredSet, String pkgName, String className, boolean isIncluded, int startLine) {
        // fileId must already be registered; an unknown id makes the map lookup return null and
        // the call throws NullPointerException.
        return ((InMemoryFileInfo) this.fileInfos.get(new Integer(fileId))).addClass(context, coveredSet, pkgName, className, isIncluded, startLine);
    }

    /**
     * The last argument is the method's block context flags (ContextFlags bits), which
     * BlockContextFilter reads; coveredSet holds its user context indexes.
     */
    public int addMethod(int fileId, int classId, int startLine, BitSet coveredSet, int methodHitIndex) {
        InMemoryFileInfo fileInfo = (InMemoryFileInfo) this.fileInfos.get(new Integer(fileId));
        // The slot is the global method total before this call, so with 5 methods registered the
        // new one gets slot 5 and the total becomes 6. The file keeps only its first slot as its
        // base, so one file's methods must be added with no other file's in between; loadRecording
        // reads base through base plus count minus one.
        fileInfo.addMethod(classId, startLine, coveredSet, methodHitIndex, this.methodCount);
        this.methodCount++;
        return this.methodCount - 1;
    }

    /**
     * id holds the condition's block context flags; trueFlag says whether the expression is
     * evaluated (counted) at run time.
     */
    public int addConditional(int fileId, int classId, int id, BitSet coveredSet, int lineNumber, int column, boolean trueFlag) {
        InMemoryFileInfo fileInfo = (InMemoryFileInfo) this.fileInfos.get(new Integer(fileId));
        // Same slot rule as addMethod, applied to the conditional total.
        fileInfo.addConditional(classId, id, coveredSet, lineNumber, column, trueFlag, this.conditionalCount);
        this.conditionalCount++;
        return this.conditionalCount - 1;
    }

    /**
     * endColumn holds the statement's block context flags (ContextFlags bits), not a column: the
     * record has no other field for them, and readers take only the start column.
     */
    public int addStatement(int fileId, int classId, int lineNumber, BitSet coveredSet, int startColumn, int endColumn) {
        InMemoryFileInfo fileInfo = (InMemoryFileInfo) this.fileInfos.get(new Integer(fileId));
        // Same slot rule as addMethod, applied to the statement total.
        fileInfo.addStatement(classId, lineNumber, coveredSet, startColumn, endColumn, this.statementCount);
        this.statementCount++;
        return this.statementCount - 1;
    }

    /**
     * fileId must be registered, or the lookup returns null and the call throws
     * NullPointerException.
     */
    public void setFileLoc(int fileId, int loc) {
        ((InMemoryFileInfo) this.fileInfos.get(new Integer(fileId))).setLoc(loc);
    }

    /**
     * Same precondition as setFileLoc.
     */
    public void setFileNcLoc(int fileId, int ncLoc) {
        ((InMemoryFileInfo) this.fileInfos.get(new Integer(fileId))).setNcLoc(ncLoc);
    }

    public void save() throws IOException {
        // Writing goes to path.tmp first, so a failed write leaves the old database in place until
        // the rename.
        File file = new File(this.path + ".tmp");
        // Any temporary file left by an earlier run is removed first.
        file.delete();
        PrintWriter writer = new PrintWriter(new OutputStreamWriter(openGzipWriter(file.getAbsolutePath()), UTF8_ENCODING));
        writer.println(DB_FORMAT_ID);
        writer.println(DB_FORMAT_VERSION);
        writeHeader(writer);
        // startTime fills the version position and becomes dbVersion on the next load.
        writer.println(this.startTime);
        writeFileInfos(writer);
        writer.flush();
        writer.close();
        // PrintWriter does not throw on write errors, so checkError is the only signal.
        if (writer.checkError()) {
            throw new IOException("Can't write to " + file);
        }
        File dbFile = new File(this.path);
        // The old file is deleted first because renameTo may fail on some platforms when the
        // target exists; between these steps no database file exists.
        dbFile.delete();
        if (!file.renameTo(dbFile)) {
            throw new IOException("Can't write to " + dbFile);
        }
    }

    private void writeHeader(PrintWriter writer) {
        // Written after the id and version, in the order readElementCounts expects.
        writer.println(this.methodCount);
        writer.println(this.statementCount);
        writer.println(this.conditionalCount);
    }

    private void readFileInfos(BufferedReader dbR) throws IOException {
        // Starting at -1 makes nextFileId 0 when there are no records, and otherwise one past the
        // highest id; ids 0, 3 and 1 give 4.
        this.nextFileId = -1;
        for (InMemoryFileInfo fi = readFileInfo(dbR); fi != null; fi = readFileInfo(dbR)) {
            // Each record's current version is the loaded dbVersion, so recordings stamped with it
            // use the record's current bases.
            fi.setCurrentVersion(this.dbVersion);
            Integer id = new Integer(fi.getFileId());
            this.fileIdsByPath.put(fi.getFileName(), id);
            this.fileInfos.put(id, fi);
            if (id.intValue() > this.nextFileId) {
                this.nextFileId = id.intValue();
            }
        }
        this.nextFileId++;
    }

    private void writeFileInfos(PrintWriter writer) throws IOException {
        // Records are written in map order; reading does not depend on that order because each
        // record stores its id.
        for (InMemoryFileInfo fileInfo : (Collection<InMemoryFileInfo>) this.fileInfos.values()) {
            fileInfo.writeTo(writer);
        }
    }

    private void snapshotVersions() {
        // Called in update mode right after loading, before any file is registered again.
        for (InMemoryFileInfo fi : (Collection<InMemoryFileInfo>) this.fileInfos.values()) {
            fi.snapshotVersion();
        }
    }

    public InMemoryFileInfo readFileInfo(BufferedReader br) throws IOException {
        // Each record starts with its file-name line; end of stream at that point means there are
        // no more records.
        String srcFileName = br.readLine();
        if (srcFileName == null) {
            return null;
        }
        InMemoryFileInfo fi = new InMemoryFileInfo(srcFileName);
        fi.readFrom(br);
        return fi;
    }

    public InMemoryClassInfo readClassInfo(BufferedReader br) throws IOException {
        StringTokenizer tok;
        String pkgName = null;
        String cn = null;
        try {
            pkgName = br.readLine();
            cn = br.readLine();
            String file = br.readLine();
            // The third line is startLine|includeFlag; when the flag is missing it defaults to
            // false.
            StringTokenizer tok2 = new StringTokenizer(file, "|");
            int startLine = Integer.parseInt(tok2.nextToken());
            boolean includeFlag = false;
            if (tok2.hasMoreTokens()) {
                includeFlag = Boolean.valueOf(tok2.nextToken()).booleanValue();
            }
            InMemoryClassInfo classInfo = new InMemoryClassInfo(pkgName, cn, includeFlag, startLine);
            // The fourth line is context|coveredSet.
            tok = new StringTokenizer(br.readLine(), "|");
            classInfo.setContext(Integer.parseInt(tok.nextToken()));
            classInfo.setCoveredSet(BitSetCodec.parse(tok.nextToken()));
            // Each of the next three lines holds zero or more bracketed entries. Splitting on [, ]
            // and : yields their fields in order, so a formatted bit set must contain none of
            // these characters, and a blank line yields no entries. Method fields are startLine,
            // bits, hitIndex and slot.
            StringTokenizer tok3 = new StringTokenizer(br.readLine(), "[]:");
            while (tok3.hasMoreTokens()) {
                classInfo.addMethod(Integer.parseInt(tok3.nextToken()), BitSetCodec.parse(tok3.nextToken()), Integer.parseInt(tok3.nextToken()), Integer.parseInt(tok3.nextToken()));
            }
            StringTokenizer tok4 = new StringTokenizer(br.readLine(), "[]:");
            while (tok4.hasMoreTokens()) {
                // Statement fields are line, bits, startColumn, endColumn and slot.
                classInfo.addStatement(Integer.parseInt(tok4.nextToken()), BitSetCodec.parse(tok4.nextToken()), Integer.parseInt(tok4.nextToken()), Integer.parseInt(tok4.nextToken()), Integer.parseInt(tok4.nextToken()));
            }
            StringTokenizer tok5 = new StringTokenizer(br.readLine(), "[]:");
            while (tok5.hasMoreTokens()) {
                // Conditional fields are id, bits, line, column, trueFlag and slot.
                classInfo.addConditional(Integer.parseInt(tok5.nextToken()), BitSetCodec.parse(tok5.nextToken()), Integer.parseInt(tok5.nextToken()), Integer.parseInt(tok5.nextToken()), Boolean.valueOf(tok5.nextToken()).booleanValue(), Integer.parseInt(tok5.nextToken()));
            }
            return classInfo;
        } catch (NoSuchElementException e) {
            logger.debug("Problem reading database. Attempting to read class info for '" + pkgName + cn + "' but got " + e.getClass().getName(), e);
            throw new IOException(CORRUPT_DB_MESSAGE);
        } catch (NumberFormatException e2) {
            logger.debug("Problem reading database. Attempting to read class info for '" + pkgName + cn + "' but got " + e2.getClass().getName(), e2);
            throw new IOException(CORRUPT_DB_MESSAGE);
        }
    }

    public void accept(PathList pathList) {
        // With false, every record is looked up on the path whether or not its stored path exists.
        accept(pathList, false);
    }

    public void accept(PathList pathList, boolean ignoreExisting) {
        for (InMemoryFileInfo fi : (Collection<InMemoryFileInfo>) this.fileInfos.values()) {
            fi.relocate(pathList, ignoreExisting);
        }
    }


    /**
     * Entries are kept in the order added. That same order is written, read back, and walked by
     * writeNormalized and assignHits.
     */
    class InMemoryClassInfo implements CoverageData.ClassInfo {
        private final String packageName;
        private final String className;
        private final int startLine;
        /**
         * Holds the class's index within its file: addClass passes the file's class count, and
         * readFrom sets the index that addClassInfo returns.
         */
        private int flags;
        private int context;
        private BitSet coveredSet;
        private final List statements = new ArrayList();
        private final List methods = new ArrayList();
        private final List conditionals = new ArrayList();
        /**
         * Written after startLine, and returned by isInterface.
         */
        private boolean includeFlag;

        InMemoryClassInfo(int context, BitSet coveredSet, int flags, String packageName, String className, boolean includeFlag, int startLine) {
            this.packageName = packageName;
            this.className = className;
            this.startLine = startLine;
            this.context = context;
            this.coveredSet = coveredSet;
            this.flags = flags;
            this.includeFlag = includeFlag;
        }

        InMemoryClassInfo(String packageName, String className, boolean includeFlag, int startLine) {
            this(0, new BitSet(), 0, packageName, className, includeFlag, startLine);
        }

        /**
         * getName returns the package name and getFullName the class name, each as passed in.
         */
        public String getName() {
            return this.packageName;
        }

        @Override
        public String getFullName() {
            return this.className;
        }

        @Override
        public boolean isInterface() {
            return this.includeFlag;
        }

        public int getStartLine() {
            return this.startLine;
        }

        public int getFlags() {
            return this.flags;
        }

        public void setFlags(int flags2) {
            this.flags = flags2;
        }

        public void setContext(int context2) {
            this.context = context2;
        }

        public void setCoveredSet(BitSet coveredSet2) {
            this.coveredSet = coveredSet2;
        }

        /**
         * getMethodCount returns the statement list size, getEndLine the method list size and
         * getStatementTotal the conditional list size.
         */
        public int getMethodCount() {
            return this.statements.size();
        }

        public int getEndLine() {
            return this.methods.size();
        }

        /**
         * Method accessors by index: getHitCount gives the start line, getMethodBits the covered
         * set, getMethodFlags the stored hitIndex and getLineStart the current hit count.
         */
        public int getHitCount(int idx) {
            return ((MethodEntry) this.methods.get(idx)).startLine;
        }

        public BitSet getMethodBits(int idx) {
            return ((MethodEntry) this.methods.get(idx)).coveredSet;
        }

        public int getMethodFlags(int idx) {
            return ((MethodEntry) this.methods.get(idx)).hitIndex;
        }

        public int getLineStart(int idx) {
            return ((MethodEntry) this.methods.get(idx)).getHits();
        }

        /**
         * Statement accessors by index: getConditionCount gives the line number, getBranchCount
         * the start column, getStatementFlags the endColumn value and getMethodIndex the hit
         * count.
         */
        public int getConditionCount(int idx) {
            return ((Statement) this.statements.get(idx)).lineNumber;
        }

        public BitSet getStatementBits(int idx) {
            return ((Statement) this.statements.get(idx)).coveredSet;
        }

        public int getBranchCount(int idx) {
            return ((Statement) this.statements.get(idx)).startColumn;
        }

        public int getStatementFlags(int idx) {
            return ((Statement) this.statements.get(idx)).endColumn;
        }

        public int getMethodIndex(int idx) {
            return ((Statement) this.statements.get(idx)).getHits();
        }

        public int getStatementTotal() {
            return this.conditionals.size();
        }

        /**
         * Conditional accessors by index: getConditionFlags gives the id, getComplexity the line,
         * getFlagsCount the column, getConditionalTotal true plus false hits, getRangeCount true
         * hits, getLimit false hits and isMethodSelected the trueFlag.
         */
        public int getConditionFlags(int idx) {
            return ((Conditional) this.conditionals.get(idx)).id;
        }

        public BitSet getPredicateBits(int idx) {
            return ((Conditional) this.conditionals.get(idx)).coveredSet;
        }

        public int getComplexity(int idx) {
            return ((Conditional) this.conditionals.get(idx)).lineNumber;
        }

        public int getFlagsCount(int idx) {
            return ((Conditional) this.conditionals.get(idx)).column;
        }

        public int getConditionalTotal(int idx) {
            return ((Conditional) this.conditionals.get(idx)).getTotal();
        }

        public int getRangeCount(int idx) {
            return ((Conditional) this.conditionals.get(idx)).getTrueHits();
        }

        public int getLimit(int idx) {
            return ((Conditional) this.conditionals.get(idx)).getFalseHits();
        }

        public boolean isMethodSelected(int idx) {
            return ((Conditional) this.conditionals.get(idx)).trueFlag;
        }

        public Conditional getConditional(int idx) {
            return (Conditional) this.conditionals.get(idx);
        }

        public Statement getStatement(int idx) {
            return (Statement) this.statements.get(idx);
        }

        public MethodEntry getMethod(int idx) {
            return (MethodEntry) this.methods.get(idx);
        }

        /**
         * New entries keep the database's hit arrays as they are at this moment; assignHits can
         * later point them at other arrays.
         */
        public void addMethod(int startLine2, BitSet coveredSet2, int methodHitIndex, int slot) {
            MethodEntry entry = new MethodEntry(methodHits, startLine2, coveredSet2, methodHitIndex, slot);
            this.methods.add(entry);
        }

        public void addStatement(int lineNumber, BitSet coveredSet2, int startColumn, int endColumn, int slot) {
            Statement statement = new Statement(statementHits, lineNumber, coveredSet2, startColumn, endColumn, slot);
            this.statements.add(statement);
        }

        public void addConditional(int id, BitSet coveredSet2, int lineNumber, int column, boolean trueFlag, int slot) {
            Conditional conditional = new Conditional(conditionTrueHits, conditionFalseHits, id, coveredSet2, lineNumber, column, trueFlag, slot);
            this.conditionals.add(conditional);
        }

        public String toString() {
            StringBuffer sb = new StringBuffer();
            sb.append("ClassInfo[name=");
            sb.append(this.className + ";");
            sb.append("start=" + this.startLine + ";");
            sb.append("context=" + this.context + ";");
            sb.append("meths=" + getEndLine() + ";");
            sb.append("stmts=" + getMethodCount() + ";");
            sb.append("conds=" + getStatementTotal() + ";");
            sb.append("]");
            return sb.toString();
        }

        /**
         * Each entry list ends with a line break, so a class with no conditionals still writes the
         * empty line that readClassInfo consumes. A null package name is printed as the text null.
         */
        public void writeTo(PrintWriter out) throws IOException {
            out.println(this.packageName);
            out.println(this.className);
            out.println(this.startLine + "|" + this.includeFlag);
            out.println(this.context + "|" + BitSetCodec.format(this.coveredSet));
            for (MethodEntry methodEntry : (List<MethodEntry>) this.methods) {
                methodEntry.writeTo(out);
            }
            out.println();
            for (Statement statement : (List<Statement>) this.statements) {
                statement.writeTo(out);
            }
            out.println();
            for (Conditional conditional : (List<Conditional>) this.conditionals) {
                conditional.writeTo(out);
            }
            out.println();
        }
    }

    /**
     * A source file's record: its location, size and timestamp, its classes, and for each element
     * kind a base and a count locating it in the database arrays, plus earlier bases by version.
     */
    class InMemoryFileInfo implements CoverageData.FileInfo {
        private List classes;
        private String filePath;
        private String fileName;
        private String pkgName;
        private long fileTimestamp;
        private long fileLength;
        private int fileId;
        /**
         * Bases are -1 until the first element of that kind is added; the counts are this file's
         * own totals.
         */
        public int methodBase;
        public int statementBase;
        public int conditionalBase;
        public int methodCount;
        public int statementCount;
        public int conditionalCount;
        private int classCount;
        private int loc;
        private int ncLoc;
        private String encoding;
        /**
         * Maps a version to the bases the file had under it. resetCounts leaves it alone, and
         * assignHits clears it.
         */
        private final Map versions = new HashMap();
        /**
         * The version whose layout equals the current bases; versionFor answers it from the live
         * fields.
         */
        private long currentVersion;

        /**
         * Used at registration; every count starts empty.
         */
        InMemoryFileInfo(String filePath2, String fileName2, long fileTimestamp2, long fileLength2) {
            this.filePath = filePath2;
            this.fileName = fileName2;
            this.fileTimestamp = fileTimestamp2;
            this.fileLength = fileLength2;
            resetCounts();
        }

        /**
         * Used when reading; readFrom fills in the remaining fields.
         */
        InMemoryFileInfo(String fileName2) {
            this.fileName = fileName2;
            resetCounts();
        }

        /** True if the source file still exists with the recorded timestamp and length. */
        @Override
        public boolean isInstrumented() {
            File srcFile = new File(this.filePath);
            if (srcFile.exists()) {
                return srcFile.lastModified() == this.fileTimestamp && srcFile.length() == this.fileLength;
            }
            return false;
        }

        public void readFrom(BufferedReader br) throws IOException {
            try {
                // The line order must mirror writeTo, after the file-name line that readFileInfo
                // has already consumed.
                this.filePath = br.readLine();
                String timestamp = br.readLine();
                // The encoding follows the timestamp after '|'. Only the first token after it is
                // read back, so an encoding containing '|' is cut there.
                StringTokenizer tok = new StringTokenizer(timestamp, "|");
                this.fileTimestamp = Long.parseLong(tok.nextToken());
                if (tok.hasMoreTokens()) {
                    this.encoding = tok.nextToken();
                } else {
                    this.encoding = null;
                }
                this.fileLength = Long.parseLong(br.readLine());
                // The versions line holds zero or more version:method:statement:conditional
                // groups, each ending in |; an empty line gives none.
                StringTokenizer tok2 = new StringTokenizer(br.readLine(), ":|");
                while (tok2.hasMoreElements()) {
                    putVersion(Long.parseLong(tok2.nextToken()), new FileVersionInfo(Integer.parseInt(tok2.nextToken()), Integer.parseInt(tok2.nextToken()), Integer.parseInt(tok2.nextToken())));
                }
                this.fileId = Integer.parseInt(br.readLine());
                this.loc = Integer.parseInt(br.readLine());
                this.ncLoc = Integer.parseInt(br.readLine());
                // The letters C, M, B and S are delimiters too, so C=2:M=0|5:S=0|12:B=-1|0 yields
                // 2, 0, 5, 0, 12, -1 and 0 in that order.
                StringTokenizer tok3 = new StringTokenizer(br.readLine(), "CMBS=:|");
                int classCount2 = Integer.parseInt(tok3.nextToken());
                this.methodBase = Integer.parseInt(tok3.nextToken());
                this.methodCount = Integer.parseInt(tok3.nextToken());
                this.statementBase = Integer.parseInt(tok3.nextToken());
                this.statementCount = Integer.parseInt(tok3.nextToken());
                this.conditionalBase = Integer.parseInt(tok3.nextToken());
                this.conditionalCount = Integer.parseInt(tok3.nextToken());
                // As many classes follow as the count says; each gets its index in this file as
                // its flags.
                for (int i = 0; i < classCount2; i++) {
                    InMemoryClassInfo classInfo = CoverageDatabase.this.readClassInfo(br);
                    classInfo.setFlags(addClassInfo(classInfo));
                }
            } catch (NoSuchElementException e) {
                logger.debug("Problem reading database. Attempting to read file  info for '" + this.filePath + "' but got ", e);
                throw new IOException(CoverageDatabase.CORRUPT_DB_MESSAGE);
            } catch (NumberFormatException e2) {
                logger.debug("Problem reading database. Attempting to read file info for '" + this.filePath + "' but got ", e2);
                throw new IOException(CoverageDatabase.CORRUPT_DB_MESSAGE);
            }
        }

        public void assignHits(int[] mHits, int[] sHits, int[] ctHits, int[] cfHits, int mBase, int sBase, int cBase, long currentVersion2) {
            // Walks classes and entries in the same order as writeNormalized's copy loops, so the
            // slot numbers line up with the values copied there.
            int mCnt = mBase;
            int sCnt = sBase;
            int cCnt = cBase;
            for (int c2 = 0; c2 < getClassCount(); c2++) {
                InMemoryClassInfo cli = (InMemoryClassInfo) getClassInfo(c2);
                for (int m = 0; m < cli.getEndLine(); m++) {
                    MethodEntry me = cli.getMethod(m);
                    me.hits = mHits;
                    me.slot = mCnt++;
                }
                for (int s = 0; s < cli.getMethodCount(); s++) {
                    Statement st = cli.getStatement(s);
                    st.hits = sHits;
                    st.slot = sCnt++;
                }
                for (int cnd = 0; cnd < cli.getStatementTotal(); cnd++) {
                    Conditional cond = cli.getConditional(cnd);
                    cond.trueHits = ctHits;
                    cond.falseHits = cfHits;
                    cond.slot = cCnt++;
                }
            }
            this.methodBase = mBase;
            this.statementBase = sBase;
            this.conditionalBase = cBase;
            // Stored versions describe arrays that are no longer used, so they are dropped and the
            // new version becomes current.
            clearVersions();
            setCurrentVersion(currentVersion2);
        }

        public boolean mergeCoverage(InMemoryFileInfo otherInfo) {
            // Shapes are compared by position: first the class count, then each class's method,
            // statement and conditional counts. Hits go into this record's arrays through its own
            // slots.
            int classCount2 = getClassCount();
            if (classCount2 != otherInfo.getClassCount()) {
                return false;
            }
            for (int c2 = 0; c2 < classCount2; c2++) {
                InMemoryClassInfo myClassInfo = (InMemoryClassInfo) getClassInfo(c2);
                InMemoryClassInfo otherClassInfo = (InMemoryClassInfo) otherInfo.getClassInfo(c2);
                int myMethodCount = myClassInfo.getEndLine();
                int myStatementCount = myClassInfo.getMethodCount();
                int myConditionalCount = myClassInfo.getStatementTotal();
                if (myMethodCount != otherClassInfo.getEndLine() || myStatementCount != otherClassInfo.getMethodCount() || myConditionalCount != otherClassInfo.getStatementTotal()) {
                    return false;
                }
                for (int m = 0; m < myMethodCount; m++) {
                    myClassInfo.getMethod(m).addHits(otherClassInfo.getMethod(m).getHits());
                }
                for (int s = 0; s < myStatementCount; s++) {
                    myClassInfo.getStatement(s).addHits(otherClassInfo.getStatement(s).getHits());
                }
                for (int cnd = 0; cnd < myConditionalCount; cnd++) {
                    myClassInfo.getConditional(cnd).addTrueHits(otherClassInfo.getConditional(cnd).getTrueHits());
                    myClassInfo.getConditional(cnd).addFalseHits(otherClassInfo.getConditional(cnd).getFalseHits());
                }
            }
            return true;
        }

        public void relocate(PathList pathList, boolean ignoreExisting) {
            // With ignoreExisting true, only records whose stored path is missing are looked up.
            // An unresolved name or a canonical-path error keeps the old path.
            if (!ignoreExisting || !new File(this.filePath).exists()) {
                File srcFile = pathList.findFile(this.fileName);
                if (srcFile != null) {
                    try {
                        this.filePath = srcFile.getCanonicalPath();
                    } catch (IOException e) {
                        logger.debug("IOException trying to resolve file on path: " + e.getMessage());
                    }
                }
            }
        }

        public void setEncoding(String encoding2) {
            this.encoding = encoding2;
        }

        public String getEncoding() {
            return this.encoding;
        }

        public String getFilePath() {
            return this.filePath;
        }

        public String getFileName() {
            return this.fileName;
        }

        public void setFileName(String fileName2) {
            this.fileName = fileName2;
        }

        public String getPkgName() {
            // Package of the first class added, or null before any class.
            return this.pkgName;
        }

        public String getPath() {
            // getPath returns the package-relative name, getPackageName the stored file path and
            // getChecksum the encoding.
            return this.fileName;
        }

        public String getPackageName() {
            return this.filePath;
        }

        public int getStatementCount() {
            return this.statementCount;
        }

        public String getChecksum() {
            return this.encoding;
        }

        public long getFileTimestamp() {
            return this.fileTimestamp;
        }

        public long getFileLength() {
            return this.fileLength;
        }

        public void setCurrentVersion(long currentVersion2) {
            this.currentVersion = currentVersion2;
        }

        public void setLoc(int loc2) {
            this.loc = loc2;
        }

        @Override
        public int getLineCount() {
            return this.loc;
        }

        public void setNcLoc(int ncLoc2) {
            this.ncLoc = ncLoc2;
        }

        @Override
        public int getNCLineCount() {
            return this.ncLoc;
        }

        public int getFileId() {
            return this.fileId;
        }

        public void setFileId(int fileId) {
            this.fileId = fileId;
        }

        public int addClass(int context, BitSet coveredSet2, String pkgName2, String className, boolean includeFlag, int startLine) {
            // The class count before adding is both the flags value and the returned index.
            return addClassInfo(new InMemoryClassInfo(context, coveredSet2, this.classCount, pkgName2, className, includeFlag, startLine));
        }

        public void addMethod(int classId, int startLine, BitSet coveredSet2, int flags, int slot) {
            ((InMemoryClassInfo) getClassInfo(classId)).addMethod(startLine, coveredSet2, flags, slot);
            this.methodCount++;
            if (this.methodBase < 0) {
                this.methodBase = slot;
            }
        }

        public void addConditional(int classId, int estCount, BitSet coveredSet2, int lineNumber, int column, boolean trueFlag, int slot) {
            ((InMemoryClassInfo) getClassInfo(classId)).addConditional(estCount, coveredSet2, lineNumber, column, trueFlag, slot);
            this.conditionalCount++;
            if (this.conditionalBase < 0) {
                this.conditionalBase = slot;
            }
        }

        public void addStatement(int classId, int lineNumber, BitSet coveredSet2, int startColumn, int endColumn, int slot) {
            ((InMemoryClassInfo) getClassInfo(classId)).addStatement(lineNumber, coveredSet2, startColumn, endColumn, slot);
            this.statementCount++;
            if (this.statementBase < 0) {
                this.statementBase = slot;
            }
        }

        public int addClassInfo(InMemoryClassInfo classInfo) {
            // Returns the new class's index; the package of the first class becomes the file's
            // package.
            this.classCount++;
            if (this.pkgName == null) {
                this.pkgName = classInfo.getName();
            }
            this.classes.add(classInfo);
            return this.classCount - 1;
        }

        @Override
        public int getClassCount() {
            return this.classCount;
        }

        @Override
        public CoverageData.ClassInfo getClassInfo(int idx) {
            return (CoverageData.ClassInfo) this.classes.get(idx);
        }

        public void putVersion(long version, FileVersionInfo info) {
            this.versions.put(new Long(version), info);
        }

        public void snapshotVersion() {
            // Stores the current bases under currentVersion. While that version stays current,
            // versionFor still answers from the live fields, so the snapshot matters once the
            // record is saved and loaded again under a newer version.
            FileVersionInfo info = new FileVersionInfo(this.methodBase, this.statementBase, this.conditionalBase);
            putVersion(this.currentVersion, info);
        }

        public FileVersionInfo versionFor(long ts) {
            // Returns null when the version is neither current nor stored, and loadRecording then
            // skips this record.
            if (ts == this.currentVersion) {
                return new FileVersionInfo(this.methodBase, this.statementBase, this.conditionalBase);
            }
            return (FileVersionInfo) this.versions.get(new Long(ts));
        }

        private void resetCounts() {
            // Leaves versions, currentVersion, paths, timestamp and encoding untouched; fileId
            // stays 0 until it is set again.
            this.methodBase = -1;
            this.statementBase = -1;
            this.conditionalBase = -1;
            this.methodCount = 0;
            this.statementCount = 0;
            this.conditionalCount = 0;
            this.classCount = 0;
            this.fileId = 0;
            this.loc = 0;
            this.ncLoc = 0;
            this.classes = new ArrayList();
        }

        public void clearVersions() {
            this.versions.clear();
        }

        public String toString() {
            StringBuffer sb = new StringBuffer();
            sb.append("FileInfo[name=");
            sb.append(this.filePath + ";");
            sb.append("loc=" + this.loc + ";");
            sb.append("ncloc=" + this.ncLoc + ";");
            sb.append("classes=" + this.classCount + "]");
            return sb.toString();
        }

        public void writeTo(PrintWriter out) throws IOException {
            out.println(this.fileName);
            out.println(this.filePath);
            if (this.encoding == null) {
                out.println(this.fileTimestamp);
            } else {
                out.println(this.fileTimestamp + "|" + this.encoding);
            }
            out.println(this.fileLength);
            // Version groups are written as v:m:s:c| on one line, which stays empty when there are
            // none. The count line's C=, M=, S= and B= labels are stripped by readFrom's
            // delimiters.
            for (Long version2 : (Set<Long>) this.versions.keySet()) {
                FileVersionInfo vi = (FileVersionInfo) this.versions.get(version2);
                out.print(version2.longValue() + ":");
                out.print(vi.methodBase + ":");
                out.print(vi.statementBase + ":");
                out.print(vi.conditionalBase + "|");
            }
            out.println();
            out.println(this.fileId);
            out.println(this.loc);
            out.println(this.ncLoc);
            out.print("C=" + this.classCount);
            out.print(":M=" + this.methodBase + "|" + this.methodCount);
            out.print(":S=" + this.statementBase + "|" + this.statementCount);
            out.println(":B=" + this.conditionalBase + "|" + this.conditionalCount);
            for (InMemoryClassInfo classInfo : (List<InMemoryClassInfo>) this.classes) {
                classInfo.writeTo(out);
            }
        }
    }

    /**
     * One method: start line, covered set, stored flags in hitIndex, and a slot into the method
     * hits array it holds.
     */
    class MethodEntry {
        public int startLine;
        public BitSet coveredSet;
        public int hitIndex;
        public int slot;
        public int[] hits;

        public MethodEntry(int[] hits2, int startLine2, BitSet coveredSet2, int hitIndex2, int slot2) {
            this.hits = hits2;
            this.startLine = startLine2;
            this.coveredSet = coveredSet2;
            this.hitIndex = hitIndex2;
            this.slot = slot2;
        }

        public void writeTo(PrintWriter out) throws IOException {
            // Prints the toString form [startLine:bits:hitIndex:slot], the layout readClassInfo
            // parses.
            out.print(this);
        }

        public int getHits() {
            return this.hits[this.slot];
        }

        public void addHits(int hits2) {
            // Adds into the array this entry holds, which after a merge may belong to another
            // database.
            int[] iArr = this.hits;
            int i = this.slot;
            iArr[i] = iArr[i] + hits2;
        }

        public String toString() {
            StringBuffer sb = new StringBuffer();
            sb.append("[");
            sb.append("" + this.startLine);
            sb.append(":" + BitSetCodec.format(this.coveredSet));
            sb.append(":" + this.hitIndex);
            sb.append(":" + this.slot);
            sb.append("]");
            return sb.toString();
        }
    }


    /**
     * One statement: line, covered set, start column, the endColumn value, and a slot into the
     * statement hits array it holds.
     */
    class Statement {
        public int lineNumber;
        public BitSet coveredSet;
        public int startColumn;
        public int endColumn;
        public int slot;
        private int[] hits;

        public Statement(int[] hits2, int lineNumber2, BitSet coveredSet2, int startColumn2, int endColumn2, int slot2) {
            this.hits = hits2;
            this.lineNumber = lineNumber2;
            this.coveredSet = coveredSet2;
            this.startColumn = startColumn2;
            this.endColumn = endColumn2;
            this.slot = slot2;
        }

        public int getHits() {
            return this.hits[this.slot];
        }

        public void writeTo(PrintWriter out) throws IOException {
            // Prints [line:bits:startColumn:endColumn:slot].
            out.print(this);
        }

        public void addHits(int hits2) {
            int[] iArr = this.hits;
            int i = this.slot;
            iArr[i] = iArr[i] + hits2;
        }

        public String toString() {
            StringBuffer sb = new StringBuffer();
            sb.append("[");
            sb.append("" + this.lineNumber);
            sb.append(":" + BitSetCodec.format(this.coveredSet));
            sb.append(":" + this.startColumn);
            sb.append(":" + this.endColumn);
            sb.append(":" + this.slot);
            sb.append("]");
            return sb.toString();
        }
    }


    /**
     * One conditional: id holds its flags, and true and false counts share one slot in two
     * parallel arrays.
     */
    class Conditional {
        public int id;
        public BitSet coveredSet;
        public int lineNumber;
        public int column;
        public boolean trueFlag;
        public int slot;
        private int[] trueHits;
        private int[] falseHits;

        public Conditional(int[] ctHits, int[] cfHits, int id2, BitSet coveredSet2, int lineNumber2, int column2, boolean trueFlag2, int slot2) {
            this.trueHits = ctHits;
            this.falseHits = cfHits;
            this.id = id2;
            this.coveredSet = coveredSet2;
            this.lineNumber = lineNumber2;
            this.column = column2;
            this.trueFlag = trueFlag2;
            this.slot = slot2;
        }

        public int getTotal() {
            // For example, 3 true hits and 2 false hits give 5.
            return getTrueHits() + getFalseHits();
        }

        public int getTrueHits() {
            return this.trueHits[this.slot];
        }

        public int getFalseHits() {
            return this.falseHits[this.slot];
        }

        public void writeTo(PrintWriter out) throws IOException {
            // Written as [id:bits:line:column:trueFlag:slot], matching readClassInfo.
            StringBuffer sb = new StringBuffer();
            sb.append("[");
            sb.append("" + this.id);
            sb.append(":" + BitSetCodec.format(this.coveredSet));
            sb.append(":" + this.lineNumber);
            sb.append(":" + this.column);
            sb.append(":" + this.trueFlag);
            sb.append(":" + this.slot);
            sb.append("]");
            out.print(sb.toString());
        }

        public void addTrueHits(int hits) {
            int[] iArr = this.trueHits;
            int i = this.slot;
            iArr[i] = iArr[i] + hits;
        }

        public void addFalseHits(int hits) {
            int[] iArr = this.falseHits;
            int i = this.slot;
            iArr[i] = iArr[i] + hits;
        }
    }


    /**
     * The slot bases a file had under one database version; loadRecording uses them to index
     * recording arrays.
     */
    static class FileVersionInfo {
        public long timestamp;
        public int methodBase;
        public int statementBase;
        public int conditionalBase;

        public FileVersionInfo(int methodBase2, int statementBase2, int conditionalBase2) {
            this.methodBase = methodBase2;
            this.statementBase = statementBase2;
            this.conditionalBase = conditionalBase2;
        }
    }

    /**
     * Accepts recording files named after the database with a trailing "_" and a hex timestamp
     * inside the given range, reporting each match to {@link #onMatch}.
     */
    abstract class DataFileFilter implements FilenameFilter {
        private long fromTimestamp;
        private long toTimestamp;
        private String baseName;

        public abstract void onMatch(File folder, String name, long timestamp);

        public DataFileFilter(String fileName, long fromTimestamp2, long toTimestamp2) {
            this.baseName = fileName;
            this.fromTimestamp = fromTimestamp2;
            this.toTimestamp = toTimestamp2;
        }

        public boolean accept(File folder, String name) {
            // The exact base name is the database itself and is excluded; a name that merely
            // starts with the base, such as cov.dbx_ff for base cov.db, still passes this test.
            boolean included = name.startsWith(this.baseName) && !name.equals(this.baseName);
            if (included) {
                try {
                    int seppos = name.lastIndexOf("_");
                    // The last underscore must lie at or after the end of the base name and must
                    // not be the final character. With base cov.db, the name cov.db_ff is read as
                    // timestamp 255, while cov.db_ is rejected here and cov.db_zz fails the hex
                    // parse.
                    if (seppos < this.baseName.length() || seppos == name.length() - 1) {
                        return false;
                    }
                    long ts = Long.parseLong(name.substring(seppos + 1), 16);
                    // Both ends of the range are inclusive.
                    included = ts >= this.fromTimestamp && ts <= this.toTimestamp;
                    if (!included) {
                        logger.debug("ignoring out of date db file: " + name + ", ts not in range " + this.fromTimestamp + "-" + this.toTimestamp);
                    } else {
                        // onMatch runs during listing, and only for accepted names.
                        onMatch(folder, name, ts);
                    }
                } catch (NumberFormatException e) {
                    return false;
                }
            }
            return included;
        }
    }

    public CoverageData.FileInfo getFileInfo(int fileId) {
        // Returns null for an id that was never registered.
        return (CoverageData.FileInfo) this.fileInfos.get(new Integer(fileId));
    }

}
