package com.evbevex.clover.tasks;

import com.evbevex.clover.CoverageModel;
import com.evbevex.clover.CoverageOptions;
import com.evbevex.clover.CoverageSummary;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.apache.tools.ant.types.PatternSet;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Runs the real Ant on src/test/resources/com/evbevex/clover/tasks/build.xml, which declares the
 * tasks through the antlib resource of the jar.
 */
public class CloverTaskTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Project project(File db, File classes) throws Exception {
        Project p = new Project();
        p.init();
        p.setUserProperty("db", db.getAbsolutePath());
        p.setUserProperty("classes", classes.getAbsolutePath());
        ProjectHelper.configureProject(p, new File(getClass().getResource("build.xml").toURI()));
        return p;
    }

    @Test
    public void setupFailsWithoutLicence() throws Exception {
        Project p = project(new File(tmp.getRoot(), "clover.db"), tmp.newFolder("classes"));
        try {
            p.executeTarget("setup");
            fail("clover-setup ran without a licence");
        } catch (BuildException e) {
            assertTrue(e.getMessage(), e.getMessage().indexOf("Invalid or missing License") >= 0);
        }
        assertEquals(null, p.getProperty("clover.initstring"));
    }

    /**
     * Behind the licence check: the properties and references that clover-setup would set are
     * set here. Only Sample.java is selected for instrumentation; Plain.java is compiled as it is.
     */
    @Test
    public void javacThroughAdapterCompilesInstrumentedSelection() throws Exception {
        File db = new File(tmp.getRoot(), "clover.db");
        File classes = tmp.newFolder("classes");
        File work = tmp.newFolder("work");
        CoverageOptions.initialized = false;
        CoverageOptions.timeout = 1;
        try {
            Project p = project(db, classes);
            p.setProperty("clover.enable", "true");
            p.setProperty(CloverTask.BUILD_COMPILER_PROPERTY, CloverTask.COMPILER_ADAPTER_NAME);
            p.setProperty("clover.initstring", db.getAbsolutePath());
            p.setProperty("clover.tmpdir", work.getAbsolutePath());
            p.setProperty("clover.preserve", "false");
            PatternSet files = new PatternSet();
            files.setIncludes("**/Sample.java");
            p.addReference("clover.files", files);

            p.executeTarget("compile");

            assertTrue(contains(new File(classes, "demo/Sample.class"), "dalmetra/"));
            assertFalse(contains(new File(classes, "demo/Plain.class"), "dalmetra/"));
            assertEquals("temp folder not cleaned up", 0, work.list().length);

            CoverageModel model = new CoverageModel(db.getAbsolutePath());
            CoverageSummary[] packages = model.getPackages();
            assertEquals(1, packages.length);
            assertEquals(1, model.getPackageFiles(packages[0]).length);
        } finally {
            CoverageOptions.initialized = false;
            CoverageOptions.timeout = 0;
        }
    }

    private static boolean contains(File file, String text) throws IOException {
        byte[] data = new byte[(int) file.length()];
        InputStream in = new FileInputStream(file);
        try {
            int off = 0;
            while (off < data.length) {
                off += in.read(data, off, data.length - off);
            }
        } finally {
            in.close();
        }
        return new String(data, "ISO-8859-1").indexOf(text) >= 0;
    }
}
