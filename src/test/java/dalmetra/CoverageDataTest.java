/*
 * Builds a tiny coverage database for one class through the instrumenter's registration calls and
 * records hits through the runtime Recorder. It then checks the figures CoverageModel reports,
 * alone, with block and context filters, and after merging two databases. writeRegistry must run
 * before any reading, because it creates the shared source file and records the hits. The last
 * test checks that a loaded database notices a recording written after it.
 */
package dalmetra;

import com.evbevex.clover.CoverageModel;
import com.evbevex.clover.CoverageSummary;
import com.evbevex.clover.FileCoverage;
import com.evbevex.clover.context.BlockContextFilter;
import com.evbevex.clover.context.ContextFlags;
import com.evbevex.clover.context.ContextRegistry;
import com.evbevex.clover.context.ContextSetFilter;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Registry written through the instrumenter's calls, hits recorded through the runtime recorder,
 * figures read back through CoverageModel.
 */
public class CoverageDataTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Created once per test instance, so both databases written in one test register the same
     * source file and can be merged.
     */
    private File source;

    /**
     * One class p.C with 2 methods (the second in the "private" user context), 3 statements (the
     * second in an "if" block) and 1 condition (in the "if" block). Returns the db path.
     */
    private String writeRegistry(File dir, int[] methodHits, int[] stmtHits, boolean[] branches) throws Exception {
        if (source == null) {
            source = tmp.newFile("C.java");
            FileWriter w = new FileWriter(source);
            w.write("package p;\n");
            w.close();
        }
        String db = new File(dir, "clover.db").getPath();
        ContextRegistry contexts = new ContextRegistry();
        // The context registry is saved at the db path before the coverage registry is written;
        // getIndexOf then gives the bit that marks an element as private.
        contexts.save(new File(db));
        int privateIdx = contexts.getIndexOf("private");
        BitSet none = new BitSet();
        BitSet priv = new BitSet();
        priv.set(privateIdx);
        // ifFlag is the flag word passed as the block context of the second statement and the
        // condition.
        int ifFlag = ContextFlags.flagFor("if");

        CoverageDatabase writer = new CoverageDatabase(db, true, 0L);
        writer.setEncoding("UTF-8");
        int f = writer.registerFile(source, "p", 0L, 20, 100);
        int c = writer.addClass(f, 0, none, "p", "C", false, 1);
        int[] m = {writer.addMethod(f, c, 2, none, 0), writer.addMethod(f, c, 8, priv, 0)};
        int[] s = {writer.addStatement(f, c, 3, none, 5, 0), writer.addStatement(f, c, 4, none, 5, ifFlag),
                writer.addStatement(f, c, 9, priv, 5, 0)};
        int cond = writer.addConditional(f, c, ifFlag, none, 4, 9, true);
        writer.save();

        // The recorder is found from the db path and the writer's start time, so its hits belong
        // to this registry.
        Recorder r = CoverageDatabase.getRecorder(db.toCharArray(), writer.getStartTime());
        for (int i = 0; i < m.length; i++) {
            // M and S are indexed by the ids that addMethod and addStatement returned, so the hits
            // go to the matching elements.
            r.M[m[i]] += methodHits[i];
        }
        for (int i = 0; i < s.length; i++) {
            r.S[s[i]] += stmtHits[i];
        }
        for (int i = 0; i < branches.length; i++) {
            // Each call records one evaluation of the condition with the given outcome.
            r.branch(cond, branches[i]);
        }
        // a second flush rewrites the same recording, so nothing is counted twice
        r.flush();
        r.flush();
        return db;
    }

    private static void assertFigures(CoverageSummary sum, int methods, int methodsCovered, int stmts, int stmtsCovered,
                                      int conds, int condsCovered) {
        assertEquals(methods, sum.getTotalMethods());
        assertEquals(methodsCovered, sum.getMethodsCovered());
        assertEquals(stmts, sum.getTotalStmts());
        assertEquals(stmtsCovered, sum.getStmtsCovered());
        assertEquals(conds, sum.getTotalConds());
        assertEquals(condsCovered, sum.getCondsCovered());
    }

    @Test
    public void recordedHitsGiveModelFigures() throws Exception {
        // Method hits of 2 and 0 give 1 of 2 methods covered. Statement hits of 2, 1 and 0 give 2
        // of 3 statements covered. One true outcome gives 1 of 2 branches covered.
        String db = writeRegistry(tmp.newFolder("a"), new int[]{2, 0}, new int[]{2, 1, 0}, new boolean[]{true});

        CoverageModel model = new CoverageModel(db, 0L);
        // The two flushes wrote a single recording, which counts as one run.
        assertEquals(1, model.getRunCount());
        CoverageSummary project = model.getProjectSummary();
        // branches count twice per condition: true taken, false not
        assertFigures(project, 2, 1, 3, 2, 2, 1);
        // Elements are methods, statements and branches together: 1+2+1 = 4 covered out of 2+3+2 =
        // 7.
        assertEquals(4f / 7f, project.getPcElementsCovered(), 0.0001f);
        assertEquals(0.5f, project.getPcMethodsCovered(), 0.0001f);

        CoverageSummary pkg = model.getPackages()[0];
        assertEquals("p", pkg.getPackage());
        CoverageSummary cls = model.getPackageClasses(pkg)[0];
        assertEquals("C", cls.getName());
        assertFigures(cls, 2, 1, 3, 2, 2, 1);

        // Files are looked up by canonical path, not by the path they were registered with.
        FileCoverage file = model.getFile(source.getCanonicalPath());
        assertEquals("UTF-8", file.getEncoding());
        // tables are indexed by line - 1
        assertEquals(2, file.getMethodInfo(1).getHits());
        assertEquals(1, file.getStmtInfo(3).getHits());
        assertEquals(1, file.getCondInfo(3).getTrueCount());
        assertEquals(0, file.getCondInfo(3).getFalseCount());
    }

    @Test
    public void contextFiltersDropElements() throws Exception {
        String db = writeRegistry(tmp.newFolder("b"), new int[]{2, 0}, new int[]{2, 1, 0}, new boolean[]{true});

        BlockContextFilter noIf = new BlockContextFilter();
        noIf.setExcluded("if", true);
        // the "if" statement and the condition go
        assertFigures(new CoverageModel(db, 0L, noIf).getProjectSummary(), 2, 1, 2, 1, 0, 0);

        ContextSetFilter noPrivate = new ContextSetFilter(db);
        noPrivate.setExcluded("private", true);
        // the private method and its statement go
        assertFigures(new CoverageModel(db, 0L, noPrivate).getProjectSummary(), 1, 1, 2, 2, 2, 1);
    }

    @Test
    public void mergedDatabasesSumHits() throws Exception {
        // The first database takes only the true branch and the second only the false branch, so
        // merging covers both.
        String db1 = writeRegistry(tmp.newFolder("c"), new int[]{1, 0}, new int[]{1, 0, 0}, new boolean[]{true});
        String db2 = writeRegistry(tmp.newFolder("d"), new int[]{0, 3}, new int[]{0, 0, 3}, new boolean[]{false});
        List dbs = new ArrayList();
        dbs.add(new CoverageDatabase(db1, 0L));
        dbs.add(new CoverageDatabase(db2, 0L));
        String merged = new File(tmp.newFolder("m"), "merged.db").getPath();

        CoverageDatabase.mergeDatabases(dbs, merged);

        CoverageModel model = new CoverageModel(merged, 0L);
        // Merged method hits are 1+0 and 0+3, so both are covered. Statement hits of 1, 0 and 3
        // cover 2 of the 3.
        assertFigures(model.getProjectSummary(), 2, 2, 3, 2, 2, 2);
        assertEquals(3, model.getFile(source.getCanonicalPath()).getMethodInfo(7).getHits());
    }

    @Test
    public void bareNameDatabaseSeesANewRecording() throws Exception {
        // a bare name: the database and its recordings lie in the working folder
        final String db = "bare" + System.nanoTime() + ".db";
        try {
            CoverageDatabase writer = new CoverageDatabase(db, true, 0L);
            writer.save();
            CoverageDatabase loaded = new CoverageDatabase(db, 0L);
            // A freshly loaded database has seen every recording that exists so far.
            assertFalse(loaded.isStale());
            // written as a recorder writes it, with no recorder left to flush here again at exit
            int[] none = new int[0];
            // The recording is named from the db name, so it lands in the working folder beside
            // the database, where the loaded copy looks for it.
            Recorder.writeRecording(Recorder.recordingFileName(1, db, System.currentTimeMillis()),
                    writer.getStartTime(), none, none, none, none);
            assertTrue(loaded.isStale());
        } finally {
            // Deletes every file in the working folder whose name starts with the unique db name.
            // This covers both the database and its recording.
            File[] files = new File(".").listFiles();
            for (int i = 0; i < files.length; i++) {
                if (files[i].getName().startsWith(db)) {
                    files[i].delete();
                }
            }
        }
    }
}
