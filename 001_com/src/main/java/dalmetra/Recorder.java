package dalmetra;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.DeflaterOutputStream;

/**
 * Runtime recorder that instrumented code counts into. One recorder serves every class
 * instrumented against the same database version (CoverageDatabase.getRecorder caches it).
 * <p>
 * Inserted code: <code>R.M[slot]++;</code> on method entry, <code>R.S[slot]++;</code> before a
 * statement, <code>(((expr)) &amp;&amp; ++R.T[slot]!=0 || ++R.F[slot]==0)</code> around a
 * condition, <code>R.flush();</code> at a FLUSH directive and <code>R.maybeFlush();</code> after
 * each method entry under the interval policy. The slots are those
 * addMethod/addStatement/addConditional returned. {@link #branch} counts the same way for callers
 * that count by hand.
 * <p>
 * A flush writes all counts of this run to one recording file beside the database, the layout
 * CoverageDatabase.loadRecording reads: a zlib stream of long version, int m, s, c, then m method,
 * s statement, c true and c false counts. The file is rewritten on each flush, so counts are not
 * summed twice.
 */
public class Recorder {
    /** Flush policies: at exit (and FLUSH directives), on a hit after the interval, by a thread. */
    public static final int DIRECTED = 0;
    public static final int INTERVAL = 1;
    public static final int THREADED = 2;

    public final int[] M;
    public final int[] S;
    public final int[] T;
    public final int[] F;

    private final String dbPath;
    private final long dbVersion;
    private final int interval;
    private final boolean threaded;
    private String recordingFile;
    private long lastFlush;

    /**
     * A recorder with a null path counts hits but never writes them.
     */
    public Recorder(String dbPath, long dbVersion, int methods, int statements, int conditionals) {
        this(dbPath, dbVersion, methods, statements, conditionals, -1, false);
    }

    /**
     * @param interval flush interval in ms; -1 (or 0) means flush only at exit and at FLUSH
     * @param threaded true to flush from a daemon thread every interval ms
     */
    public Recorder(String dbPath, long dbVersion, int methods, int statements, int conditionals, int interval, boolean threaded) {
        this.dbPath = dbPath;
        this.dbVersion = dbVersion;
        this.interval = interval;
        this.threaded = threaded;
        this.M = new int[methods];
        this.S = new int[statements];
        this.T = new int[conditionals];
        this.F = new int[conditionals];
    }

    /**
     * Called once, when the recorder is created: fixes the recording file name, registers the
     * flush at exit and starts the flush thread for the threaded policy.
     */
    public void startRun() {
        this.lastFlush = System.currentTimeMillis();
        if (this.dbPath == null) {
            return;
        }
        this.recordingFile = recordingFileName(hashCode(), this.dbPath, this.lastFlush);
        try {
            Runtime.getRuntime().addShutdownHook(new Thread() {
                public void run() {
                    flush();
                }
            });
        } catch (IllegalStateException e) {
            // already shutting down
        } catch (SecurityException e) {
            System.err.println("[CLOVER] WARNING: no permission to flush coverage at exit.");
        }
        if (this.threaded && this.interval > 0) {
            Thread flusher = new Thread("CloverFlusher") {
                public void run() {
                    while (true) {
                        try {
                            Thread.sleep(interval);
                        } catch (InterruptedException e) {
                            return;
                        }
                        flush();
                    }
                }
            };
            flusher.setDaemon(true);
            flusher.start();
        }
    }

    /**
     * Counts one evaluation of a condition and returns its value unchanged.
     */
    public final boolean branch(int slot, boolean value) {
        if (value) {
            T[slot]++;
        } else {
            F[slot]++;
        }
        return value;
    }

    /**
     * Flushes when the interval policy is on and the interval has passed since the last flush.
     */
    public final void maybeFlush() {
        if (this.interval > 0 && !this.threaded && System.currentTimeMillis() - this.lastFlush >= this.interval) {
            flush();
        }
    }

    /**
     * Writes the counts of this run to its recording file. Errors are reported, not thrown, so
     * the instrumented program goes on.
     */
    public synchronized void flush() {
        this.lastFlush = System.currentTimeMillis();
        if (this.recordingFile == null) {
            return;
        }
        try {
            writeRecording(this.recordingFile, this.dbVersion, M, S, T, F);
        } catch (IOException e) {
            System.err.println("[CLOVER] ERROR: unable to write coverage recording " + this.recordingFile + ": " + e.getMessage());
        }
    }

    /**
     * A recording name that CoverageDatabase.DataFileFilter accepts: the database path, the hash
     * and, after the last '_', the timestamp in hex. Example: "/a/clover.db1f2e_10b1c3a4e2d".
     */
    public static String recordingFileName(int hash, String dbPath, long timestamp) {
        return dbPath + Integer.toHexString(hash) + "_" + Long.toHexString(timestamp);
    }

    /**
     * Writes one recording through a ".tmp" sibling (which DataFileFilter never takes), then
     * renames it into place.
     */
    public static void writeRecording(String file, long version, int[] methods, int[] statements, int[] trueHits, int[] falseHits) throws IOException {
        File tmp = new File(file + ".tmp");
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new DeflaterOutputStream(new BufferedOutputStream(new FileOutputStream(tmp)))));
        try {
            out.writeLong(version);
            out.writeInt(methods.length);
            out.writeInt(statements.length);
            out.writeInt(trueHits.length);
            writeInts(out, methods);
            writeInts(out, statements);
            writeInts(out, trueHits);
            writeInts(out, falseHits);
        } finally {
            out.close();
        }
        File target = new File(file);
        target.delete();
        if (!tmp.renameTo(target)) {
            throw new IOException("Can't write to " + target);
        }
    }

    private static void writeInts(DataOutputStream out, int[] values) throws IOException {
        for (int i = 0; i < values.length; i++) {
            out.writeInt(values[i]);
        }
    }
}
