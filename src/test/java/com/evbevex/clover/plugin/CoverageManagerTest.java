/*
 * Builds a one-class coverage database directly through CoverageDatabase and records hits with its
 * Recorder. It then checks what DefaultCoverageManager hands to listeners in three cases: when a
 * monitor notices a new recording, when no database exists, and when a block filter set in a panel
 * changes the config. The Models listener keeps every model pushed to it, and lets a test wait
 * until coverage reaches a given count, since monitor updates arrive on another thread.
 */
package com.evbevex.clover.plugin;

import com.evbevex.clover.CoverageModel;
import com.evbevex.clover.context.ContextFlags;
import com.evbevex.clover.context.ContextRegistry;
import com.evbevex.clover.plugin.config.BlockFilterConfigPanel;
import com.evbevex.clover.plugin.config.DefaultCoverageConfig;

import dalmetra.CoverageDatabase;
import dalmetra.Recorder;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

import javax.swing.JCheckBox;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The plug-in core over a small database made through the data API: loading, seeing a new
 * recording, and a block context filter set in a panel.
 */
public class CoverageManagerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Path of the database made by makeDatabase, and the recorder tied to it, which the tests use
     * to add hits.
     */
    private String db;
    private Recorder recorder;
    /** m0, s0 (plain), s1 (inside an "if"). */
    private int m0, s0, s1;

    /** Listener that keeps every model it is given. */
    private static class Models implements CoverageDataListener {
        /**
         * Guarded by this object's lock, which onCoverageData, last and await all hold.
         */
        final List models = new ArrayList();

        public synchronized void onCoverageData(CoverageModel model) {
            models.add(model);
            // Wakes a waiting await, so it checks the new model at once rather than after its 100
            // ms wait.
            notifyAll();
        }

        synchronized CoverageModel last() {
            // A model in the list may itself be null, as the test without a database shows, so
            // callers must check for null either way.
            return models.isEmpty() ? null : (CoverageModel) models.get(models.size() - 1);
        }

        /** Waits for a model whose statements covered equal n. */
        synchronized CoverageModel await(int stmtsCovered) throws InterruptedException {
            // Gives up after 10 seconds and returns the latest model anyway, so a mismatch fails
            // in the caller's assert instead of hanging the test.
            long end = System.currentTimeMillis() + 10000;
            while (System.currentTimeMillis() < end) {
                CoverageModel m = last();
                if (m != null && m.getProjectSummary().getStmtsCovered() == stmtsCovered) {
                    return m;
                }
                // wait releases the lock, which lets onCoverageData add a model in the meantime.
                wait(100);
            }
            return last();
        }
    }

    private void makeDatabase() throws Exception {
        // The source file only has to exist so that registerFile can be given it.
        File source = tmp.newFile("C.java");
        FileWriter w = new FileWriter(source);
        w.write("package p;\n");
        w.close();
        db = new File(tmp.newFolder("db"), "clover.db").getPath();
        // Saves the built-in context registry at the database path before any coverage data is
        // added.
        new ContextRegistry().save(new File(db));
        BitSet none = new BitSet();
        CoverageDatabase writer = new CoverageDatabase(db, true, 0L);
        int f = writer.registerFile(source, "p", 0L, 10, 50);
        int c = writer.addClass(f, 0, none, "p", "C", false, 1);
        // One method with two statements: s0 has no flags and s1 has the if flag, so a block
        // filter on if drops only s1.
        m0 = writer.addMethod(f, c, 2, none, 0);
        s0 = writer.addStatement(f, c, 3, none, 5, 0);
        s1 = writer.addStatement(f, c, 4, none, 5, ContextFlags.flagFor("if"));
        writer.save();
        // The recorder is tied to the database path and its start time. After this flush, m0 and
        // s0 each have one hit, so coverage starts at 2 of 3 elements, which is the 2/3 checked
        // below.
        recorder = CoverageDatabase.getRecorder(db.toCharArray(), writer.getStartTime());
        recorder.M[m0]++;
        recorder.S[s0]++;
        recorder.flush();
    }

    @Test
    public void monitorSeesNewRecordingAndTellsListener() throws Exception {
        makeDatabase();
        DefaultCoverageManager manager = new DefaultCoverageManager(db);
        Models listener = new Models();
        manager.addListener(listener);
        ThreadedDatabaseMonitor monitor = new ThreadedDatabaseMonitor();
        monitor.setRefreshInterval(50);
        monitor.setCoverageManager(manager);
        monitor.start2();
        try {
            // the first poll loads the database
            assertEquals(1, listener.await(1).getProjectSummary().getStmtsCovered());
            assertEquals(2f / 3f, manager.getPercentCovered(), 0.0001f);

            // the running program records the other statement
            Thread.sleep(1100);
            recorder.S[s1]++;
            recorder.flush();
            assertEquals(2, listener.await(2).getProjectSummary().getStmtsCovered());
            // All three elements are now covered, which gives 1.
            assertEquals(1f, manager.getPercentCovered(), 0.0001f);
        } finally {
            // Stopped and cleaned up in finally, so a failed assert does not leave the polling
            // monitor running.
            monitor.stop2();
            monitor.cleanup2();
        }
    }

    @Test
    public void managerWithoutDatabaseTellsListenerNothing() throws Exception {
        DefaultCoverageManager manager = new DefaultCoverageManager(new File(tmp.getRoot(), "none.db").getPath());
        Models listener = new Models();
        manager.addListener(listener);
        assertTrue(!manager.hasCoverage());
        // Even with no database, load notifies the listener once, passing a null model, and the
        // percentage then reads -1.
        manager.load();
        assertEquals(1, listener.models.size());
        assertNull(listener.last());
        assertEquals(-1f, manager.getPercentCovered(), 0f);
    }

    /** The block filter panel's "if" box, applied to the settings, reaches the manager's figures. */
    @Test
    public void blockFilterFromPanelChangesFigures() throws Exception {
        makeDatabase();
        // Both statements are hit, so before filtering the project has 2 statements in total.
        recorder.S[s1]++;
        recorder.flush();
        DefaultCoverageConfig config = new DefaultCoverageConfig(db);
        DefaultCoverageManager manager = new DefaultCoverageManager(db);
        Models listener = new Models();
        manager.addListener(listener);
        // The monitor watches config, which is how the panel's change is expected to reach the
        // manager and its listener.
        PropertyCoverageMonitor monitor = new PropertyCoverageMonitor(config);
        monitor.setCoverageManager(manager);
        monitor.start2();

        manager.load();
        assertEquals(2, manager.getCoverageData().getProjectSummary().getTotalStmts());

        BlockFilterConfigPanel panel = new BlockFilterConfigPanel();
        // Ticking the if box and applying the panel excludes if-block elements, so s1 drops out
        // and the statement total falls from 2 to 1.
        box(panel, "if").setSelected(true);
        panel.applySettings(config);

        // Read straight after applySettings with no waiting, so the filtered model must already
        // have reached the listener by the time that call returns.
        CoverageModel filtered = listener.last();
        assertNotNull(filtered);
        assertEquals(1, filtered.getProjectSummary().getTotalStmts());
        assertEquals(1, manager.getCoverageData().getProjectSummary().getTotalStmts());
        monitor.stop2();
    }

    /**
     * Depth-first search of the component tree for a check box whose text equals name. Returns
     * null if none matches.
     */
    private static JCheckBox box(Container c, String name) {
        Component[] cs = c.getComponents();
        for (int i = 0; i < cs.length; i++) {
            if (cs[i] instanceof JCheckBox && name.equals(((JCheckBox) cs[i]).getText())) {
                return (JCheckBox) cs[i];
            }
            if (cs[i] instanceof Container) {
                JCheckBox b = box((Container) cs[i], name);
                if (b != null) {
                    return b;
                }
            }
        }
        return null;
    }
}
