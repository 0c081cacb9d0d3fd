/*
 * Runs a NetDbListener on its own thread and sends it, over loopback, a recording for a database
 * under its served folder. The test then checks the reply, the compressed recording file written
 * next to the database, and that CoverageDatabase loads the sent hits. A second connection names a
 * database outside the served folder and must be closed with no reply and no file. The listener is
 * closed in finally, so a failed assertion does not leave it running.
 */
package com.evbevex.clover;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.BitSet;
import java.util.zip.InflaterInputStream;

import dalmetra.CoverageDatabase;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class NetDbConnectionTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void recordingSentOnLoopbackLandsAsRecordingFile() throws Exception {
        // a '0' in the path must not end it
        File db = new File(tmp.newFolder("served", "run0"), "cov0.db");
        File src = tmp.newFile("A.java");
        // Registers one class with two methods, three statements and one conditional; these three
        // counts come back in the reply.
        CoverageDatabase reg = new CoverageDatabase(db.getPath(), true, 0L);
        int file = reg.registerFile(src, "p");
        int cls = reg.addClass(file, 0, new BitSet(), "p", "A", false, 1);
        for (int i = 0; i < 2; i++) {
            reg.addMethod(file, cls, 2 + i, new BitSet(), 0);
        }
        for (int i = 0; i < 3; i++) {
            reg.addStatement(file, cls, 2 + i, new BitSet(), 1, 5);
        }
        reg.addConditional(file, cls, 0, new BitSet(), 3, 4, true);
        reg.save();
        long version = reg.getStartTime();

        // The test connects to whatever port getPort reports.
        NetDbListener listener = new NetDbListener(0, null, new File(tmp.getRoot(), "served"));
        new Thread(listener).start();
        // Seven hit counts: two for the methods, three for the statements, then the conditional's
        // true and false counts.
        int[] hits = {4, 0, 1, 2, 3, 5, 6};
        try {
            Socket s = new Socket(InetAddress.getByName(null), listener.getPort());
            DataOutputStream out = new DataOutputStream(s.getOutputStream());
            DataInputStream in = new DataInputStream(s.getInputStream());
            // The request is an int 0, run id 77, the path as chars and a char 0 that ends it. The
            // '0' digits in the path must not end it early.
            out.writeInt(0);
            out.writeLong(77L);
            out.writeChars(db.getAbsolutePath());
            out.writeChar(0);
            out.flush();
            // The reply gives the method, statement and conditional counts, followed by -2.
            assertEquals(2, in.readInt());
            assertEquals(3, in.readInt());
            assertEquals(1, in.readInt());
            assertEquals(-2, in.readInt());
            // The recording repeats the database start time, then sends the seven hits and a -2
            // end marker.
            out.writeLong(version);
            for (int i = 0; i < hits.length; i++) {
                out.writeInt(hits[i]);
            }
            out.writeInt(-2);
            out.flush();
            s.shutdownOutput();
            assertEquals(-1, in.read()); // the server closes after the recording is written
            s.close();

            // a database outside the served folder gets no reply and no recording
            File other = tmp.newFolder("other");
            s = new Socket(InetAddress.getByName(null), listener.getPort());
            out = new DataOutputStream(s.getOutputStream());
            out.writeInt(0);
            out.writeLong(78L);
            out.writeChars(new File(other, "cov1.db").getAbsolutePath());
            out.writeChar(0);
            out.flush();
            // -1 at once: the listener closes without replying.
            assertEquals(-1, s.getInputStream().read());
            s.close();
            assertEquals(0, other.list().length);
        } finally {
            listener.close();
        }

        File[] files = db.getParentFile().listFiles();
        // Exactly two files remain in the folder: the database and the new recording.
        assertEquals(2, files.length);
        File rec = files[0].equals(db) ? files[1] : files[0];
        // The recording is named from the database name, run id 77, an underscore and hex digits.
        assertTrue(rec.getName(), rec.getName().matches("cov0\\.db77_[0-9a-f]+"));
        // The file is deflate-compressed. It holds the start time, the three counts and the hits,
        // without the -2 marker.
        DataInputStream r = new DataInputStream(new InflaterInputStream(new BufferedInputStream(new FileInputStream(rec))));
        assertEquals(version, r.readLong());
        assertEquals(2, r.readInt());
        assertEquals(3, r.readInt());
        assertEquals(1, r.readInt());
        for (int i = 0; i < hits.length; i++) {
            assertEquals(hits[i], r.readInt());
        }
        assertEquals(-1, r.read());
        r.close();

        // the database loads it: m, s, then true and false hits
        CoverageDatabase loaded = new CoverageDatabase(db.getPath(), 0L, ProgressListener.NONE);
        assertEquals(1, loaded.getTotalCount());
        CoverageData.ClassInfo ci = loaded.getRunInfo().getFileInfo(0).getClassInfo(0);
        // Each check finds one sent hit: the methods got 4 and 0, the third statement got 3, and
        // the conditional got 5 true and 6 false.
        assertEquals(4, ci.getLineStart(0));
        assertEquals(0, ci.getLineStart(1));
        assertEquals(3, ci.getMethodIndex(2));
        assertEquals(5, ci.getRangeCount(0));
        assertEquals(6, ci.getLimit(0));
    }
}
